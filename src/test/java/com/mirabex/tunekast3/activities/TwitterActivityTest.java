/*
 * Robolectric test of the tweet screen's sign-in. It starts the app's StationServer, points
 * Config's twitterApiBaseUrl at it by reflection, sends a tweet, and waits until the sign-in web
 * view shows and has loaded a url. It then reports a connection error through the web view's
 * client and expects the web view to hide and Send to be enabled again.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.verticalui.MainScreenHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Properties;

import roboguice.RoboGuice;
import stationserver.StationServer;

/**
 * The tweet screen's sign-in in its web view.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {

    @Test
    public void aSignInPageThatCantBeLoadedEndsTheTweetWithItsError() throws Exception {
        // The server is stopped in the finally block, so a failed check does not leave it running.
        StationServer server = MainScreenHost.startServer();
        try {
            // properties is a private field, so reflection sets it on the Config instance the
            // injector returns. The test relies on the activity reading that same object.
            Field properties = Config.class.getDeclaredField("properties");
            properties.setAccessible(true);
            ((Properties) properties.get(RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(Config.class)))
                    .setProperty("twitterApiBaseUrl", server.getBaseUrl() + "/api.twitter.com");
            // The activity is built after the override, so its setup already sees the test url.
            TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class)).setup().get();
            // a device's WebView lets the app use the cookie sync manager once it starts
            CookieSyncManager.createInstance(activity);
            ((EditText) activity.findViewById(R.id.twitter_message)).setText("Hello");
            // Sending with no session is expected to start the sign-in in the web view.
            activity.findViewById(R.id.twitter_send).performClick();
            WebView webView = (WebView) activity.findViewById(R.id.twitter_web_view);
            // waitFor polls until the web view is visible and has been asked to load a url.
            MainScreenHost.waitFor(() -> webView.getVisibility() == View.VISIBLE && shadowOf(webView).getLastLoadedUrl() != null);

            // Calls the client's error callback directly, in its errorCode, description,
            // failingUrl form, with the page last loaded as the failing url.
            shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "unreachable",
                    shadowOf(webView).getLastLoadedUrl());
            // After the error the web view is hidden again and the Send button can be used once
            // more.
            MainScreenHost.waitFor(() -> webView.getVisibility() == View.GONE);
            assertTrue(activity.findViewById(R.id.twitter_send).isEnabled());
        } finally {
            server.stop();
        }
    }
}
