package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.cache.atlas.AtlasCache;

/**
 * Builds the page of the now-playing item: its picture, as wide as the screen, from the image
 * atlas. The audio service's metadata broadcasts tell with CurrentMasterIntentType when breaking
 * news starts and ends.
 */
public class CurrentMasterFactory {

	public static final int INTENT_BREAKING_NEWS = 1;
	public static final int INTENT_BREAKING_NEWS_FINISH = 2;

	/**
	 * What the now-playing views show and open: a current master item or a slider item.
	 */
	public interface CurrentPlayingDisplayableItem {
		String playDisplayableGetCellAtmType();

		String playDisplayableGetCellAtmUrl();

		String playDisplayableGetTitle();

		String playDisplayableGetDescription();

		String playDisplayableGetCellImageUrl();

		String playDisplayableGetCellImageMd5();
	}

	private final Context context;
	private final CurrentPlayingDisplayableItem item;
	private final AtlasCache atlasCache;
	private final HandlerWrapper handler;
	private final int width;

	public CurrentMasterFactory(Context context, CurrentPlayingDisplayableItem item, AtlasCache atlasCache,
			HandlerWrapper handler, int width) {
		this.context = context;
		this.item = item;
		this.atlasCache = atlasCache;
		this.handler = handler;
		this.width = width;
	}

	/**
	 * The page of the item; the loading picture until its image is there, or when there is no
	 * item.
	 */
	public View createPage(int position) {
		final ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageResource(R.drawable.loading);
		if (item != null) {
			imageView.setContentDescription(item.playDisplayableGetTitle());
			atlasCache.loadOrGetDrawable(item.playDisplayableGetCellImageUrl(), null,
					item.playDisplayableGetCellImageMd5(), width, width, false, imageView,
					new AtlasCache.LoadDrawableCallback() {
						@Override
						public void loaded(Drawable drawable, Object view) {
							if (drawable != null) {
								((ImageView) view).setImageDrawable(drawable);
							}
						}
					}, handler.getHandler());
		}
		return imageView;
	}
}
