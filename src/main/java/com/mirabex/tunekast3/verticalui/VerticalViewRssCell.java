/*
 * Renders an RSS item cell with an image and up to three lines of text, and on tap broadcasts a
 * navigation request chosen from the bound item's type and source. Types 12 and 13, read through
 * BlockFactory from the bound data, send a menu-item broadcast carrying a URL taken from the
 * station profile. Every other item sends an item-clicked broadcast that targets either a video
 * episode or a web page. The setters store url, source, guid, the image fields and the next-screen
 * title for the listener to read at tap time, and clearBlockData empties them so the cell can be
 * reused.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.views.EllipsizingTextView;

public class VerticalViewRssCell extends VerticalItemView {
	private ImageView imageView;
	private EllipsizingTextView contentView;
	private String url = "";
	private String source = "";
	private String guid = "";
	private String imgUrl = "";
	private String imgMd5 = "";

	/**
	 * Sent to the next screen on every tap path; setNextScreenTitle substitutes a resource default
	 * for empty input, but clearBlockData sets it back to empty directly.
	 */
	private String nextScreenTitle = "";

	public VerticalViewRssCell(Context context) {
		super(context);
	}

	public VerticalViewRssCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalViewRssCell(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void initialize() {
		super.initialize();

		imageView = (ImageView) findViewById(R.id.vertical_view_rss_image);
		contentView = (EllipsizingTextView) findViewById(R.id.vertical_view_rss_content);
		// Caps the visible content at three lines.
		contentView.setMaxLines(3);

		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Item type 12: weather
				if (data != null
						&& BlockFactory.getItemTypeFromLocalId(data.getType()) == 12) {

					final Intent intent = new Intent();
					intent.setAction("com.mirabex.KZENFM.menuItemClicked");
					intent.putExtra("com.mirabex.KZENFM.USE_NAME", true);
					intent.putExtra("com.mirabex.KZENFM.menuItemExtras",
							MenuActions.WEATHER_MENU_NAME);
					intent.putExtra("com.mirabex.KZENFM.EXTRA_APP_REF_NAME",
							MenuActions.EVENT_WEATHER);
					// The URL comes from the station profile at tap time, and the cell's own url
					// field is ignored in this branch.
					intent.putExtra(
							"nxt_scrn_url",
							controller.getMainActivity()
									.getStationProfile().getWeatherUrl());

					intent.putExtra("nxt_scrn_title", nextScreenTitle);
					final LocalBroadcastManager manager = LocalBroadcastManager
							.getInstance(VerticalViewRssCell.this.getContext());
					manager.sendBroadcast(intent);

				// Item type 13: traffic
				} else if (data != null
						&& BlockFactory.getItemTypeFromLocalId(data.getType()) == 13) {
					final Intent intent = new Intent();
					intent.setAction("com.mirabex.KZENFM.menuItemClicked");
					intent.putExtra("com.mirabex.KZENFM.USE_NAME", true);
					intent.putExtra("com.mirabex.KZENFM.menuItemExtras",
							MenuActions.TRAFFIC_NAME);
					intent.putExtra("com.mirabex.KZENFM.EXTRA_APP_REF_NAME",
							MenuActions.EVENT_TRAFFIC);
					intent.putExtra(
							"nxt_scrn_url",
							controller.getMainActivity()
									.getStationProfile().getTrafficUrl());

					intent.putExtra("nxt_scrn_title", nextScreenTitle);
					final LocalBroadcastManager manager = LocalBroadcastManager
							.getInstance(VerticalViewRssCell.this.getContext());
					manager.sendBroadcast(intent);
				} else {
					// Reached for any other item type, and also when data is null because no block
					// is bound yet.
					final Intent intent = new Intent();
					intent.setAction("com.mirabex.KZENFM.sliderOrCurrentMasterItemClicked");

					if (!TextUtils.isEmpty(source)
							&& "youtube".equalsIgnoreCase(source)
							&& !TextUtils.isEmpty(guid)) {
						// The video path needs source to match the literal, ignoring case, and a
						// non-empty guid, and it sends no image fields. A matching source with an
						// empty guid falls through to the web path.
						intent.putExtra("action_type",
								"video_episode");
						intent.putExtra("line2",
								nextScreenTitle);
						intent.putExtra("action_url", url);
						intent.putExtra("action_guid", guid);
					} else {
						// The fallback web path sends url together with the image url and md5.
						intent.putExtra("action_type",
								"web1");
						intent.putExtra("action_url", url);
						intent.putExtra("line2",
								nextScreenTitle);
						intent.putExtra("img_url", imgUrl);
						intent.putExtra("img_md5", imgMd5);
					}

					final LocalBroadcastManager manager = LocalBroadcastManager
							.getInstance(VerticalViewRssCell.this.getContext());
					manager.sendBroadcast(intent);
				}

			}
		});

		hideText();
	}

	public String getNextScreenTitle() {
		return nextScreenTitle;
	}

	public void setNextScreenTitle(String nextScreenTitle) {
		// Empty or null input is replaced by a string resource: the weather title for type-12
		// items, otherwise a generic default. The type check reads data, so the weather title
		// applies only if this is called after a block is bound.
		if (TextUtils.isEmpty(nextScreenTitle)) {
			if (data != null
					&& BlockFactory.getItemTypeFromLocalId(data.getType()) == 12) {
				this.nextScreenTitle = getResources().getString(
						R.string.weather_title);
			} else {
				this.nextScreenTitle = getContext().getString(
						R.string.default_title_for_rss_view_cell);
			}
		} else {
			this.nextScreenTitle = nextScreenTitle;
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setContentText(String text) {
		if (TextUtils.isEmpty(text)) {
			contentView.setVisibility(View.GONE);
			contentView.setText("");
		} else {
			contentView.setText(text);
			contentView.setVisibility(View.VISIBLE);
		}
	}

	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setContentStyle(int viewStyle) {
		// Looks up the pixel text size for the given style in the controller's calculation table,
		// and falls back to the entry for style 0 when the style has none.
		final TypedUiCalculation uiCalculation = (TypedUiCalculation) controller
				.getCalculations().getCalculation(
						R.id.ui_cell_text_size_for_styles);
		Float fontSize = uiCalculation.getRaw(viewStyle);
		if (fontSize == null) {
			fontSize = uiCalculation.getRaw(0);
		}
		// The size is truncated to whole pixels; for example, 17.8 becomes 17.
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.intValue());
	}

	@Override
	public void clearBlockData() {
		super.clearBlockData();

		// Content is emptied and hidden, matching the hidden state that initialize sets up.
		contentView.setText("");
		contentView.setVisibility(View.GONE);

		controller.refreshImageBackground(imageView);
		url = "";
		source = "";
		guid = "";
		nextScreenTitle = "";
		imgUrl = "";
		imgMd5 = "";
	}

	public void hideText() {
		// Hides only the content text and leaves the image view as it is.
		contentView.setVisibility(View.GONE);
	}
}
