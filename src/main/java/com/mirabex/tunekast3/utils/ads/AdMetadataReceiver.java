package com.mirabex.tunekast3.utils.ads;

/**
 * Told by AdSyncController when a new ad-sync value has arrived.
 */
public interface AdMetadataReceiver {

    void onAdMetadata();
}
