/*
 * Sends the player's metadata-received broadcast through LocalBroadcastManager. Each call carries
 * a new numbered title, so no two test broadcasts repeat a title.
 */
package com.mirabex.tunekast3.test.tests;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;

/**
 * Fakes the stream's metadata broadcast, with a new title each time.
 */
@Singleton
public class MetadataTester extends SimpleTester {

    /**
     * Numbers the titles; for example, the third call sends "Test Artist - Test Title 3". As a
     * Guice singleton, one counter is shared within the injector.
     */
    private int sent;

    @Inject
    public MetadataTester(TestingHelper testingHelper) {
        super(testingHelper);
    }

    public void sendMetadataBroadcast(Context context) {
        sent++;
        Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
        intent.putExtra(MediaPlayerService.METADATA, "Test Artist - Test Title " + sent);
        LogFactory.get().i(MetadataTester.class, "Send test metadata " + sent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public String getName() {
        return "MetadataTester";
    }
}
