/*
 * Renders a tappable list cell with a title, an optional subtitle and an image, and turns a tap
 * into either a station switch or a local broadcast that describes the item's destination. The
 * setters store the destination fields, which the click listener reads only at tap time, so they
 * must be set before the user taps. clearBlockData resets those fields to empty so a reused cell
 * never sends the previous item's target. initialize looks up the views that the text setters use,
 * so it must run before them, and it leaves both texts hidden.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;

public class VerticalViewPlaylistCell extends VerticalItemView {
	private TextView titleView;
	private TextView subtitleView;
	private ImageView imageView;
	/**
	 * Destination fields start as empty strings, and clearBlockData restores that, so an unset
	 * field goes into the broadcast as an empty string.
	 */
	private String url = "";
	private String destType = "";
	private String nextScreenTitle = "";
	private String imgUrl = "";
	private String imgMd5 = "";
	/**
	 * Optional extras are merged into the tap broadcast after the standard keys, so a key here
	 * that shares a name with action_type, action_url and the like replaces the standard value.
	 */
	private Bundle additionalIntentParameters;

	/**
	 * Picks the tap path; the station switch runs only when this is 7 and the controller reports
	 * multistation, and every other case sends the broadcast.
	 */
	private int contentType;

	public VerticalViewPlaylistCell(Context context) {
		super(context);
	}

	public VerticalViewPlaylistCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalViewPlaylistCell(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void initialize() {
		super.initialize();

		titleView = (TextView) findViewById(R.id.vertical_view_playlist_title);
		subtitleView = (TextView) findViewById(R.id.vertical_view_playlist_subtitle);
		imageView = (ImageView) findViewById(R.id.vertical_view_playlist_image);

		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Content type 7: switch to another station of a multistation app
				if (contentType == 7
						&& controller.getChangeMultistationHelper()
								.isMultistation()) {
					try {
						// In this path the url field holds the target station id rather than a
						// link.
						String stationId = url;
						
						controller
						.getChangeMultistationHelper()
						.ChangeStationTo(
								VerticalViewPlaylistCell.this.getContext(),
								VerticalViewPlaylistCell.this.controller.getHandler(),
								stationId);
						
					} catch (Exception e) {
						// Any exception from the switch is logged and swallowed, and no broadcast
						// is sent in its place.
						LogFactory.get().e(VerticalViewPlaylistCell.class,
								"Fail to parse next station id");
					}

				} else {
					final Intent intent = new Intent();
					intent.setAction("com.mirabex.KZENFM.sliderOrCurrentMasterItemClicked");
					intent.putExtra("action_type", destType);
					intent.putExtra("action_url", url);
					intent.putExtra("img_url", imgUrl);
					intent.putExtra("img_md5", imgMd5);
					// Read from the view at tap time, so this is the last text given to
					// setTitleText, or empty after clearBlockData.
					intent.putExtra("line1",
							titleView.getText());
					intent.putExtra("line2", nextScreenTitle);
					if (additionalIntentParameters != null) {
						intent.putExtras(additionalIntentParameters);
					}

					final LocalBroadcastManager manager = LocalBroadcastManager
							.getInstance(VerticalViewPlaylistCell.this
									.getContext());
					manager.sendBroadcast(intent);
				}
			}
		});

		// Both texts start hidden; setTitleText or setSubtitleText with non-empty text makes each
		// visible again.
		hideText();
	}

	public void setAdditionalIntentParameters(Bundle additionalIntentParameters) {
		this.additionalIntentParameters = additionalIntentParameters;
	}

	public void setTitleText(String text) {
		// Empty or null text collapses the view with GONE and also clears it, so the tap
		// broadcast's line1 becomes empty.
		if (TextUtils.isEmpty(text)) {
			titleView.setVisibility(View.GONE);
			titleView.setText("");
		} else {
			titleView.setText(text);
			titleView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only changes visibility and keeps whatever text is currently set.
	 */
	public void showSubtitle() {
		subtitleView.setVisibility(View.VISIBLE);
	}

	public void setSubtitleText(String text) {
		if (TextUtils.isEmpty(text)) {
			subtitleView.setVisibility(View.GONE);
			subtitleView.setText("");
		} else {
			subtitleView.setText(text);
			subtitleView.setVisibility(View.VISIBLE);
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDestType(String destType) {
		this.destType = destType;
	}

	public void setNextScreenTitle(String nextScreenTitle) {
		this.nextScreenTitle = nextScreenTitle;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	@Override
	public void clearBlockData() {
		super.clearBlockData();

		// Resets both views to visible with empty text; a following setter call with empty text
		// hides them again.
		titleView.setVisibility(View.VISIBLE);
		subtitleView.setVisibility(View.VISIBLE);
		titleView.setText("");
		subtitleView.setText("");

		controller.refreshImageBackground(imageView);

		url = "";
		destType = "";
		nextScreenTitle = "";
		imgUrl = "";

		// The bundle is cleared before the reference is dropped, so a caller still holding the
		// same Bundle sees it emptied.
		if (additionalIntentParameters != null) {
			additionalIntentParameters.clear();
			additionalIntentParameters = null;
		}

		imgMd5 = "";
	}

	public void hideText() {
		titleView.setVisibility(View.GONE);
		subtitleView.setVisibility(View.GONE);
	}
}
