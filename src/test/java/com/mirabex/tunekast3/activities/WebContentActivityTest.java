/*
 * Robolectric tests of the web screens, all opened from the same two extras that webIntent builds.
 * WebContentActivity is checked for its title, the url it loads and its back button.
 * WebControlsActivity is checked for a reload button that reloads the web view once.
 * WeatherActivity, opened with no url, is expected to finish as soon as it is set up.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web screens as the menu opens them: content_url under content_title.
 */
@RunWith(RobolectricTestRunner.class)
public class WebContentActivityTest {

    /**
     * A null url or title is still put as an extra, so the screen reads null for that key.
     */
    private static Intent webIntent(Class<?> screen, String url, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("content_url", url);
        intent.putExtra("content_title", title);
        return intent;
    }

    @Test
    public void showsThePageUnderItsTitle() {
        WebContentActivity activity = Robolectric.buildActivity(WebContentActivity.class,
                webIntent(WebContentActivity.class, "http://localhost:8080/help.html", "Help")).setup().get();

        assertEquals("Help", ((TextView) activity.findViewById(R.id.header_title_textview)).getText().toString());
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // The shadow keeps the last url passed to the WebView's load call.
        assertEquals("http://localhost:8080/help.html", shadowOf(webView).getLastLoadedUrl());

        // The header's back button is expected to close the screen.
        activity.findViewById(R.id.header_back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void controlsReloadAndNoUrlCloses() {
        WebControlsActivity activity = Robolectric.buildActivity(WebControlsActivity.class,
                webIntent(WebControlsActivity.class, "http://localhost:8080/news.html", null)).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // The shadow counts reload calls, so exactly one means one click gave one reload.
        activity.findViewById(R.id.web_reload_button).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class,
                webIntent(WeatherActivity.class, null, "Weather")).setup().get();
        // With no url the weather screen has nothing to show, so it is expected to close during
        // setup.
        assertTrue(weather.isFinishing());
    }
}
