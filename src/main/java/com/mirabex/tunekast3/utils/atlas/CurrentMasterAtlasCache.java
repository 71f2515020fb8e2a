/*
 * Configures an image atlas cache for large square images: every key is cached, images are fitted
 * and centred on an opaque white background, and setup is not lazy. The image size comes from
 * UiCalculations.getLargeImagesSize in preInit, and getImageDistributor builds its distributor
 * from that size on its first call.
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
public class CurrentMasterAtlasCache extends TunekastAtlasCache {
    @Inject
    public CurrentMasterAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
        super(context, imageDecoder, imageLoader);
    }

    /**
     * Stores the large image size in width, which getImageDistributor reads. This has to run
     * before the distributor is first requested, or the distributor is built with width 0.
     */
    protected void preInit() {
        width = UiCalculations.getLargeImagesSize(context);
    }

    @Override
    protected boolean needCache(String objectKey) {
        return true;
    }

    @Override
    protected EnumSet<ImageDecoder.CenteringOptions> getCenteringOptions(String objectKey) {
        return EnumSet.of(ImageDecoder.CenteringOptions.Fit, ImageDecoder.CenteringOptions.CenterHorizontal,
                ImageDecoder.CenteringOptions.CenterVertical);
    }

    @Override
    protected Integer getClearColor() {
        return Color.argb(255, 255, 255, 255);
    }

    @Override
    protected boolean lazyInitialization() {
        return false;
    }


    private int width;
    private AtlasImageDistributor imageDistributor;

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if (imageDistributor == null) {
            imageDistributor = new SimpleRectangleImageDistributor(1, 3, width, width);
        }
        return imageDistributor;
    }
}
