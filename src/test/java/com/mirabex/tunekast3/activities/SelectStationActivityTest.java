/*
 * Robolectric tests that open SelectStationActivity the way MultistationActivity does: the
 * stations are passed in a SelectMultistationParameters extra stored under that class's simple
 * name, along with is_first and the genre name. A tap on a row is expected to finish the screen
 * with RESULT_SELECTED and the row's station id. The "now" button is hidden on a first pick, and
 * on a later pick pressing it finishes with RESULT_NOW.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The stations of one genre, as MultistationActivity opens it, answer with the results it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectStationActivityTest {

    /**
     * Builds two stations with ids "11" and "12", shown as "Station 11" and "Station 12". is_first
     * decides whether the "now" button is offered.
     */
    private static SelectStationActivity open(boolean isFirst) {
        ArrayList<MultistationItem> items = new ArrayList<MultistationItem>();
        for (String id : new String[] {"11", "12"}) {
            MultistationItem item = new MultistationItem();
            item.setStationId(id);
            item.setDisplayStationName("Station " + id);
            items.add(item);
        }
        SelectMultistationParameters params = new SelectMultistationParameters();
        params.setItems(items);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectStationActivity.class);
        intent.putExtra(SelectMultistationParameters.class.getSimpleName(), params);
        intent.putExtra("is_first", isFirst);
        intent.putExtra("name", "Rock");
        return Robolectric.buildActivity(SelectStationActivity.class, intent).setup().get();
    }

    @Test
    public void aTapReturnsTheStationId() {
        SelectStationActivity activity = open(true);
        ListView list = (ListView) activity.findViewById(R.id.screens_list);
        assertEquals(2, list.getAdapter().getCount());
        // With is_first true there is no current station to keep, so the "now" button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.select_station_now).getVisibility());

        // Clicking the view that the adapter builds for position 1 should return that row's id,
        // "12".
        list.getAdapter().getView(1, null, list).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MultistationActivity.ActivityResults.RESULT_SELECTED, shadowOf(activity).getResultCode());
        assertEquals("12", shadowOf(activity).getResultIntent().getStringExtra(MultistationActivity.ActivityResults.EXTRA_ID));
    }

    @Test
    public void nowKeepsTheCurrentStation() {
        SelectStationActivity activity = open(false);
        // Opened with is_first false, the screen offers "now" to keep the station already chosen.
        activity.findViewById(R.id.select_station_now).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MultistationActivity.ActivityResults.RESULT_NOW, shadowOf(activity).getResultCode());
    }
}
