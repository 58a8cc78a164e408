/*
 * Tests AccountActivity and DeviceUtil under Robolectric. start() builds a resumed AccountActivity
 * before each test. Messages sent to Unity are read back from the log under UnityPlayer.TAG, and
 * callback outcomes are collected as strings. Login starts with Launch, which starts the login app
 * for result, and the test then hands results back through receiveResult. Permission requests,
 * including the READ_PHONE_STATE request made in onCreate, are answered by reading the pending
 * request intent and returning names and results as Android does.
 */
package com.galbevan.accountutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * Each callback call appends one line, "success <token> <did>" or "error <message>", so a test
     * can compare the whole sequence in order.
     */
    private final List<String> callbacks = new ArrayList<>();
    private final PluginCallback callback = new PluginCallback() {
        public void onSuccess(String token, String did) { callbacks.add("success " + token + " " + did); }
        public void onError(String errorMessage) { callbacks.add("error " + errorMessage); }
    };

    private Application app;
    private AccountActivity activity;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // onCreate requests READ_PHONE_STATE unless it is already granted, and that pending
        // request is why the permission tests first answer it.
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    private static List<String> unityMessages() {
        // Only the message text is kept, in the form object.method(message).
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private Intent launch() {
        // Launch is static, yet its intent is recorded on this activity, the one getActivity()
        // returns after onCreate.
        AccountActivity.Launch("client-7", callback);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static Intent loginAnswer() {
        // The token and did extras are the two values that end up in the success string.
        return new Intent().putExtra("token", "tok").putExtra("did", "dev").putExtra("msg", "m");
    }

    /**
     * Grants GET_ACCOUNTS, then adds one account of the type the login code looks up for each
     * name; with no names only the permission is granted.
     */
    private void grantAccountsWith(String... names) {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        for (String name : names) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.neobear.account"));
        }
    }

    @Test
    public void onCreateAsksForPhoneStateAndSetsTheStatics() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // Code 3 is the same code openReadPhoneState uses in
        // permissionsAreCheckedAskedForAndAnswered, where i is 2 and the expected code is i + 1.
        assertEquals(3, request.requestCode);
        assertSame(activity, AccountActivity.getActivity());
        assertSame(app, AccountActivity.getAppContext());
    }

    @Test
    public void onCreateDoesNotAskForAGrantedPhoneState() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A second activity built after the grant makes no request at all.
        Activity second = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void launchStartsTheLoginAppForResult() {
        AccountActivity.Launch("client-7", callback);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The login app is started for result with request code 101.
        assertEquals(101, started.requestCode);
        assertEquals("com.neobear.authlogin", started.intent.getComponent().getPackageName());
        assertEquals("com.neobear.authlogin.AuthLoginMainActivity", started.intent.getComponent().getClassName());
        assertEquals(app.getPackageName(), started.intent.getStringExtra("app_package"));
        assertEquals("client-7", started.intent.getStringExtra("client_id"));
    }

    @Test
    public void loginSuccessReachesTheCallback() {
        // 2017000 is the success code, and the callback gets the token and did taken from the
        // extras.
        shadowOf(activity).receiveResult(launch(), 2017000, loginAnswer());
        assertEquals(List.of("success tok dev"), callbacks);
    }

    @Test
    public void eachLoginErrorCodeGivesItsMessage() {
        Intent login = launch();
        // One launch serves all five answers. Codes 2017001 to 2017004 each map to their own
        // message, and any other code, here 5, gives "Unknown result code".
        for (int code : new int[] {2017001, 2017002, 2017003, 2017004, 5}) {
            shadowOf(activity).receiveResult(login, code, loginAnswer());
        }
        assertEquals(List.of("error PackageName or ClientId is empty", "error Login and Auth cancel",
                "error No account is logged in", "error ClientId error", "error Unknown result code"), callbacks);
    }

    @Test
    public void loginWithoutDataCancelsAndResultOkChecksTheAccount() {
        Intent login = launch();
        // Cancelled with no data sends CancelLogin(User not login). RESULT_OK instead checks the
        // stored account, which without GET_ACCOUNTS sends "No account permission". Neither answer
        // reaches the callback.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, loginAnswer());
        assertEquals(List.of("camstub.CancelLogin(User not login)", "camstub.CancelLogin(No account permission)"),
                unityMessages());
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void checkLoginSendsTheStoredAccountToUnity() {
        grantAccountsWith("alice");
        activity.CheckLogin();
        List<String> messages = unityMessages();
        assertEquals(1, messages.size());
        // The message is a lowercase hex UUID in 8-4-4-4-12 form, then a backtick, then the
        // account name.
        assertTrue(messages.get(0), messages.get(0).matches(
                "camstub\\.DoLogin\\([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}`alice\\)"));
    }

    @Test
    public void checkLoginWithoutPermissionOrAccount() {
        activity.CheckLogin();
        assertEquals(List.of("camstub.CancelLogin(No account permission)"), unityMessages());

        // With the permission but no account, CheckLogin opens the system add-account screen,
        // limited to the one account type with request code 0, and sends nothing more to Unity, so
        // the count stays at the 1 from the first call.
        grantAccountsWith();
        activity.CheckLogin();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, started.intent.getAction());
        assertArrayEquals(new String[] {"com.neobear.account"},
                started.intent.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES));
        assertEquals(1, unityMessages().size());
    }

    /** Answers the pending permission request as Android does, through the activity's result. */
    private void answerPermissions(int result) {
        // A permission request shows up as an activity started for result whose extras hold the
        // names; the reply echoes them with one result, since each request asks for a single
        // permission.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void permissionsAreCheckedAskedForAndAnswered() {
        // Clears the READ_PHONE_STATE request left pending by onCreate.
        answerPermissions(DENIED);
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The open calls and the permissions are paired by index, and their request codes run from
        // 1 to 4 in that order.
        Runnable[] opens = {activity::openCamera, activity::openMicrophone, activity::openReadPhoneState,
                activity::openWriteExternal};
        for (int i = 0; i < permissions.length; i++) {
            opens[i].run();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[] {permissions[i]}, request.requestedPermissions);
            assertEquals(i + 1, request.requestCode);
            answerPermissions(DENIED);
        }
        // Only the camera and microphone denials reach Unity; the other two send nothing.
        assertEquals(List.of("camstub.DenyCameraRequest()", "camstub.DenyMicrophoneRequest()"), unityMessages());
        assertFalse(activity.checkCamera() || activity.checkMicrophone() || activity.checkReadphoneState()
                || activity.checkWriteExternal());

        // The check methods read the current grant state, so they turn true once granted here,
        // whatever the earlier answers were.
        shadowOf(app).grantPermissions(permissions);
        assertTrue(activity.checkCamera() && activity.checkMicrophone() && activity.checkReadphoneState()
                && activity.checkWriteExternal());
        activity.openCamera();
        // A granted camera sends RefreshCamera, the third Unity message after the two denials.
        answerPermissions(GRANTED);
        assertEquals("camstub.RefreshCamera()", unityMessages().get(2));
    }

    @Test
    public void grantedMicrophoneSendsNothingAndPhoneStateIsLogged() {
        // This grants onCreate's phone-state request, which is logged under the "Unity" tag rather
        // than sent as a message, while a granted microphone sends nothing.
        answerPermissions(GRANTED);
        activity.openMicrophone();
        answerPermissions(GRANTED);
        assertTrue(unityMessages().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(l -> l.msg.equals("Read phone state permission granted")));
    }

    // DeviceUtil keeps the first TelephonyManager it gets, so every case that reaches it is here.
    @Test
    public void deviceIdIsFilteredFallsBackToTheSerialAndNeedsPhoneState() {
        // Without READ_PHONE_STATE both ways of reading the id return null.
        assertNull(DeviceUtil.getDeviceId(app));
        assertNull(activity.getDeviceId_2());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Characters that are not letters or digits are dropped and case is kept: "AB:12-cd"
        // becomes "AB12cd".
        shadowOf(telephony).setDeviceId("AB:12-cd");
        assertEquals("AB12cd", activity.getDeviceId_2());

        shadowOf(telephony).setDeviceId(" ");
        // A blank telephony id falls back to the gsm.serial property, filtered the same way:
        // "SN-0042" becomes "SN0042".
        ShadowSystemProperties.override("gsm.serial", "SN-0042");
        assertEquals("SN0042", activity.getDeviceId_2());
        ShadowSystemProperties.override("gsm.serial", "");
        // With both a blank id and an empty serial, the result is null.
        assertNull(DeviceUtil.getDeviceId(app));
    }

    @Test
    public void qosVersionIsTheSystemProperty() {
        ShadowSystemProperties.override("ro.cust.qos.version", "qos-3.1");
        assertEquals("qos-3.1", activity.getQosVersion());
    }

    @Test
    public void macComesFromWifiAndFromSysfs() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // getMacId returns the address from the Wi-Fi connection info unchanged.
        assertEquals("aa:bb:cc:dd:ee:ff", DeviceUtil.getMacId(app));

        Path sysfs = Paths.get("/sys/class/net/wlan0/address");
        // getMac reads the sysfs file itself, so the expected value comes from the same file on
        // the host running the test, or is null when that file is unreadable.
        String expected = Files.isReadable(sysfs) ? Files.readAllLines(sysfs).get(0).trim() : null;
        assertEquals(expected, DeviceUtil.getMac());
    }

    @Test
    public void languageFollowsTheLocaleSet() {
        Resources resources = activity.getResources();
        DeviceUtil.setDeviceLanguage(activity, Locale.FRENCH);
        // The language is read back from the resources whose locale setDeviceLanguage changed.
        assertEquals("fr", DeviceUtil.getLonguageParamsValue(resources));
    }

    @Test
    public void chineseIsGivenAsCn() {
        DeviceUtil.setDeviceLanguage(activity, Locale.CHINESE);
        // Chinese is reported as "cn", not the ISO code "zh".
        assertEquals("cn", DeviceUtil.getLonguageParamsValue(activity.getResources()));
    }
}
