package com.galbevan.accountutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
    private Application app;
    private AccountActivity activity;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    // DeviceUtil keeps the first TelephonyManager it gets, so every case that reaches it is here.
    @Test
    public void deviceIdIsFilteredFallsBackToTheSerialAndNeedsPhoneState() {
        assertNull(DeviceUtil.getDeviceId(app));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("AB:12-cd");
        assertEquals("AB12cd", activity.getDeviceId_2());

        shadowOf(telephony).setDeviceId(" ");
        ShadowSystemProperties.override("gsm.serial", "SN-0042");
        assertEquals("SN0042", activity.getDeviceId_2());
        ShadowSystemProperties.override("gsm.serial", "");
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
        assertEquals("aa:bb:cc:dd:ee:ff", DeviceUtil.getMacId(app));

        Path sysfs = Paths.get("/sys/class/net/wlan0/address");
        String expected = Files.isReadable(sysfs) ? Files.readAllLines(sysfs).get(0).trim() : null;
        assertEquals(expected, DeviceUtil.getMac());
    }

    @Test
    public void languageFollowsTheLocaleSet() {
        Resources resources = activity.getResources();
        DeviceUtil.setDeviceLanguage(activity, Locale.FRENCH);
        assertEquals("fr", DeviceUtil.getLonguageParamsValue(resources));
    }

    @Test
    public void chineseIsGivenAsCn() {
        DeviceUtil.setDeviceLanguage(activity, Locale.CHINESE);
        assertEquals("cn", DeviceUtil.getLonguageParamsValue(activity.getResources()));
    }
}
