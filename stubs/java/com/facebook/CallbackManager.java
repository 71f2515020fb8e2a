/*
 * Stand-in for com.facebook.CallbackManager (Facebook Android SDK 4.x, not served by any registry;
 * a plain stand-in): the handle a login callback is registered with. The stand-in's login answers
 * without opening a Facebook screen, so no activity result is ever its own: onActivityResult
 * answers false.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private CallbackManager() {
	}

	/** True when the result was a Facebook screen's; the stand-in opens none. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
