/*
 * Exercises the url resolver with one controller reused through its chained setters: which web
 * screen and extras an http url opens, when a url is only resolved or nothing starts, and what
 * clear restores. Started screens are read from the activity's shadow, and each read consumes the
 * intent, so a later null means nothing new started.
 */
package com.mirabex.tunekast3.activities.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The resolver as the slider and menu receivers configure it.
 */
@RunWith(RobolectricTestRunner.class)
public class UriContentControllerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * JUnit makes a new test instance for each test method, so settings changed in one test never
     * carry into the other.
     */
    private final UriContentController controller = new UriContentController(true, true, false,
            WebControlsActivity.class, "content_url", null, null);

    @Test
    public void httpOpensTheConfiguredWebScreen() {
        // Each setter returns the controller, so the chain ends in resloverUrl, which returns true
        // here because it started a screen for the url.
        assertTrue(controller.resloverHttp(true).webActiviy(WebInfoActivity.class, "content_url")
                .resloverUrl("http://localhost/page.html", activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://localhost/page.html", started.getStringExtra("content_url"));
        // No title key was given to webActiviy, so the started intent carries no title extra.
        assertFalse(started.hasExtra("content_title"));

        // web2: with a title; a url without scheme is completed to http
        controller.setWebActiviy(WebContentActivity.class, "content_url", "content_title", "News");
        assertTrue(controller.resloverUrl("localhost/news", activity));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://localhost/news", started.getStringExtra("content_url"));
        assertEquals("News", started.getStringExtra("content_title"));

        // web3 leaves http urls to the browser
        assertFalse(controller.resloverHttp(false).resloverUrl("http://localhost/x", activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void smsAndPhoneAsTheMenuAsksForThem() {
        // sms station: resolve only, the number gets the smsto scheme
        controller.clear().setOpenUnknownUrls(true).setAutoCompleteToHttpAndOpen(false).fourceUseSms(true).justReslobeUrl(true);
        // With justReslobeUrl set, the result is kept for getReslovedUrl and no screen starts, yet
        // the call still returns true.
        assertTrue(controller.resloverUrl("5551234", activity));
        assertEquals("smsto:5551234", controller.getReslovedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // call station on a device without a dialer: nothing to start
        controller.clear().setOpenUnknownUrls(true).setAutoCompleteToHttpAndOpen(false).fourceUsePhone(true);
        // Under Robolectric no activity answers the phone intent, so the call returns false and
        // starts nothing.
        assertFalse(controller.resloverUrl("5551234", activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // clear() brings back the constructor's web screen
        assertTrue(controller.clear().resloverUrl("https://localhost/a", activity));
        assertEquals(WebControlsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
