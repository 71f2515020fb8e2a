/*
 * Stand-in for com.facebook.AccessToken (Facebook Android SDK 4.x, not served by any registry;
 * a plain stand-in): the sign-in of the stand-in's local user, with the permissions granted.
 * getCurrentAccessToken() is the last login's token, null before any login in this process.
 */
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AccessToken {

	private static volatile AccessToken current;

	private final String token;
	private final String userId;
	private final Set<String> permissions;

	public AccessToken(String userId, Collection<String> permissions) {
		this.token = UUID.randomUUID().toString();
		this.userId = userId;
		this.permissions = new HashSet<String>(permissions);
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		return "{AccessToken token:" + token + " userId:" + userId + " permissions:" + permissions + "}";
	}
}
