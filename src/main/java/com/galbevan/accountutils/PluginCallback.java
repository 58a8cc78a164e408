/*
 * Callback that AccountActivity.onActivityResult invokes with login success data or an error
 * message.
 */
package com.galbevan.accountutils;

public interface PluginCallback {
	void onSuccess(String token, String did);
	void onError(String errorMessage);
}
