/*
 * Extends the RSS cell with a second, content image that the vertical UI controller loads at a
 * size fixed during initialize, next to a loading image and up to three lines of text. Taps behave
 * as in the plain RSS cell: types 12 and 13 broadcast a menu-item request with a station-profile
 * URL, and other items broadcast an item-clicked request for a video episode or a web page,
 * depending on source and guid. The setters store the fields the listener reads at tap time.
 * clearBlockData empties those fields and removes the content image, so a reused cell shows
 * nothing from the previous item.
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
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculation;
import com.mirabex.tunekast3.views.EllipsizingTextView;

public class VerticalViewRssTextImageCell extends VerticalItemView {
	/**
	 * This view is what getImageView returns and what the controller resets in clearBlockData; it
	 * is separate from the content image.
	 */
	private ImageView loadingImageView;
	private ImageView contentImageView;
	private EllipsizingTextView contentView;
	private String url = "";
	private String source = "";
	private String guid = "";
	private String imgUrl = "";
	private String imgMd5 = "";

	private String nextScreenTitle = "";
	/**
	 * Pixel size read once in initialize from the cached calculation and passed to every
	 * content-image load; later layout changes do not update it.
	 */
	private float contentImageWidth;
	private float contentImageHeight;

	public VerticalViewRssTextImageCell(Context context) {
		super(context);
	}

	public VerticalViewRssTextImageCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalViewRssTextImageCell(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void initialize() {
		super.initialize();

		loadingImageView = (ImageView) findViewById(R.id.vertical_view_rss_image);
		contentView = (EllipsizingTextView) findViewById(R.id.vertical_view_rss_content);
		contentView.setMaxLines(3);
		contentImageView = (ImageView) findViewById(R.id.vertical_view_rss_content_image);
		// Starts with no drawable, so nothing from the layout shows before setContentImage runs.
		contentImageView.setImageDrawable(null);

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
					// The URL comes from the station profile at tap time, and the url field is not
					// used in this branch.
					intent.putExtra(
							"nxt_scrn_url",
							controller.getMainActivity()
									.getStationProfile().getWeatherUrl());

					intent.putExtra("nxt_scrn_title", nextScreenTitle);
					final LocalBroadcastManager manager = LocalBroadcastManager
							.getInstance(VerticalViewRssTextImageCell.this
									.getContext());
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
							.getInstance(VerticalViewRssTextImageCell.this
									.getContext());
					manager.sendBroadcast(intent);

				} else {

					// Reached for any other item type, and also when data is null.
					final Intent intent = new Intent();
					intent.setAction("com.mirabex.KZENFM.sliderOrCurrentMasterItemClicked");

					if (!TextUtils.isEmpty(source)
							&& "youtube".equalsIgnoreCase(source)
							&& !TextUtils.isEmpty(guid)) {
						// The video path needs source to match the literal, ignoring case, and a
						// non-empty guid, and it sends no image fields. Any other case takes the
						// web path below.
						intent.putExtra("action_type",
								"video_episode");
						intent.putExtra("line2",
								nextScreenTitle);
						intent.putExtra("action_url", url);
						intent.putExtra("action_guid", guid);
					} else {
						// The web path sends url with the image url and md5.
						intent.putExtra("action_type",
								"web1");
						intent.putExtra("action_url", url);
						intent.putExtra("line2",
								nextScreenTitle);
						intent.putExtra("img_url", imgUrl);
						intent.putExtra("img_md5", imgMd5);
					}

					final LocalBroadcastManager manager = LocalBroadcastManager
							.getInstance(VerticalViewRssTextImageCell.this
									.getContext());
					manager.sendBroadcast(intent);
				}

			}
		});

		// One calculation entry supplies the cached load size and is then applied to the view
		// itself through setupView, so the loaded size and the view size come from the same
		// source.
		final UiCalculation contentImageSizeCalculation = controller
				.getCalculations().getCalculation(
						R.id.vertical_view_rss_content_image);
		contentImageWidth = contentImageSizeCalculation
				.getCached(CalculationTypes.Width);
		contentImageHeight = contentImageSizeCalculation
				.getCached(CalculationTypes.Height);
		contentImageSizeCalculation.setupView(contentImageView,
				controller.getCalculations());

		// Text and content image start hidden until setContentText or setContentImage shows them.
		hideContent();
	}

	public void setNextScreenTitle(String nextScreenTitle) {
		// Empty or null input becomes the weather title for type-12 items, otherwise a generic
		// resource default; this reads data, so it depends on a block already being bound.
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

	public void setContentImage(String logicalName, String imageUrl,
			String imageMd5) {
		// An empty or null URL hides the view and drops its drawable, so the previous item's
		// picture is not left behind.
		if (TextUtils.isEmpty(imageUrl)) {
			contentImageView.setVisibility(View.GONE);
			contentImageView.setImageDrawable(null);
		} else {
			// This uses getData(), so a block must be bound before a non-empty URL arrives. The
			// load uses the podcast playlist atlas cache and the size fixed in initialize,
			// truncated to int, so 120.7 becomes 120.
			final VerticalUiController verticalUi = getData().getController()
					.getFactory().verticalUi();
			contentImageView.setVisibility(View.VISIBLE);
			verticalUi.checkAndLoadImage(logicalName, imageUrl, imageMd5,
					contentImageView, controller.getPodcastPlaylistAtlasCache(),
					(int) contentImageWidth, (int) contentImageHeight, true);
		}
	}

	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public ImageView getImageView() {
		return loadingImageView;
	}

	public void setContentStyle(int viewStyle) {
		final TypedUiCalculation uiCalculation = (TypedUiCalculation) controller
				.getCalculations().getCalculation(
						R.id.ui_cell_text_size_for_styles);
		// A style missing from the size table falls back to the entry for style 0.
		Float fontSize = uiCalculation.getRaw(viewStyle);
		if (fontSize == null) {
			fontSize = uiCalculation.getRaw(0);
		}
		// The pixel size is truncated to a whole number before it is applied.
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.intValue());
	}

	@Override
	public void clearBlockData() {
		super.clearBlockData();

		contentView.setText("");
		contentView.setVisibility(View.GONE);

		// Drops the content image and hides it, so only setContentImage can show it again.
		contentImageView.setImageDrawable(null);
		contentImageView.setVisibility(View.GONE);

		// Only the loading image goes back to the controller for a background reset.
		controller.refreshImageBackground(loadingImageView);
		url = "";
		source = "";
		guid = "";
		nextScreenTitle = "";
		imgUrl = "";
		imgMd5 = "";
	}

	/**
	 * Hides the text and the content image, and leaves the loading image alone.
	 */
	public void hideContent() {
		contentView.setVisibility(View.GONE);
		contentImageView.setVisibility(View.GONE);
	}
}
