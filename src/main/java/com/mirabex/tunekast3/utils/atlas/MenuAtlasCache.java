/*
 * Configures the atlas cache for menu images: every key is cached, images are cropped on an opaque
 * black background, bitmaps use the 16-bit ARGB_4444 format, and setup is not lazy. The image size
 * comes from UiCalculations.getMenuImagesSize in preInit.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Bitmap;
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
public class MenuAtlasCache extends TunekastAtlasCache {
    @Inject
    public MenuAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
        super(context, imageDecoder, imageLoader);
    }

    /**
     * Sets width, which getImageDistributor reads only when it first builds the distributor. A
     * size set after that has no effect on the distributor already built.
     */
    protected void preInit() {
        width = UiCalculations.getMenuImagesSize(context);
    }

    @Override
    protected boolean needCache(String objectKey) {
        return true;
    }

    @Override
    protected EnumSet<ImageDecoder.CenteringOptions> getCenteringOptions(String objectKey) {
        return EnumSet.of(ImageDecoder.CenteringOptions.Crop);
    }

    @Override
    protected Integer getClearColor() {
        return Color.argb(255, 0, 0, 0);
    }

    @Override
    protected boolean lazyInitialization() {
        return false;
    }

    @Override
    protected Bitmap.Config getBitmapFormat() {
        return Bitmap.Config.ARGB_4444;
    }

    @Override
    protected int getMaxRequestQueueSize() {
        // 18*3 is 54, the product of the 18 and 3 passed to the distributor below.
        return 18*3;
    }

    private int width;
    private AtlasImageDistributor imageDistributor;

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if (imageDistributor == null) {
            imageDistributor = new SimpleRectangleImageDistributor(18, 3, width, width);
        }
        return imageDistributor;
    }
}
