/*
 * Robolectric test that listens for VideoActivity's start and stop actions on the app's
 * LocalBroadcastManager. It then opens the screen with a video uri and finish_on_completion, as
 * the slider does. It checks that the VideoView got the uri and was started. It then finishes and
 * tears down the activity and expects exactly two broadcasts, start then stop.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * A video as the slider opens it (no pre-roll): it plays at once, and the audio service hears
 * the start and the stop.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void playsTheVideoBetweenStartAndStop() {
        // The receiver appends each action as it is delivered, so the order of the list is the
        // order of the broadcasts.
        final List<String> actions = new ArrayList<String>();
        // The filter takes only the two VideoActivity actions, so other local broadcasts do not
        // reach the list.
        IntentFilter filter = new IntentFilter("com.mirabex.KZENFM.VideoActivity.StartAction");
        filter.addAction("com.mirabex.KZENFM.VideoActivity.StopAction");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.putExtra("uri", "http://127.0.0.1/video.mp4");
        intent.putExtra("finish_on_completion", true);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        // LocalBroadcastManager delivers through a handler on the main looper, so the start
        // broadcast arrives only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        VideoView videoView = (VideoView) controller.get().findViewById(R.id.video_view);
        // The shadow records the uri the activity set on the VideoView.
        assertEquals("http://127.0.0.1/video.mp4", shadowOf(videoView).getVideoURIString());
        // START means play was called right after setup, with no pre-roll before it.
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

        // Finishing and then running pause, stop and destroy walks the screen through its
        // teardown, when the stop broadcast is expected.
        controller.get().finish();
        controller.pause().stop().destroy();
        // This idle delivers the stop broadcast queued during teardown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.mirabex.KZENFM.VideoActivity.StartAction", actions.get(0));
        assertEquals("com.mirabex.KZENFM.VideoActivity.StopAction", actions.get(1));
        // Exactly two entries means no extra start or stop was sent during the lifecycle steps.
        assertEquals(2, actions.size());
    }
}
