/*
 * Stand-in for com.facebook.FacebookCallback (Facebook Android SDK 4.x, not served by any
 * registry; a plain stand-in): the answer of a login.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
