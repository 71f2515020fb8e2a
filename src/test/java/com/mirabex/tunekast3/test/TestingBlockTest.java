package com.mirabex.tunekast3.test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.verticalui.BlockLine;
import com.mirabex.tunekast3.verticalui.MainScreenHost;
import com.mirabex.tunekast3.verticalui.TestingBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;
import stationserver.StationServer;

/**
 * The in-app test harness: with FEATURE_TEST_BLOCK on the main screen shows the testing block,
 * whose items start the testers.
 */
@RunWith(RobolectricTestRunner.class)
public class TestingBlockTest {

    @Test
    public void mainScreenShowsTheTestingBlockWhoseItemStartsATester() throws Exception {
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(TestingHelper.class)
                .switchFeature(TestingHelper.FEATURE_TEST_BLOCK, true);
        StationServer server = MainScreenHost.startServer();
        try {
            final MainActivity main = MainScreenHost.open(server);
            final RecyclerView list = (RecyclerView) main.findViewById(R.id.verticalRecycler);
            MainScreenHost.waitFor(() -> {
                if (button(list, "Start ListHttpHeadersTest") != null) {
                    return true;
                }
                list.scrollBy(0, 200);
                return false;
            });

            TestingBlock block = new TestingBlock();
            block.initialize(main);
            BlockLine line = new BlockLine();
            line.setViewContentType((short) -1);
            assertNull(button(block.createView(null, line), "Test Url"));
            button(list, "Start ListHttpHeadersTest").performClick();
            assertNotNull(button(block.createView(null, line), "Test Url"));
        } finally {
            server.stop();
        }
    }

    private static Button button(View view, String title) {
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
