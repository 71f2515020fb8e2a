package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;

/**
 * Stand-in for the user's finger on the touch screen (the phone's `touch` command): the MotionEvents
 * that a tap, a double tap or a sideways drag on a view send, through the window that shows the view
 * (the activity's window through the activity), timed as a finger's. The main looper runs the time
 * between two events, so that a GestureDetector's timeouts pass as on a device.
 */
final class Finger {

	/** Time between two events of a gesture: a press lasts this long, a drag moves a step in it. */
	private static final long STEP_MILLIS = 50;
	/** A drag moves this many steps of a tenth of the view's width. */
	private static final int DRAG_STEPS = 4;

	private Finger() {
	}

	/** Touches the middle of the view: {@code tap}, {@code doubletap}, {@code left} or {@code right} (a drag). */
	static void gesture(Activity top, View view, String kind) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		switch (kind) {
			case "tap":
				press(top, view, x, y);
				break;
			case "doubletap":
				press(top, view, x, y);
				pass(2 * STEP_MILLIS);
				press(top, view, x, y);
				break;
			case "left":
			case "right": {
				float step = ("left".equals(kind) ? -1 : 1) * view.getWidth() / 10f;
				long down = SystemClock.uptimeMillis();
				send(top, view, down, MotionEvent.ACTION_DOWN, x, y);
				for (int i = 1; i <= DRAG_STEPS; i++) {
					pass(STEP_MILLIS);
					send(top, view, down, MotionEvent.ACTION_MOVE, x + i * step, y);
				}
				pass(STEP_MILLIS);
				send(top, view, down, MotionEvent.ACTION_UP, x + DRAG_STEPS * step, y);
				break;
			}
			default:
				throw new IllegalArgumentException("touch: tap, doubletap, left or right, not " + kind);
		}
		// a single tap counts only when no second one follows within the double tap time
		pass(ViewConfiguration.getDoubleTapTimeout() + STEP_MILLIS);
	}

	private static void press(Activity top, View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		send(top, view, down, MotionEvent.ACTION_DOWN, x, y);
		pass(STEP_MILLIS);
		send(top, view, down, MotionEvent.ACTION_UP, x, y);
	}

	private static void send(Activity top, View view, long downTime, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		View root = view.getRootView();
		if (top != null && root == top.getWindow().getDecorView()) {
			top.dispatchTouchEvent(event);
		} else {
			root.dispatchTouchEvent(event);
		}
		event.recycle();
	}

	private static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
