/*
 * Adds a one-shot timeout to a SimpleTester. startTest arms a timer for getTimeout milliseconds,
 * replacing any earlier timer, and stopTest cancels it before stopping.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tester that is told when it is still executing after its timeout.
 */
public abstract class TesterWithTimeout extends SimpleTester {

	private Timer timer;

	public TesterWithTimeout(TestingHelper testingHelper) {
		super(testingHelper);
	}

	protected abstract long getTimeout();

	protected abstract void onTimeout();

	@Override
	public void startTest() {
		super.startTest();
		cancelTimer();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread; if the status is anything other than EXECUTE at that
				// moment, onTimeout is not called.
				if (status == TesterStatus.EXECUTE) {
					onTimeout();
				}
			}
		}, getTimeout());
	}

	@Override
	public void stopTest() {
		cancelTimer();
		super.stopTest();
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
