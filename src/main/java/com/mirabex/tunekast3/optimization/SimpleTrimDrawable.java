/*
 * Loads an image through the given loader and decoder, then crops away its fully transparent
 * border once, in the constructor. The cropped bitmap is drawn scaled to the spot it held in the
 * full image, and the intrinsic size stays that of the full image, so the trim does not change
 * layout. Alpha and the color filter act through one shared paint.
 */
package com.mirabex.tunekast3.optimization;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

/**
 * An image kept without its fully transparent border: only the visible part stays in memory, and
 * it is drawn where it lay in the whole image.
 */
public class SimpleTrimDrawable extends Drawable {

	private final Bitmap trimmed;
	private final Rect trimRect;
	private final int width;
	private final int height;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public SimpleTrimDrawable(Bitmap image) {
		width = image.getWidth();
		height = image.getHeight();
		trimRect = visibleRect(image);
		// When the visible rectangle covers the whole image, the given bitmap is used directly and
		// no cropped bitmap is made.
		trimmed = trimRect.width() == width && trimRect.height() == height ? image
				: Bitmap.createBitmap(image, trimRect.left, trimRect.top, trimRect.width(), trimRect.height());
	}

	/**
	 * Loads (and keeps in the loader's cache) and decodes the image; null when it fails.
	 */
	public static SimpleTrimDrawable loadSimpleTrimDrawable(Context context, String url, String name, String md5,
			ImageLoader imageLoader, ImageDecoder imageDecoder) {
		ImageLoader.ImageLoaderResult result = imageLoader.loadImage(url, name, md5, true);
		if (result == null || !result.hasRawImage()) {
			return null;
		}
		Bitmap image = imageDecoder.decode(result.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
		if (image == null) {
			LogFactory.get().w(SimpleTrimDrawable.class, "Fail to decode " + name);
			return null;
		}
		return new SimpleTrimDrawable(image);
	}

	/**
	 * The smallest rectangle holding every pixel that is not fully transparent; the whole image
	 * when all are transparent.
	 */
	private static Rect visibleRect(Bitmap image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		int left = w, top = h, right = -1, bottom = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// The top byte of an ARGB pixel is its alpha, and any nonzero alpha counts as
				// visible.
				if ((pixels[y * w + x] >>> 24) != 0) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		// right is still -1 only when no pixel was visible.
		if (right < 0) {
			return new Rect(0, 0, w, h);
		}
		// right and bottom are inclusive pixel positions, so adding 1 gives the exclusive Rect
		// edges: visible columns 3 to 6 give left 3, right 7 and width 4.
		return new Rect(left, top, right + 1, bottom + 1);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// The scales map full-image coordinates onto the bounds: a 100-wide image in 200-wide
		// bounds gives scaleX 2, so a trim left of 10 lands 20 pixels in from bounds.left.
		float scaleX = bounds.width() / (float) width;
		float scaleY = bounds.height() / (float) height;
		RectF target = new RectF(bounds.left + trimRect.left * scaleX, bounds.top + trimRect.top * scaleY,
				bounds.left + trimRect.right * scaleX, bounds.top + trimRect.bottom * scaleY);
		// A null source rectangle draws the whole cropped bitmap, stretched to fill the target.
		canvas.drawBitmap(trimmed, null, target, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
