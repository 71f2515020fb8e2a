/*
 * Configures the atlas cache for medium-sized playlist images: needCache returns false for every
 * key, images are fitted and centred on a fully transparent background, and initialization is
 * lazy. Width comes from UiCalculations.getMediumImagesSize in preInit and sizes the square
 * distributor built on the first getImageDistributor call.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Color;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.SimpleRectangleImageDistributor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class PodcastsPlaylistAtlasCache extends TunekastAtlasCache {
    @Inject
    public PodcastsPlaylistAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
        super(context, imageDecoder, imageLoader);
    }

    protected void preInit() {
        width = UiCalculations.getMediumImagesSize(context);
    }

    @Override
    protected boolean needCache(String objectKey) {
        return false;
    }

    @Override
    protected EnumSet<ImageDecoder.CenteringOptions> getCenteringOptions(String objectKey) {
        return EnumSet.of(ImageDecoder.CenteringOptions.Fit, ImageDecoder.CenteringOptions.CenterHorizontal,
                ImageDecoder.CenteringOptions.CenterVertical);
    }

    @Override
    protected Integer getClearColor() {
        // Alpha 0 makes cleared areas transparent, unlike the opaque white and black of the other
        // atlas caches.
        return Color.argb(0, 0, 0, 0);
    }

    @Override
    protected boolean lazyInitialization() {
        return true;
    }

    @Override
    protected int getMaxRequestQueueSize() {
        // 15 is the product of the 3 and 5 passed to the distributor, the same way MenuAtlasCache
        // sizes its queue.
        return 15;
    }

    private int width;
    private AtlasImageDistributor imageDistributor;

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if (imageDistributor == null) {
            imageDistributor = new SimpleRectangleImageDistributor(3, 5, width, width);
        }
        return imageDistributor;
    }
}
