/*
 * Stand-in for com.axhive.utils.TesterServiceAccessor (axhive utils library, not served by any
 * registry): the app's access to the settings of the separate tester app (TKAppTester). That app
 * is not part of this build and is never bound here, so its "save stream" switch stays off.
 */
package com.axhive.utils;

public class TesterServiceAccessor {

	private static final TesterServiceAccessor instance = new TesterServiceAccessor();

	public static TesterServiceAccessor get() {
		return instance;
	}

	public boolean isSaveStreamEnabled() {
		return false;
	}
}
