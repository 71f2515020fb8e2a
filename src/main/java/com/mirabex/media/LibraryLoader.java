package com.mirabex.media;

import android.util.Pair;

import com.axhive.logging.LogFactory;

/**
 * Checks that the stream decoder can be used. The decoder is JLayer (Java), so this checks that
 * its classes load.
 */
public class LibraryLoader {

	public static Pair<Boolean, Throwable> testIsNativeLibraryLoaded() {
		try {
			Class.forName("javazoom.jl.decoder.Decoder");
			return new Pair<Boolean, Throwable>(true, null);
		} catch (Throwable ex) {
			LogFactory.get().e(LibraryLoader.class, "Can't load the decoder", ex);
			return new Pair<Boolean, Throwable>(false, ex);
		}
	}
}
