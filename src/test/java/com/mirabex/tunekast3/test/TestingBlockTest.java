/*
 * Turns on FEATURE_TEST_BLOCK and opens the main screen against a StationServer from
 * MainScreenHost. It scrolls the vertical list until the testing block's start button exists, then
 * clicks it and waits for the tester's item to appear. A depth-first search by button text finds
 * both buttons.
 */
package com.mirabex.tunekast3.test;

import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.verticalui.MainScreenHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;
import stationserver.StationServer;

/**
 * The in-app test harness: with FEATURE_TEST_BLOCK on the main screen shows the testing block,
 * whose items start the testers; the block then shows the items the tester adds.
 */
@RunWith(RobolectricTestRunner.class)
public class TestingBlockTest {

    @Test
    public void mainScreenShowsTheTestingBlockWhoseItemStartsATester() throws Exception {
        // The feature is switched on before the server and the screen start, so the main screen
        // built afterwards sees it enabled.
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(TestingHelper.class)
                .switchFeature(TestingHelper.FEATURE_TEST_BLOCK, true);
        // The server is stopped in the finally block even when a wait or an assertion fails.
        StationServer server = MainScreenHost.startServer();
        try {
            final MainActivity main = MainScreenHost.open(server);
            final RecyclerView list = (RecyclerView) main.findViewById(R.id.verticalRecycler);
            // The RecyclerView creates item views only near the visible area, so each failed check
            // scrolls 200 pixels further before waitFor tries again.
            MainScreenHost.waitFor(() -> {
                if (button(list, "Start ListHttpHeadersTest") != null) {
                    return true;
                }
                list.scrollBy(0, 200);
                return false;
            });

            // No "Test Url" button exists before the tester starts, so its later appearance comes
            // from the click.
            assertNull(button(list, "Test Url"));
            button(list, "Start ListHttpHeadersTest").performClick();
            MainScreenHost.waitFor(() -> button(list, "Test Url") != null);
        } finally {
            server.stop();
        }
    }

    /**
     * Searches the view tree depth-first, children in index order, and returns the first Button
     * whose text has exactly the given characters, or null when none does.
     */
    private static Button button(View view, String title) {
        // contentEquals compares characters, so a styled CharSequence text still matches a plain
        // title.
        if (view instanceof Button && title.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
