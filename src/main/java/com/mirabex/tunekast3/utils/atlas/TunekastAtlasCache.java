/*
 * Gives the atlas's empty cell the station's no-cover picture once TunekastImageDecoder has it.
 * The picture is drawn onto a copy of the base empty bitmap, and that copy is kept until
 * reDrawLoadingImage drops it.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;

/**
 * Base of the app's image atlases: the empty cell shows the station's no-cover image, fitted and
 * centered, once the decoder has it.
 */
public abstract class TunekastAtlasCache extends AtlasCache {

	private Bitmap loadingBitmap;

	public TunekastAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		super(context, imageDecoder, imageLoader);
	}

	@Override
	public synchronized Bitmap getEmptyBitmap() {
		Bitmap noCover = imageDecoder instanceof TunekastImageDecoder
				? ((TunekastImageDecoder) imageDecoder).getNotAvailableBitmap() : null;
		// Without a TunekastImageDecoder, or before its image is loaded, the base empty bitmap is
		// returned and nothing is cached.
		if (noCover == null) {
			return super.getEmptyBitmap();
		}
		if (loadingBitmap == null) {
			AtlasImageDistributor distributor = getImageDistributor();
			// At least 1 pixel, so a zero cell size cannot make the scale 0.
			int width = Math.max(distributor.getCellWidth(), 1);
			int height = Math.max(distributor.getCellHeight(), 1);
			Bitmap cell = super.getEmptyBitmap().copy(getBitmapFormat(), true);
			// Fits the image inside the cell and keeps its aspect: a 400x400 cover in a 200x100
			// cell gets scale 0.25 and is drawn 100x100 at left 50, top 0.
			float scale = Math.min(width / (float) noCover.getWidth(), height / (float) noCover.getHeight());
			float drawnWidth = noCover.getWidth() * scale;
			float drawnHeight = noCover.getHeight() * scale;
			float left = (width - drawnWidth) / 2f;
			float top = (height - drawnHeight) / 2f;
			new Canvas(cell).drawBitmap(noCover, null, new RectF(left, top, left + drawnWidth, top + drawnHeight),
					new Paint(Paint.FILTER_BITMAP_FLAG));
			loadingBitmap = cell;
		}
		return loadingBitmap;
	}

	@Override
	public synchronized void reDrawLoadingImage() {
		// Dropping the cached cell makes the next getEmptyBitmap draw it again from the current
		// image and cell size.
		loadingBitmap = null;
		super.reDrawLoadingImage();
	}
}
