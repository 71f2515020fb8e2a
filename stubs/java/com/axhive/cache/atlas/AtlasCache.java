/*
 * Stand-in for com.axhive.cache.atlas.AtlasCache (axhive image cache library, not served by any
 * registry): an in-memory cache of images drawn into equal cells, keyed by name (by url when the
 * name is null). The subclass's AtlasImageDistributor gives the cell size and how many images stay
 * in memory (the least recently used one goes first); an image is drawn into its cell as
 * getCenteringOptions says, over getClearColor. loadOrGetDrawable answers from memory when the
 * image is there with the md5 asked for, else loads it through the ImageLoader on one worker thread
 * (at most getMaxRequestQueueSize() requests wait; the oldest is dropped). Answers go through the
 * Handler given; a failed load answers null. cancelAll() drops waiting requests and the answers of
 * running ones and holds new requests until activate().
 * Construction runs preInit() and then, unless lazyInitialization(), builds the empty cell at once.
 */
package com.axhive.cache.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.axhive.logging.LogFactory;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class AtlasCache {

	public interface LoadDrawableCallback {
		void loaded(Drawable drawable, Object context);
	}

	protected final Context context;
	protected final ImageDecoder imageDecoder;
	protected final ImageLoader imageLoader;

	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AtlasCache");
			t.setDaemon(true);
			return t;
		}
	});
	private final ArrayDeque<Request> waiting = new ArrayDeque<Request>();
	private final Map<String, Entry> images = new LinkedHashMap<String, Entry>(16, 0.75f, true);
	private boolean active = true;
	private int generation;
	private Bitmap emptyBitmap;

	public AtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		this.context = context;
		this.imageDecoder = imageDecoder;
		this.imageLoader = imageLoader;
		preInit();
		if (!lazyInitialization()) {
			getEmptyBitmap();
		}
	}

	/** Runs first in the constructor, before anything asks for the distributor. */
	protected void preInit() {
	}

	protected abstract boolean needCache(String objectKey);

	protected abstract EnumSet<ImageDecoder.CenteringOptions> getCenteringOptions(String objectKey);

	protected abstract Integer getClearColor();

	protected abstract boolean lazyInitialization();

	public abstract AtlasImageDistributor getImageDistributor();

	protected Bitmap.Config getBitmapFormat() {
		return Bitmap.Config.ARGB_8888;
	}

	protected int getMaxRequestQueueSize() {
		return getImageDistributor().getCellsCount();
	}

	/** An empty cell: the cell size filled with the clear colour. */
	public synchronized Bitmap getEmptyBitmap() {
		if (emptyBitmap == null) {
			AtlasImageDistributor distributor = getImageDistributor();
			emptyBitmap = imageDecoder.createCell(distributor.getCellWidth(), distributor.getCellHeight(),
					getClearColor(), getBitmapFormat());
		}
		return emptyBitmap;
	}

	/** Draws the empty cell again on its next use. */
	public synchronized void reDrawLoadingImage() {
		emptyBitmap = null;
	}

	public synchronized void activate() {
		active = true;
		for (int i = 0; i < waiting.size(); i++) {
			scheduleOne();
		}
	}

	public synchronized void cancelAll() {
		active = false;
		generation++;
		waiting.clear();
	}

	/**
	 * width/height: the size of the image drawn (the cell size when null). saveToCache: keep the
	 * downloaded file in the ImageLoader's disk cache. requestContext comes back with the answer.
	 */
	public void loadOrGetDrawable(String url, String name, String md5, Integer width, Integer height,
			boolean saveToCache, Object requestContext, LoadDrawableCallback callback, Handler handler) {
		String key = name != null ? name : url;
		Request request = new Request(url, name, md5, width, height, saveToCache, requestContext, callback, handler);
		synchronized (this) {
			Entry entry = key == null ? null : images.get(key);
			if (entry != null && (md5 == null || md5.length() == 0 || md5.equalsIgnoreCase(entry.md5))) {
				answer(request, entry.bitmap, generation);
				return;
			}
			request.generation = generation;
			waiting.addLast(request);
			if (waiting.size() > Math.max(getMaxRequestQueueSize(), 1)) {
				waiting.removeFirst();
			} else if (active) {
				scheduleOne();
			}
		}
	}

	private void scheduleOne() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Request request;
				synchronized (AtlasCache.this) {
					request = waiting.pollFirst();
				}
				if (request != null) {
					load(request);
				}
			}
		});
	}

	private void load(Request request) {
		String key = request.name != null ? request.name : request.url;
		Bitmap bitmap = null;
		try {
			ImageLoader.ImageLoaderResult result = imageLoader.loadImage(request.url, request.name, request.md5,
					request.saveToCache);
			Bitmap image = result == null ? null
					: imageDecoder.decode(result.getRawImage(), false, false, getBitmapFormat());
			if (image != null) {
				AtlasImageDistributor distributor = getImageDistributor();
				int w = request.width != null ? request.width : distributor.getCellWidth();
				int h = request.height != null ? request.height : distributor.getCellHeight();
				if (w <= 0 || h <= 0) {
					w = image.getWidth();
					h = image.getHeight();
				}
				bitmap = imageDecoder.drawInCell(image, w, h, getCenteringOptions(key), getClearColor(),
						getBitmapFormat());
			}
		} catch (RuntimeException e) {
			LogFactory.get().e(AtlasCache.class, "Fail to load image " + request.url, e);
		}
		synchronized (this) {
			if (bitmap != null && key != null && needCache(key)) {
				images.put(key, new Entry(bitmap, request.md5));
				while (images.size() > Math.max(getImageDistributor().getCellsCount(), 1)) {
					images.remove(images.keySet().iterator().next());
				}
			}
			answer(request, bitmap, request.generation);
		}
	}

	private void answer(final Request request, final Bitmap bitmap, final int requestGeneration) {
		request.handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AtlasCache.this) {
					if (requestGeneration != generation) {
						return;
					}
				}
				request.callback.loaded(bitmap == null ? null
						: new BitmapDrawable(context.getResources(), bitmap), request.requestContext);
			}
		});
	}

	private static class Entry {
		final Bitmap bitmap;
		final String md5;

		Entry(Bitmap bitmap, String md5) {
			this.bitmap = bitmap;
			this.md5 = md5;
		}
	}

	private static class Request {
		final String url;
		final String name;
		final String md5;
		final Integer width;
		final Integer height;
		final boolean saveToCache;
		final Object requestContext;
		final LoadDrawableCallback callback;
		final Handler handler;
		int generation;

		Request(String url, String name, String md5, Integer width, Integer height, boolean saveToCache,
				Object requestContext, LoadDrawableCallback callback, Handler handler) {
			this.url = url;
			this.name = name;
			this.md5 = md5;
			this.width = width;
			this.height = height;
			this.saveToCache = saveToCache;
			this.requestContext = requestContext;
			this.callback = callback;
			this.handler = handler;
		}
	}
}
