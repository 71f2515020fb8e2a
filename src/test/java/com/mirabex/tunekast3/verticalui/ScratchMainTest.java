package com.mirabex.tunekast3.verticalui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchMainTest {
    @Test
    public void run() throws Exception {
        StationServer server = StationServer.start(new File("stubs/server/data"), 8089, new File("target/station-uploads"));
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            Intent next = null;
            long end = System.currentTimeMillis() + 30000;
            while (next == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(splash.get()).getNextStartedActivity();
                if (next != null) System.out.println("STARTED " + next);
                if (next != null && !next.getComponent().getClassName().endsWith("MainActivity")) next = null;
            }
            System.out.println("NEXT " + next);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            RecyclerView list = (RecyclerView) main.findViewById(R.id.verticalRecycler);
            for (int i = 0; i < 100; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
            System.out.println("ITEMS " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
            for (int i = 0; i < list.getChildCount(); i++) System.out.println(VerticalItemView.logViewTypes((android.view.ViewGroup) list.getChildAt(i)));
        } finally {
            server.stop();
        }
    }
}
