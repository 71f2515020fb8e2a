/*
 * Binds MultistationItem entries to list rows, each either a divider title or a podcast or station
 * entry with label, description and icon. setProperties must be called before the first getView,
 * because the inflater, click listener, cache, wrapper and icon size are set only there. Icons
 * load asynchronously through AtlasCache. Each load stamps the ImageView with a random number and
 * a retry budget in view tags, so a result that arrives after the row was rebound is ignored.
 * Failed loads are retried after 500 ms through the HandlerWrapper.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;

import java.util.List;
import java.util.Random;

public class StationListAdapter extends ArrayAdapter<MultistationItem> {

	private HandlerWrapper handlerWrapper;
	private LayoutInflater inflater;
	private View.OnClickListener onItemClick;
	private AtlasCache atlasCache;
	private int itemImageWidth;
	private int itemImageHeight;
	/**
	 * Supplies the per-load stamps that tell a current image load apart from a stale one on a
	 * recycled ImageView.
	 */
	private Random random = new Random(System.currentTimeMillis());

	public StationListAdapter(Context context, int textViewResourceId, List<MultistationItem> objects) {
		super(context, textViewResourceId, objects);
	}

	/**
	 * Holds the row's child views in the row's tag so recycled rows skip findViewById; id holds
	 * the station or podcast id last bound to the row.
	 */
	public static class ViewHolder {
		public RelativeLayout normalLayout;
		public TextView label;
		public TextView description;
		public ImageView icon;
		public RelativeLayout dividerLayout;
		public TextView dividerTitle;
		public String id = "";
	}

	public void setProperties(HandlerWrapper handlerWrapper, LayoutInflater inflater,
			View.OnClickListener onItemClick, AtlasCache atlasCache) {
		this.handlerWrapper = handlerWrapper;
		this.inflater = inflater;
		this.onItemClick = onItemClick;
		this.atlasCache = atlasCache;

		// Dimensions are truncated to whole pixels and passed as the requested icon size for every
		// load.
		itemImageWidth = (int) getContext().getResources().getDimension(R.dimen.multistation_item_image_width);
		itemImageHeight = (int) getContext().getResources().getDimension(R.dimen.multistation_item_image_height);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		MultistationItem item = getItem(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.select_station_item, null);
			VerticalViewAdapter.disableDrawingCaches(convertView);
			convertView.setOnClickListener(onItemClick);

			holder.normalLayout = (RelativeLayout) convertView.findViewById(R.id.select_station_item_normal_layout);
			holder.label = (TextView) convertView.findViewById(R.id.select_station_item_label);
			holder.description = (TextView) convertView.findViewById(R.id.select_station_item_descr);
			holder.icon = (ImageView) convertView.findViewById(R.id.select_station_item_icon);
			holder.dividerLayout = (RelativeLayout) convertView.findViewById(R.id.select_station_item_divider_layout);
			holder.dividerTitle = (TextView) convertView.findViewById(R.id.select_station_item_divider_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every branch sets both layouts' visibility because a recycled row may last have shown
		// the other kind.
		if (item.isDivider()) {
			holder.normalLayout.setVisibility(View.GONE);
			holder.dividerLayout.setVisibility(View.VISIBLE);
			holder.dividerTitle.setText(item.getText1());
		} else {
			if (item.isPodcast()) {
				holder.normalLayout.setVisibility(View.VISIBLE);
				holder.dividerLayout.setVisibility(View.GONE);
				holder.label.setText(item.get_podcastLine1());
				holder.description.setText(item.get_podcastLine2());
				// The empty placeholder replaces any icon left from the row's previous item while
				// the new one loads.
				holder.icon.setImageBitmap(atlasCache.getEmptyBitmap());
				holder.id = item.get_podcastId();
				loadImage(item.get_podcastImgUrl(), item.get_podcastImgMd5(), holder.id, holder.icon, itemImageWidth,
						itemImageHeight);
			} else {
				holder.normalLayout.setVisibility(View.VISIBLE);
				holder.dividerLayout.setVisibility(View.GONE);
				holder.label.setText(item.getDisplayStationName());
				holder.description.setText(item.getAddress());
				holder.icon.setImageBitmap(atlasCache.getEmptyBitmap());
				holder.id = item.getStationId();
				loadImage(item.getIcon(), item.getIconMd5(), holder.id, holder.icon, itemImageWidth, itemImageHeight);
			}
		}

		return convertView;
	}

	/**
	 * Retries allowed after the first failed load. The budget goes 3, 2, 1, 0 across failures, so
	 * at most four loads are made.
	 */
	protected static final int MAX_TRIES_COUNT = 3;

	private void loadImage(final String url, final String md5, final String name, final ImageView imageView,
			final int width, final int height) {
		// The new stamp overwrites the one from any earlier load on this ImageView, so that load's
		// callbacks fail the comparison below and return.
		final long randomNumber = random.nextLong();
		imageView.setTag(R.id.random_number, randomNumber);
		imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);
		internalLoadImage(url, md5, name, imageView, width, height, randomNumber);
	}

	private void internalLoadImage(final String url, final String md5, final String name, final ImageView imageView,
			final int width, final int height, final long randomNumber) {
		atlasCache.loadOrGetDrawable(url, name, md5, width, height, true, null,
				new AtlasCache.LoadDrawableCallback() {
					@Override
					public void loaded(Drawable drawable, Object context) {
						// A missing or non-Long stamp means the result cannot be matched to this
						// load, so it is dropped.
						if (!(imageView.getTag(R.id.random_number) instanceof Long)) {
							return;
						}
						long localRandomNumber = (Long) imageView.getTag(R.id.random_number);
						// A different stamp means the ImageView was rebound to another item since
						// this load began.
						if (localRandomNumber != randomNumber) {
							return;
						}
						if (drawable != null) {
							imageView.setImageDrawable(drawable);
						} else {
							LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");
							boolean canRetry = false;
							// Without a budget tag, one retry is allowed and the budget is set to
							// 0, so a second failure stops.
							if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
								LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
								canRetry = true;
								imageView.setTag(R.id.left_tries, 0);
							} else {
								int leftTries = (Integer) imageView.getTag(R.id.left_tries);
								if (leftTries <= 0) {
									LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");
								} else {
									canRetry = true;
									imageView.setTag(R.id.left_tries, leftTries - 1);
									LogFactory.get().i(PlaylistActivity.class, "Left " + (leftTries - 1) + " tries. Retrying");
								}
							}
							if (canRetry) {
								// The retry goes through the wrapper, so it is dropped if the
								// owner has closed. It reuses the same stamp, so it still applies
								// unless the row was rebound in the meantime.
								handlerWrapper.postDelayed(new Runnable() {
									@Override
									public void run() {
										internalLoadImage(url, md5, name, imageView, width, height, randomNumber);
									}
								}, 500);
							}
						}
					}
				}, handlerWrapper.getHandler());
	}
}
