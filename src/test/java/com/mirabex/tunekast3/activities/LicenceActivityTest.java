package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ScrollView;

import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The terms screen enables Accept only once the terms are scrolled to their end.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceActivityTest {

	@Test
	public void acceptIsEnabledOnlyAtTheEndOfTheTerms() {
		LicenceActivity activity = Robolectric.buildActivity(LicenceActivity.class).setup().get();
		Button accept = (Button) activity.findViewById(R.id.licence_accept_button);
		ScrollView scrollView = (ScrollView) activity.findViewById(R.id.licence_scroll_view);
		// The page is taller than the screen, as the terms are on a device.
		activity.findViewById(R.id.licence_web_view).setMinimumHeight(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(accept.isEnabled());

		scrollView.scrollTo(0, 1000);
		assertFalse(accept.isEnabled());
		scrollView.scrollTo(0, 5000);
		assertTrue(accept.isEnabled());

		accept.performClick();
		assertEquals(206, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
