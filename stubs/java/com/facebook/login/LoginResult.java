/*
 * Stand-in for com.facebook.login.LoginResult (Facebook Android SDK 4.x, not served by any
 * registry; a plain stand-in): the token a successful login gave.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

	private final AccessToken accessToken;

	LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
