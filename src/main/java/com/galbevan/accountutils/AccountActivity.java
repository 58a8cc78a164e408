/*
 * Runs the Unity activity that drives an external login app, checks for a local account of the
 * type in accountType, and asks for runtime permissions. Launch stores a PluginCallback and starts
 * the login app for a result, and onActivityResult turns the result code into a callback call. On
 * RESULT_OK it runs CheckLogin instead, which messages the Unity object u3d_obj or opens the
 * add-account screen. Launch reads the static activity and context that onCreate sets, so it must
 * run after onCreate. Camera and microphone permission results reach Unity only as messages.
 */
package com.galbevan.accountutils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountActivity extends UnityPlayerActivity {

    /**
     * The account type that CheckLogin looks up and that DeviceUtil.launchAccountApp offers on the
     * add-account screen.
     */
    static final String accountType = "com.neobear.account";
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage sent from this class.
     */
    private static final String u3d_obj = "camstub";
    /**
     * Holds the result of the last CheckLogin lookup; only its first entry is read.
     */
    private static Account[] accounts;
    /**
     * Set by Launch and read in onActivityResult; it stays set afterward, so a later result goes
     * to the last callback given.
     */
    private static PluginCallback mCallback;
    private static Activity mActivity;
    private static Context mContext;
    /**
     * The four request codes are passed by the open* methods and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 1;
    private static final int PERMISSIONS_REQUEST_MICROPHONE = 2;
    private static final int PERMISSIONS_REQUEST_READPHONESTATE= 3;
    private static final int PERMISSIONS_REQUEST_WRITEEXTERNALSTORAGE = 4;

    /**
     * Request code for the add-account screen; its result also arrives in onActivityResult.
     */
    private static final int NEW_ACCOUNT = 0;
    
    public static Resources resourcesInstance;
    static String  TAG = "Unity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
    	super.onCreate(savedInstanceState);
    	Log.i(TAG,"[info] create AccountActivity");
        // While READ_PHONE_STATE is not granted, each create asks for it again;
        // DeviceUtil.getDeviceId returns null without it.
        if (!checkReadphoneState()) {
        	openReadPhoneState();
        }
        // Stored in statics so static methods called from Unity can reach them; before onCreate
        // they are null and Launch would throw.
        resourcesInstance = getResources();
        mContext = getApplicationContext();
        mActivity = this;        
    }

    public static Context getAppContext() { return mContext; }
    public static Activity getActivity() { return mActivity; }
    
    /**
     * Starts a fixed activity in another package by explicit component, passing the package name
     * and client id as extras; if that app is not installed, startActivityForResult throws
     * ActivityNotFoundException, which is not caught here.
     */
    static void StartApp(Activity activity, String packageName, String clientId, int requestCode){  
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.putExtra("app_package", packageName);  
        intent.putExtra("client_id", clientId);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);  
        ComponentName cn = new ComponentName("com.neobear.authlogin", "com.neobear.authlogin.AuthLoginMainActivity");  
        intent.setComponent(cn);  
        activity.startActivityForResult(intent,requestCode);
      }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is never checked, so results from the login app (101) and from the
        // add-account screen (0) go through the same handling; an add-account screen that returns
        // RESULT_OK runs CheckLogin again.
        Log.i(TAG, " resultCode --> " + resultCode);

        String msg, token, did;
        if(data != null){
        	Bundle bundle = data.getExtras();
            // Missing keys give the "non_" defaults rather than null, so onSuccess never receives
            // a null token or did.
            msg = bundle.getString("msg", "non_msg");
            boolean status = bundle.getBoolean("status", false);
            token = bundle.getString("token", "non_token");
            did = bundle.getString("did", "non_did" );

            Log.i(TAG, "msg ="+msg + "\nstatus= " + status + "\ndid=" + did );
            // A missing callback is only logged, and the switch still runs.
            if(mCallback == null){
            	Log.e(TAG, "callback is null");
            }
            // RESULT_OK triggers a local account check. The 2017xxx codes come from the
            // login app, and each maps to one callback. Each branch skips the notification when no
            // callback is set.
            switch (resultCode) {
                // RESULT_OK: 检查本地账号
                case RESULT_OK: {
                	CheckLogin();
                	break;
                }
                // 授权且登录成功  
                case 2017000: {
                	Log.i(TAG, "Login and Auth success");
                	if(mCallback != null) {
                		mCallback.onSuccess(token, did);
                	}
                	break;	
                }
        		
                //用户显示或隐式返回授权界面  
                case 2017002: {  
                	msg = "Login and Auth cancel";
                    Log.i(TAG, msg);
                    if(mCallback != null) {
                		mCallback.onError(msg);
                	}    
                    break;  
                }  
                // 授权失败, 包名或clientId为空
                case 2017001: {
                	msg = "PackageName or ClientId is empty";
                    Log.i(TAG, msg);
                    if(mCallback != null) {
                		mCallback.onError(msg);
                	}      
                    break;  
                }
                // 授权失败, 解析clientId出错
                case 2017004: {
                	msg = "ClientId error";
                    Log.i(TAG, msg);
                    if(mCallback != null) {
                		mCallback.onError(msg);
                	}      
                    break;  
                }
                // 未登录账号
                case 2017003: {
                	msg = "No account is logged in";
                    Log.i(TAG, msg);
                    if(mCallback != null) {
                		mCallback.onError(msg);
                	}      
                    break;  
                }
                default:  
                    msg = "Unknown result code";
                    Log.i(TAG, msg);
                    if(mCallback != null) {
                		mCallback.onError(msg);
                	}  
            }  
        }else{  
            // A null result Intent, from either request, goes to Unity as CancelLogin and not to
            // the callback.
            UnityPlayer.UnitySendMessage(u3d_obj, "CancelLogin", "User not login");
        }  
    }
   
    
    public static void Launch(String clientId, PluginCallback callback) {
    	Log.i(TAG,"to launch auth login ");
    	mCallback = callback;
    	String packageName = getAppContext().getPackageName();
        // 101 is an arbitrary code that nothing compares against.
        int requestCode = 101;
        StartApp(getActivity(), packageName, clientId, requestCode);

    }
    
    /**
     * Without GET_ACCOUNTS it sends CancelLogin; with no matching account it opens the add-account
     * screen; otherwise it sends DoLogin for the first account found.
     */
    public void CheckLogin() {
    	Log.e(TAG, "[check] check account");
		
        AccountManager accountManager = AccountManager.get(this);
        if (ActivityCompat.checkSelfPermission( this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
        	Log.e(TAG, "no account permission");
        	// no account permission, not login 
        	UnityPlayer.UnitySendMessage(u3d_obj, "CancelLogin", "No account permission");
        } else {
        	accounts = accountManager.getAccountsByType(accountType);
            if (accounts.length == 0) {
                // no account yet
                Log.e(TAG, "[info] no account yet");
                DeviceUtil.launchAccountApp(this, NEW_ACCOUNT);
            } else {
            	Log.e(TAG, "[info] account already logged in");
            	
            	String user_name = accounts[0].name;
            	// The token is a new random UUID on each call and has no tie to the login app's
            	// token.
            	String token = UUID.randomUUID().toString();
            	// The backtick joins token and name, so an account named "user1" yields the UUID,
            	// then "`", then "user1".
            	String combine = token + '`' + user_name;
            	Log.i(TAG, "user_name=" + user_name);
    			UnityPlayer.UnitySendMessage(u3d_obj, "DoLogin", combine);
            }
        }   
    }
    
    /**
     * Keeps only ASCII letters and digits, so "AB:12-cd" becomes "AB12cd". Null stays null.
     */
    private static String StringFilter(String value)
    {
        if (value == null) {
            return null;
        }
        String regEx = "[^a-zA-Z0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(value);
        return m.replaceAll("").trim();
    } 
    
    /**
     * The device id with every character other than an ASCII letter or digit removed, or null
     * when there is none.
     */
    public String getDeviceId_2(){
    	return StringFilter(DeviceUtil.getDeviceId(mContext));
    }
    
    public String getQosVersion(){
    	return DeviceUtil.getQosVersion();
    }
    
    /**
     * The check methods only query the current grant, while the open methods only ask; each answer
     * arrives later in onRequestPermissionsResult under its request code.
     */
    public boolean checkReadphoneState(){
    	return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }
    public boolean checkWriteExternal() {
    	return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
    
    public boolean checkCamera() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    
    public boolean checkMicrophone() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * This request code (3) is only logged on return and then passed on to super.
     */
    public void openReadPhoneState(){
    	ActivityCompat.requestPermissions(this, 
    			new String[]{Manifest.permission.READ_PHONE_STATE}, 
    			PERMISSIONS_REQUEST_READPHONESTATE);
    }
    
    public void openWriteExternal() {
    	ActivityCompat.requestPermissions(this,
    			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    			PERMISSIONS_REQUEST_WRITEEXTERNALSTORAGE);
    }
    
    public void openCamera() {
    	ActivityCompat.requestPermissions(this, 
		    			new String[]{Manifest.permission.CAMERA},
		    			PERMISSIONS_REQUEST_CAMERA);
    }
    
    public void openMicrophone() {
    	ActivityCompat.requestPermissions(this, 
		    			new String[]{Manifest.permission.RECORD_AUDIO},
		    			PERMISSIONS_REQUEST_MICROPHONE);
    }       
    
    /**
     * Camera and microphone results go only to Unity and never reach super. All other codes,
     * including read phone state, are passed on. Only the first grant result is read; the empty
     * result of a cancelled request counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
    	if(requestCode == PERMISSIONS_REQUEST_CAMERA) {
        	// A granted camera sends RefreshCamera, and a denied or empty result sends
        	// DenyCameraRequest.
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		UnityPlayer.UnitySendMessage(u3d_obj, "RefreshCamera", "");
        	} else {
        		UnityPlayer.UnitySendMessage(u3d_obj, "DenyCameraRequest", "");
        	}     	
    	} else if (requestCode == PERMISSIONS_REQUEST_MICROPHONE) {
    		// A microphone grant sends nothing to Unity; only a denial is reported.
    		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
    			UnityPlayer.UnitySendMessage(u3d_obj, "DenyMicrophoneRequest", "");
    		}
    	} else {
    		if(requestCode == PERMISSIONS_REQUEST_READPHONESTATE) {
    			if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED ) {
    				Log.i(TAG,"Read phone state permission granted");
    			} else {
    				Log.i(TAG,"Read phone state denied");
    			}
    		}
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }
        
}
