/*
 * Stand-in for com.facebook.login.LoginManager (Facebook Android SDK 4.x, not served by any
 * registry; a plain stand-in, no Facebook service is reached): a login signs in the stand-in's
 * local user ("Local User", local.user@localhost) with the permissions asked for, makes that the
 * current AccessToken and answers onSuccess, on the main thread, to the callback last registered.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

	static final String LOCAL_USER_ID = "1";
	static final String LOCAL_USER_FIRST_NAME = "Local";
	static final String LOCAL_USER_LAST_NAME = "User";
	static final String LOCAL_USER_EMAIL = "local.user@localhost";

	private static final LoginManager instance = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	/** The local user's value of a Graph field, null for a field the stand-in does not know. */
	public static String localUserField(String field) {
		if ("name".equals(field)) {
			return LOCAL_USER_FIRST_NAME + " " + LOCAL_USER_LAST_NAME;
		} else if ("first_name".equals(field)) {
			return LOCAL_USER_FIRST_NAME;
		} else if ("last_name".equals(field)) {
			return LOCAL_USER_LAST_NAME;
		} else if ("email".equals(field)) {
			return LOCAL_USER_EMAIL;
		}
		return null;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	private void logIn(Collection<String> permissions) {
		final AccessToken token = new AccessToken(LOCAL_USER_ID, permissions);
		final FacebookCallback<LoginResult> target = callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AccessToken.setCurrentAccessToken(token);
				if (target != null) {
					target.onSuccess(new LoginResult(token));
				}
			}
		});
	}
}
