/*
 * Stand-in for com.axhive.utils.ImageUtils (axhive utils library, not served by any registry):
 * loads an image from the app's assets as a BitmapDrawable (null when it is missing or not an
 * image) and scales a bitmap to a given size.
 */
package com.axhive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	public static Drawable loadDrawableFromAssets(Context context, String name) {
		InputStream in = null;
		try {
			in = context.getAssets().open(name);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
