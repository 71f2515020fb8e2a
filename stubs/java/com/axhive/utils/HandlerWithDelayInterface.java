/*
 * Stand-in for com.axhive.utils.HandlerWithDelayInterface (axhive utils library, not served by any
 * registry): something runnables can be posted to, now or after a delay in milliseconds
 * (HandlerWrapper, MediaPlayerService).
 */
package com.axhive.utils;

public interface HandlerWithDelayInterface {

	void post(Runnable runnable);

	void postDelayed(Runnable runnable, long delay);
}
