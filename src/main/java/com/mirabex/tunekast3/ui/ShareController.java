/*
 * Shows a share menu with Email, Facebook and Twitter buttons inside a parent RelativeLayout, then
 * tears it down. createView inflates the menu and keeps the parent and context. setupView wires
 * the buttons, marks the menu open, detaches the MainActivity touch listener and pushes this
 * controller onto the back-pressed stack. Each share button builds its text from trackName,
 * stationName and urlForBrowser, using podcast strings when type is TYPE_PODCAST, reports the
 * share to OmnitureHelper and asks uiManager to remove the menu. finalize reverses setupView: it
 * leaves the back-pressed stack and, on the handler, clears open, removes the menu view, hides the
 * parent and restores the saved touch listener.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.TwitterActivity;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.social.FacebookHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

public class ShareController extends UiController {

	private Activity activity;
	private Context context;
	private RelativeLayout parentLayout;
	private RelativeLayout menuLayout;
	/**
	 * Saved by setupActivity and handed back by finalize; stays null when the activity is not a
	 * MainActivity.
	 */
	private MainActivity.MotionEventListener motionEventListener = null;
	private String urlForBrowser;
	private String titleOfShare;
	public static final String LOGO_URL = "logo_url";
	public static final int TYPE_STATION = 1;
	public static final int TYPE_PODCAST = 2;
	public static final int TYPE_SONG = 3;
	public static final String TRACK_NAME_PARAMETER = "track_name_parameter";
	public static final String STATION_NAME_PARAMETER = "station_name_parameter";
	public static final String IS_PODCAST = "is_podcast";
	public static final String TYPE_OF_SUBJECT = "Subject for email";
	public static final String TYPE_TITLE_OF_SHARE = "Title of share";
	public static final String URL_FOR_SHARE = "share url";
	private String trackName, stationName, logoUrl;
	/**
	 * TYPE_PODCAST selects the podcast string resources; TYPE_STATION, TYPE_SONG and any other
	 * value all use the track-based ones.
	 */
	private int type;
	public static final String NEED_OPEN_BROWSER_BUTTON = "need open browser button";

	@Inject
	private FacebookHelper facebookHelper;
	@Inject
	private Config config;
	@Inject
	private OmnitureHelper omnitureHelper;

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	public void setUrlForBrowser(String urlForBrowser) {
		this.urlForBrowser = urlForBrowser;
	}

	public void setTitleOfShare(String titleOfShare) {
		this.titleOfShare = titleOfShare;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	@Override
	public int getCategory() {
		return 80;
	}

	@Override
	public View createView(View v) {
		// The menu is inflated without a parent, so nothing is attached to parentLayout here;
		// finalize later removes menuLayout from parentLayout.
		parentLayout = (RelativeLayout) v;

		LayoutInflater inflater = (LayoutInflater) v.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		menuLayout = (RelativeLayout) inflater.inflate(
				R.layout.share_code_main, null);
		context = v.getContext();
		return menuLayout;
	}

	@Override
	public void initialize() {
		// The menu counts as closed until setupView runs.
		open = false;
		super.initialize();
	}

	@Override
	public void setupView() {
		super.setupView();

		menuLayout.findViewById(R.id.Cancel).setOnClickListener(onClosePressed);
		// A click on the menu background closes it just as the Cancel button does.
		menuLayout.setOnClickListener(onClosePressed);

		open = true;
		setupActivity();
		setupEmail();
		setupFacebook();
		setupTwitter();

		// This registration lets handleBackPressed close the menu; finalize removes it.
		uiManager.addControllerToBackPressedStack(activity, this);
	}

	private View.OnClickListener onClosePressed = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			uiManager.removeShareMenu();
		}
	};

	private boolean open = false;

	public boolean isOpen() {
		return open;
	}

	// Suspends the main activity's touch listener while the menu is shown
	private void setupActivity() {
		if (activity != null && activity instanceof MainActivity) {
			MainActivity a = ((MainActivity) activity);
			motionEventListener = a.getActiveTouchListener();
			a.setActiveTouchListener(null);
		}
	}

	private void setupEmail() {
		menuLayout.findViewById(R.id.Email).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent
								.putExtra(
										android.content.Intent.EXTRA_EMAIL,
										new String[] { "" });

						// For a podcast the subject names the station; for any other type it names
						// the track.
						String subjectMessage = null;
						if (type == TYPE_PODCAST) {
							subjectMessage = context
									.getString(
											R.string.podcast_email_share_subject_message,
											stationName);
						} else {
							subjectMessage = context.getString(
									R.string.email_share_subject_message,
									trackName);
						}
						emailIntent.putExtra(
								android.content.Intent.EXTRA_SUBJECT,
								subjectMessage);

						// The podcast body uses track, station and URL, while the other body uses
						// only the URL.
						final String textMessage;
						if (type == TYPE_PODCAST) {
							textMessage = context
									.getString(
											R.string.podcast_email_share_content_message,
											trackName, stationName,
											urlForBrowser);
						} else {
							textMessage = context
									.getString(
											R.string.email_share_content_message,
											urlForBrowser);
						}
						emailIntent.putExtra(
								android.content.Intent.EXTRA_TEXT, textMessage);

						// The chooser lets the user pick a mail app; the share is counted and the
						// menu closed right after launch, without waiting for any result.
						context.startActivity(Intent.createChooser(
								emailIntent, "Send mail..."));
						omnitureHelper.onShared(context);
						uiManager.removeShareMenu();
					}
				});
	}

	private void setupTwitter() {
		menuLayout.findViewById(R.id.Twitter).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Explicit intent to the app's own TwitterActivity; the whole composed
						// message is passed under the TRACK_NAME_PARAMETER key.
						Intent twitt = new Intent();
						twitt.setClass(context, TwitterActivity.class);
						twitt.setPackage(context.getPackageName());

						String textMessage;
						if (type == TYPE_PODCAST) {
							textMessage = context.getString(
									R.string.podcast_twitter_share_message,
									trackName, stationName, urlForBrowser);
						} else {
							textMessage = context.getString(
									R.string.twitter_share_message, trackName,
									urlForBrowser);
						}
						twitt.putExtra(TRACK_NAME_PARAMETER, textMessage);
						context.startActivity(twitt);
						omnitureHelper.onShared(context);
						uiManager.removeShareMenu();
					}
				});
	}

	private void setupFacebook() {
		menuLayout.findViewById(R.id.Facebook).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String url = urlForBrowser;

						// A missing logo falls back to the configured defaultLogoUrl and is stored
						// in logoUrl, so later shares reuse it; if both are empty an error is
						// logged, but the share still goes ahead.
						if (StringUtils.isEmpty(logoUrl)) {
							logoUrl = config
									.getProperty("defaultLogoUrl");
						}

						if (StringUtils.isEmpty(logoUrl)) {
							LogFactory.get().e(ShareController.class,
									"defaultLogoUrl is missing!");
						}

						String subject;
						if (type == TYPE_PODCAST) {
							subject = context.getString(
									R.string.podcast_fb_share_subject_message,
									stationName);
						} else {
							subject = context.getString(
									R.string.fb_share_subject_message,
									trackName);
						}

						String message;
						if (type == TYPE_PODCAST) {
							message = context.getString(
									R.string.podcast_fb_share_content_message,
									trackName, stationName, urlForBrowser);
						} else {
							message = context.getString(
									R.string.fb_share_content_message,
									trackName, urlForBrowser);
						}

						// The link shared is urlForBrowser, with the subject and message chosen
						// above.
						facebookHelper.shareLink(activity, url, subject,
								message, logoUrl);
						omnitureHelper.onShared(context);
						uiManager.removeShareMenu();
					}
				});
	}

	@Override
	public void finalize() {
		super.finalize();
		uiManager.removeControllerFromBackPressedStack(activity, this);

		// The back-stack removal happens at once, while the view changes and the listener restore
		// are posted and run later on the handler's thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				open = false;
				parentLayout.removeView(menuLayout);
				parentLayout.setVisibility(View.GONE);
				if (activity != null && activity instanceof MainActivity) {
					MainActivity a = ((MainActivity) activity);
					a.setActiveTouchListener(motionEventListener);
				}
			}
		});
	}

	@Override
	public int handleBackPressed(Activity activity) {
		// The activity argument is not compared here: whenever open is true it closes the menu and
		// returns 3, otherwise it returns 1.
		int result = 1;
		if (isOpen()) {
			uiManager.removeShareMenu();
			result = 3;
		}
		return result;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
