package com.mirabex.tunekast3.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.verticalui.BlockLine;
import com.mirabex.tunekast3.verticalui.TestingBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

/**
 * The in-app test harness: with FEATURE_TEST_BLOCK on the home page gets the testing block, whose
 * items start the testers.
 */
@RunWith(RobolectricTestRunner.class)
public class TestingBlockTest {

    @Test
    public void testingBlockStartsATesterThatAddsItsOwnItems() {
        RoboActivity activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
        TestingHelper helper = RoboGuice.getInjector(activity).getInstance(TestingHelper.class);
        ParserFactory parsers = RoboGuice.getInjector(activity).getInstance(ParserFactory.class);
        String page = "{\"items\":[{\"layout_content\":\"current_playing\"},{\"layout_content\":\"main_scrn_playlist\"},{\"layout_content\":\"rss\"}]}";

        assertEquals(3, ((PageMaster) parsers.getParser(PageMaster.class).parse(page)).getPageItems().size());
        helper.switchFeature(TestingHelper.FEATURE_TEST_BLOCK, true);
        PageMaster withBlock = (PageMaster) parsers.getParser(PageMaster.class).parse(page);
        assertEquals("testing", withBlock.getPageItems().get(2).getLayoutContent());

        TestingBlock block = new TestingBlock();
        block.initialize(activity);
        BlockLine line = new BlockLine();
        line.setViewContentType((short) -1);
        View view = block.createView(null, line);
        assertNull(button(view, "Test Url"));

        button(view, "Start ListHttpHeadersTest").performClick();
        assertNotNull(button(block.createView(null, line), "Test Url"));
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
