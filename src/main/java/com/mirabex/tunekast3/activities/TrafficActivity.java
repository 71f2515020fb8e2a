package com.mirabex.tunekast3.activities;

import android.os.Bundle;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

/**
 * The traffic reports of the url in extra nxt_scrn_url, one a row. A tap plays the report's audio
 * through the audio service.
 */
public class TrafficActivity extends ListScreenActivity<TrafficItem> {

    /**
     * Told when loading or playing the traffic fails.
     */
    public interface ErrorRunnable {
        void onError(Throwable throwable, String message);
    }

    @Inject
    private AudioServiceController audioServiceController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.screens_traffic_title));

        mirabexHttpUtils.getTrafficMaster(getIntent().getStringExtra("nxt_scrn_url"), handlerWrapper, createCallback(new RunnableWithParams<TrafficMaster>() {
            @Override
            public void run() {
                showItems(getParam().getItems(), true);
            }
        }));
    }

    @Override
    protected String getItemTitle(TrafficItem item) {
        return item.getLine1();
    }

    @Override
    protected String getItemDescription(TrafficItem item) {
        return item.getLine2();
    }

    @Override
    protected void onItemClick(TrafficItem item) {
        audioServiceController.playTraffic(false, item.getId(), item.getAudioUrl());
    }
}
