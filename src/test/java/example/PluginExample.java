/*
 * Runs the plug-in once from end to end and prints what happens instead of asserting anything. It
 * first opens a document in the three ways Logic offers. Then it uses AccountActivity: it grants
 * the startup permission request, launches login, feeds back four results, and opens and grants
 * the camera. Last it reads the device values. started() prints what each call started, and the
 * Unity messages are printed at the end from the log in the order they were sent.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.ValviVia.pdfreader.Logic;
import com.galbevan.accountutils.AccountActivity;
import com.galbevan.accountutils.DeviceUtil;
import com.galbevan.accountutils.PluginCallback;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part: Android (Robolectric) starts both activities, then the plug-in is called as a
 * Unity script calls it. Prints what Android started and, through the log, what Unity received.
 * Run it with: mvn -B -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    private static void started(String call, Activity activity) {
        // A start for result is preferred and the plain started queue is the fallback, so one
        // helper reports both Logic's starts and AccountActivity's login and settings starts.
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = forResult != null ? forResult.intent : shadowOf(activity).getNextStartedActivity();
        System.out.println(call + " -> started: " + (intent == null ? "nothing"
                : intent + " data=" + intent.getData() + " extras=" + intent.getExtras()));
    }

    /** The system's answer to the pending permission request, delivered as Android delivers it. */
    private static void grant(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The permissions are also granted app-wide before the answer is delivered, so later check
        // calls see them as granted.
        shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        System.out.println("granted " + String.join(", ", names));
    }

    @Test
    public void run() throws Exception {
        Logic logic = Robolectric.buildActivity(Logic.class).setup().get();
        Logic.OpenDocRemote(logic, "example.org/manual.pdf");
        started("OpenDocRemote", logic);
        Logic.OpenInGoogleDocs(logic, "example.org/manual.pdf");
        started("OpenInGoogleDocs", logic);
        // A real, empty file is created so that OpenDocLocal gets past its existence check;
        // deleteOnExit removes it when the JVM ends.
        File pdf = File.createTempFile("manual", ".pdf");
        pdf.deleteOnExit();
        Logic.OpenDocLocal(logic, pdf.getPath());
        started("OpenDocLocal", logic);

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // This answers the READ_PHONE_STATE request that onCreate left pending.
        grant(account);
        AccountActivity.Launch("demo-client", new PluginCallback() {
            public void onSuccess(String token, String did) { System.out.println("onSuccess " + token + " " + did); }
            public void onError(String errorMessage) { System.out.println("onError " + errorMessage); }
        });
        // peek reads the login intent without removing it, so started() can still report it and
        // receiveResult can reuse it for each answer.
        Intent login = shadowOf(account).peekNextStartedActivityForResult().intent;
        started("Launch", account);
        Intent answer = new Intent().putExtra("token", "t-1").putExtra("did", "d-1");
        // Four answers follow: success, the "No account is logged in" code, RESULT_OK, which
        // checks the stored account, and a cancel with no data.
        shadowOf(account).receiveResult(login, 2017000, answer);
        shadowOf(account).receiveResult(login, 2017003, answer);
        shadowOf(account).receiveResult(login, Activity.RESULT_OK, answer);
        shadowOf(account).receiveResult(login, Activity.RESULT_CANCELED, null);
        account.openCamera();
        grant(account);

        // READ_PHONE_STATE was granted at startup, so an id comes back with its dashes dropped.
        shadowOf(account.getSystemService(TelephonyManager.class)).setDeviceId("35-209900-176148-1");
        System.out.println("getDeviceId_2: " + account.getDeviceId_2());
        // The quotes make an empty value visible in the output.
        System.out.println("getQosVersion: '" + account.getQosVersion() + "'");
        System.out.println("checkCamera: " + account.checkCamera() + ", checkMicrophone: " + account.checkMicrophone());
        System.out.println("getMacId: " + DeviceUtil.getMacId(account) + ", getMac: " + DeviceUtil.getMac());
        // As chineseIsGivenAsCn shows, Chinese is printed as "cn".
        DeviceUtil.setDeviceLanguage(account, Locale.CHINA);
        System.out.println("language: " + DeviceUtil.getLonguageParamsValue(account.getResources()));
        // Each message sent to Unity during the run is one log entry under this tag, so the loop
        // lists them in the order they were sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity received: " + item.msg);
        }
    }
}
