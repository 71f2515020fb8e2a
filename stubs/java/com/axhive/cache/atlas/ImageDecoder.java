/*
 * Stand-in for com.axhive.cache.atlas.ImageDecoder (axhive image cache library, not served by any
 * registry): decodes image bytes to a Bitmap, and draws a decoded image into a cell of a given size
 * as the CenteringOptions say (used by AtlasCache).
 */
package com.axhive.cache.atlas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.EnumSet;

public class ImageDecoder {

	/**
	 * Fit scales the image to lie wholly inside the cell, Crop scales it to cover the whole cell;
	 * with neither it keeps its size. CenterHorizontal / CenterVertical center it on that axis
	 * (else it sits at the left / top); a cropped image is always centered.
	 */
	public enum CenteringOptions {
		Fit, CenterHorizontal, CenterVertical, Crop
	}

	/** Null when data is null or not an image. */
	@SuppressWarnings("deprecation")
	public Bitmap decode(byte[] data, boolean purgeable, boolean inputShareable, Bitmap.Config config) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = purgeable;
		options.inInputShareable = inputShareable;
		options.inPreferredConfig = config;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** A width x height bitmap filled with clearColor (transparent when null). */
	Bitmap createCell(int width, int height, Integer clearColor, Bitmap.Config config) {
		Bitmap cell = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), config);
		cell.eraseColor(clearColor == null ? 0 : clearColor);
		return cell;
	}

	/** The image drawn into a width x height cell filled with clearColor. */
	Bitmap drawInCell(Bitmap image, int width, int height, EnumSet<CenteringOptions> options,
			Integer clearColor, Bitmap.Config config) {
		Bitmap cell = createCell(width, height, clearColor, config);
		float scale = 1f;
		float scaleX = width / (float) image.getWidth();
		float scaleY = height / (float) image.getHeight();
		boolean crop = options != null && options.contains(CenteringOptions.Crop);
		if (crop) {
			scale = Math.max(scaleX, scaleY);
		} else if (options != null && options.contains(CenteringOptions.Fit)) {
			scale = Math.min(scaleX, scaleY);
		}
		float drawnWidth = image.getWidth() * scale;
		float drawnHeight = image.getHeight() * scale;
		float left = crop || (options != null && options.contains(CenteringOptions.CenterHorizontal))
				? (width - drawnWidth) / 2f : 0f;
		float top = crop || (options != null && options.contains(CenteringOptions.CenterVertical))
				? (height - drawnHeight) / 2f : 0f;
		new Canvas(cell).drawBitmap(image, null, new RectF(left, top, left + drawnWidth, top + drawnHeight),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return cell;
	}
}
