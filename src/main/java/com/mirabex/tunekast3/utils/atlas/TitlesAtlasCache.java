/*
 * Configures the atlas cache for title images: wide strips as broad as the large image size,
 * fitted and centred on opaque white, with every key cached and no lazy setup. preInit derives
 * both dimensions, and getImageDistributor builds a distributor of width by height on its first
 * call.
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
public class TitlesAtlasCache extends TunekastAtlasCache {
    @Inject
    public TitlesAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
        super(context, imageDecoder, imageLoader);
    }

    protected void preInit() {
        width = UiCalculations.getLargeImagesSize(context);
        // Height is a fixed fraction of width, truncated by the int cast. A width of 512 gives
        // exactly 56, while 500 gives 54.6875, which is stored as 54.
        height = (int) (width * 0.109375F);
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
    private int height;
    private AtlasImageDistributor imageDistributor;

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if (imageDistributor == null) {
            // Unlike the square caches, this passes separate width and height.
            imageDistributor = new SimpleRectangleImageDistributor(1, 3, width, height);
        }
        return imageDistributor;
    }
}
