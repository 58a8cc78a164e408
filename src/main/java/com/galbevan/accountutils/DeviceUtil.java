/*
 * Static device helpers: a device id taken from the telephony service, falling back to the
 * "gsm.serial" system property read by reflection, a Wi-Fi MAC from WifiManager or from the wlan0
 * sysfs file, a vendor property, the add-account screen, and app language settings. getDeviceId
 * caches the TelephonyManager in telMgr on its first use with permission.
 */
package com.galbevan.accountutils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceUtil {
	private static final String LOGTAG = DeviceUtil.class.getSimpleName();
	/**
	 * Filled once by initManager and reused by later getDeviceId calls.
	 */
	private static TelephonyManager telMgr;
	/**
	 * Looked up again on every getAndroidOsSystemProperties call; the stored value is never
	 * reused.
	 */
	static Method systemProperties_get = null;

	public static String getDeviceId(Context context) {
		String id = null;
		// Without READ_PHONE_STATE the serial fallback is not tried either, so the result is null.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			// no permission: id stays null
		} else {
			initManager(context);

			if (telMgr != null) {
				id = telMgr.getDeviceId();

				// A null, empty or whitespace-only id counts as missing and falls through to the
				// serial.
				if (isValid(id)) {
					return id;
				}
			}
			id = getSN();
			// An empty property, which comes back as "", fails isValid, so the method returns
			// null.
			if (!isValid(id)) {
				id = null;
			}
		}
		return id;
	}

	/**
	 * Returns the property value, "" when get returns null, or null when the reflective call fails
	 * for any reason.
	 */
	static String getAndroidOsSystemProperties(String key) {
		String ret;
		try {
			systemProperties_get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
			ret = (String) systemProperties_get.invoke(null, key);
			if (ret == null) {
				ret = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}

	public static String getQosVersion() {
		return getAndroidOsSystemProperties("ro.cust.qos.version");
	}

	private static String getSN() {
		return getAndroidOsSystemProperties("gsm.serial");
	}

	/**
	 * Returns null when the Wi-Fi service, connection info or address is missing or empty;
	 * otherwise it returns the address as reported.
	 */
	public static String getMacId(Context mContext) {
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if(wm == null){
			return null;
		}
		
		WifiInfo localWifiInfo =  wm.getConnectionInfo();
		if(localWifiInfo == null){
			return null;
		}
		
		if(TextUtils.isEmpty(localWifiInfo.getMacAddress())){
			return null;
		}
		
		return localWifiInfo.getMacAddress();
	}
	
	public static String getMac(){
		String str = "";
		String macSerial = null;
		try { 
			// Only the first line of output is kept and trimmed; no output or an IOException
			// leaves the result null.
			Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address "); 
			InputStreamReader ir = new InputStreamReader(process.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			while (str != null)
			{
				str = input.readLine(); 
				if (str != null) { 
					macSerial = str.trim();// 去空格 
					break;
				} 
			}
			input.close();
			process.destroy();
		} catch (IOException ex) { 
			ex.printStackTrace(); 
		} 

		return macSerial;
	}
	
	private static void initManager(Context context) {
		if (telMgr == null) {
			Object service = context.getSystemService(Context.TELEPHONY_SERVICE);
			if(null != service){
				telMgr = (TelephonyManager) service;
			}			
		}
	}

	private static boolean isValid(String value) {
		if ((value != null) && (!value.trim().equals(""))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens the system's add-account screen for AccountActivity.accountType; the answer comes
	 * back to the activity's onActivityResult with the given request code.
	 */
	public static void launchAccountApp(Activity activity, int requestCode) {
		Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
		intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { AccountActivity.accountType });
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Changes the shared Resources configuration in place, so later resource lookups through these
	 * Resources use the new locale.
	 */
	public static void setDeviceLanguage(Context mainActivity, Locale locale) {
		// 应用语言设置
		Resources resources = mainActivity.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration config = resources.getConfiguration();

		config.locale = locale;

		resources.updateConfiguration(config, dm);
	}
	/**
	 * 方法功能说明：获得当前语言参数的值
	 */
	public static String getLonguageParamsValue(Resources res) {
		String longuageParamsValue = getLonguage(res);
		// Only "zh" is changed, to "cn"; every other code passes through as is, so "fr" stays
		// "fr".
		if (longuageParamsValue.equals("zh")) {
			longuageParamsValue = "cn";
		} else if (longuageParamsValue.equals("en")) {
			longuageParamsValue = "en";
		}
		return longuageParamsValue;
	}
	private static String getLonguage(Resources res) {
		return res.getConfiguration().locale.getLanguage();
	}
}
