/*
 * Stand-in for com.axhive.cache.atlas.ImageLoader (axhive image cache library, not served by any
 * registry): downloads an image by URL over HTTP (a local file path or file: URL is read from disk)
 * and, when asked, keeps it in the disk cache (the app's cache folder, "images") under the name
 * given. A cached file is used again while its md5 equals the md5 asked for; when the md5 differs
 * or none is given, the image is downloaded again. loadImage blocks; asyncLoadImage runs on the
 * loader's threads and posts the result through the handler given. A failed load gives null.
 */
package com.axhive.cache.atlas;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerWithDelayInterface;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

	static final int CONNECT_TIMEOUT = 20 * 1000;
	static final int READ_TIMEOUT = 30 * 1000;

	public interface LoadedCallback {
		void loaded(ImageLoaderResult result);
	}

	public static class ImageLoaderResult {
		private final byte[] rawImage;
		private final File cachedFile;

		ImageLoaderResult(byte[] rawImage, File cachedFile) {
			this.rawImage = rawImage;
			this.cachedFile = cachedFile;
		}

		public boolean hasRawImage() {
			return rawImage != null;
		}

		public byte[] getRawImage() {
			return rawImage;
		}

		public boolean hasCachedFile() {
			return cachedFile != null;
		}

		public File getCachedFile() {
			return cachedFile;
		}
	}

	private final File cacheFolder;
	private static final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	@Inject
	public ImageLoader(Context context) {
		cacheFolder = new File(context.getCacheDir(), "images");
	}

	/**
	 * Blocks until the image is read. name is the cache file name (the md5 of the url when null);
	 * with saveToCache the image is kept in the disk cache and the result names the file.
	 */
	public ImageLoaderResult loadImage(String url, String name, String md5, boolean saveToCache) {
		if (url == null || url.length() == 0) {
			LogFactory.get().w(ImageLoader.class, "loadImage: empty url, name=" + name);
			return null;
		}
		File cached = saveToCache ? new File(cacheFolder, name != null ? name : md5Hex(url.getBytes())) : null;
		try {
			if (cached != null && cached.isFile() && md5 != null && md5.length() > 0) {
				byte[] data = readFully(new FileInputStream(cached));
				if (md5.equalsIgnoreCase(md5Hex(data))) {
					return new ImageLoaderResult(data, cached);
				}
			}
			byte[] data = download(url);
			if (cached != null) {
				cacheFolder.mkdirs();
				OutputStream out = new FileOutputStream(cached);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			return new ImageLoaderResult(data, cached);
		} catch (IOException e) {
			LogFactory.get().e(ImageLoader.class, "Fail to load image " + url, e);
			return null;
		}
	}

	public void asyncLoadImage(final String url, final String name, final String md5, final boolean saveToCache,
			final LoadedCallback callback, final HandlerWithDelayInterface handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final ImageLoaderResult result = loadImage(url, name, md5, saveToCache);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.loaded(result);
					}
				});
			}
		});
	}

	private static byte[] download(String url) throws IOException {
		if (url.startsWith("/")) {
			return readFully(new FileInputStream(url));
		}
		URL u = new URL(url);
		if ("file".equals(u.getProtocol())) {
			return readFully(new FileInputStream(u.getPath()));
		}
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setInstanceFollowRedirects(true);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			return readFully(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readFully(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int read;
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static String md5Hex(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
