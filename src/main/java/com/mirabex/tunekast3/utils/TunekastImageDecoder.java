package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.logging.LogFactory;

import java.io.File;

/**
 * The app's image decoder. It also holds the station's "no cover" image, shown where an image is
 * not available.
 */
public class TunekastImageDecoder extends ImageDecoder {

	private volatile Bitmap notAvailableBitmap;

	/**
	 * Decodes the no-cover file the start sequence stored, and records its md5 as the one in use.
	 */
	public void preloadNotAvalableImage(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String path = preferences.getString(StationLoaderHelper.SHARED_NO_COVER_FILE_NAME, null);
		if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
			notAvailableBitmap = null;
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			LogFactory.get().w(TunekastImageDecoder.class, "Fail to decode no-cover image " + path);
			return;
		}
		notAvailableBitmap = bitmap;
		preferences.edit().putString(StationLoaderHelper.SHARED_NO_COVER_USED_MD5,
				preferences.getString(StationLoaderHelper.SHARED_NO_COVER_FILE_MD5, "")).commit();
	}

	/**
	 * The no-cover image, or null before it is loaded.
	 */
	public Bitmap getNotAvailableBitmap() {
		return notAvailableBitmap;
	}
}
