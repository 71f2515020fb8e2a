/*
 * Checks that a tap broadcast with an action type, url and second line starts the matching screen
 * on the receiver's activity, and that a video tap also broadcasts a close request for other
 * copies of that screen. Each tap is fed straight into onReceive, and the started intent is read
 * back from the activity's shadow.
 */
package com.mirabex.tunekast3.activities.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Slider and now-playing taps open the screens of their action type.
 */
@RunWith(RobolectricTestRunner.class)
public class SliderOrCurrentMasterBroadcastReceiverTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The receiver is built on the same activity that is passed to onReceive, so the screens it
     * starts are recorded on that activity's shadow.
     */
    private final SliderOrCurrentMasterBroadcastReceiver receiver = new SliderOrCurrentMasterBroadcastReceiver(activity);

    private Intent tap(String type, String url) {
        Intent tap = new Intent("com.mirabex.KZENFM.sliderOrCurrentMasterItemClicked");
        tap.putExtra("action_type", type);
        tap.putExtra("action_url", url);
        tap.putExtra("line2", "Story");
        receiver.onReceive(activity, tap);
        // getNextStartedActivity removes the intent it returns, so the second tap in the test
        // reads its own screen and not the first one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void videoAndWebTapsOpenTheirScreens() {
        final List<String> closed = new ArrayList<String>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed.add(intent.getStringExtra("activity"));
            }
        }, new IntentFilter("com.mirabex.KZENFM.CLOSE_ANOTHER_COPY_ACTIVITIES"));

        Intent started = tap("video", "http://127.0.0.1/clip.mp4");
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1/clip.mp4", started.getStringExtra("uri"));
        // Only another video screen closes, not the episode screen the video was opened over.
        shadowOf(Looper.getMainLooper()).idle();
        // LocalBroadcastManager hands broadcasts to receivers through a main-thread handler, so
        // the capture list fills only after the idle above; the extra holds the Class.toString
        // form, with its "class " prefix, not getName.
        assertEquals(VideoActivity.class.toString(), closed.get(0));

        started = tap("web2", "http://127.0.0.1/story.html");
        assertEquals(WebContentActivity.class.getName(), started.getComponent().getClassName());
        // The title comes from the tap's line2 extra, "Story".
        assertEquals("Story", started.getStringExtra("content_title"));
    }
}
