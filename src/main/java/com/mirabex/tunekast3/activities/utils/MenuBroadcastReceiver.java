/*
 * Turns menu-item broadcasts into navigation for the owning MainActivity. onReceive reads the
 * item's name, app reference name and analytics event from the intent extras, logs the event, and
 * resolves a numeric action with extractItemType through the MenuActions.aliases table. A switch
 * on that action then opens a screen through the nested Builder or openWebActivity, or calls
 * methods on the activity such as car mode, share and alarms. The activity and the three helpers
 * come from the constructor and are shared by every broadcast. The single uriReslover is kept
 * across broadcasts, so the call and SMS actions reset it with clear() before setting their own
 * flags.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.AudioRecorderActivity;
import com.mirabex.tunekast3.activities.DownloadsActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.NielsenSetupActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.RssActivity;
import com.mirabex.tunekast3.activities.ScheduleActivity;
import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.activities.TextStationActivity;
import com.mirabex.tunekast3.activities.TrafficActivity;
import com.mirabex.tunekast3.activities.WeatherActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;

import java.io.Serializable;

public class MenuBroadcastReceiver extends BroadcastReceiver {

	private MainActivity activity;
	private OmnitureHelper omnitureHelper;
	private NielsenHelper nielsenHelper;
	private TestingHelper testingHelper;
	/**
	 * Shared by cases 11 and 12; its settings persist between broadcasts, which is why each use
	 * starts with clear().
	 */
	private UriContentController uriReslover;

	public MenuBroadcastReceiver(MainActivity activity,
			OmnitureHelper omnitureHelper, NielsenHelper nielsenHelper,TestingHelper testingHelper) {
		this.activity = activity;
		this.omnitureHelper = omnitureHelper;
		this.nielsenHelper = nielsenHelper;
		this.testingHelper = testingHelper;
		
		// Built once, with WebControlsActivity as its screen class and "content_url" as its key;
		// the boolean flags are overridden per use in onReceive.
		uriReslover = new UriContentController(true, true, false, WebControlsActivity.class,
						"content_url",
						null,
						null);
	}
	
	/**
	 * The app reference name wins: the display name is tried only when useName is true and the
	 * reference lookup found nothing or the reference is empty. Keys are lowercased before lookup,
	 * so "Podcasts" and "podcasts" both query "podcasts". If both names are empty or unmatched, or
	 * if useName is false and there is no reference, the result is null.
	 */
	public static  Integer extractItemType(String itenName,String appRefname,boolean useName){
		Integer type = null;
		if (!TextUtils.isEmpty(appRefname)) {
			type = MenuActions.aliases.get(appRefname.toLowerCase());
			if (useName && type == null && !TextUtils.isEmpty(itenName)) {
				type = MenuActions.aliases.get(itenName.toLowerCase());
			}
		} else {
			if (useName && !TextUtils.isEmpty(itenName)) {
				type = MenuActions.aliases.get(itenName.toLowerCase());
			}
		}
		return type;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Keys in the com.mirabex.KZENFM namespace carry the menu item identity; the nxt_scrn_*
		// extras read later carry the target title and url.
		String name = intent.getStringExtra("com.mirabex.KZENFM.menuItemExtras");
		String analyticEventName =  intent.getStringExtra("com.mirabex.KZENFM.EXTRA_ANALYTIC_EVENT");
		String appRefename = intent.getStringExtra("com.mirabex.KZENFM.EXTRA_APP_REF_NAME");
		boolean useName = intent.getBooleanExtra("com.mirabex.KZENFM.USE_NAME", false);
		
		// The analytics event fires before dispatch, even when the item resolves to no known
		// action.
		if(!TextUtils.isEmpty(analyticEventName)){
			activity.getAnalyticsHelper().event(analyticEventName);
		}
		
		Integer type = extractItemType(name, appRefename, useName);
		// Unboxing a null Integer in the switch would throw, so an unresolved item becomes 0. No
		// case matches 0, so it falls to default and opens a web screen.
		if(type == null){
			type = 0;
		}
		switch (type) {

		case 1:
			new Builder(activity, PlaylistActivity.class)
			.extractTitleAndUrlFromBroadcast(intent)
			.andExtra("station_name", activity.getStationProfile().getDisplayStationName())
			.openActivity();

			break;
		case 2:

			new Builder(activity, PodcastActivity.class)
			.extractTitleAndUrlFromBroadcast(intent)
			.andExtra("isVideo", false)
			.openActivity();
			break;
		case 3:
			// When the url yields a YouTube channel id, the channel screen opens with that id in
			// nxt_scrn_url; any other url opens as plain web content. An empty url only shows a
			// toast.
			String screenUrl = intent.getStringExtra("nxt_scrn_url");
			if (!TextUtils.isEmpty(screenUrl)) {
				String channelId = YoutubeChannelActivity.getChannelId(screenUrl);
				if(TextUtils.isEmpty(channelId)){
					new Builder(activity,WebContentActivity.class)
					.andExtra("content_url", screenUrl)
					.andExtra("content_title", intent.getStringExtra("nxt_scrn_title"))
					.openActivity();
				} else {
					new Builder(activity,YoutubeChannelActivity.class)
					.andTitleAndUrl(intent.getStringExtra("nxt_scrn_title"), channelId)
					.openActivity();
				}
			} else {
				CustomToast.showToast(activity, "Sorry this feature not avalable now");
			}

			break;
		case 4:
			new Builder(activity, PodcastActivity.class)
			.extractTitleAndUrlFromBroadcast(intent)
			.andExtra("isVideo", true)
			.openActivity();
			break;
		case 5:
			new Builder(activity, ScheduleActivity.class)
			.extractTitleAndUrlFromBroadcast(intent)
			.openActivity();
			break;
		case 6:
		// Actions 6, 24 and 25 always use the generic web screen with its title, ignoring
		// view_type.
		case 24:
		case 25:
			openWebActivity(activity, WebContentActivity.class,intent);
			break;
		case 26:
		// Action 26, unresolved items (0) and any unlisted code all land here.
		default:
			// the view type chooses which web screen opens the url
			String viewType = intent.getStringExtra("view_type");

			// Matching is case-insensitive, so "WEB1" and "web1" pick the same screen.
			if(TextUtils.isEmpty(viewType)){
				openWebActivity(activity, WebContentActivity.class,intent);
				break;
			}
			
			if("web".equalsIgnoreCase(viewType)){ 
				openWebActivity(activity, WebInfoActivity.class,intent);
				break;
			}
			
			if("web1".equalsIgnoreCase(viewType)){ 
				// web1 passes showTitle false, so WebControlsActivity receives content_url but no
				// content_title.
				openWebActivity(activity, WebControlsActivity.class,intent, false);
				break;
			}
			
			if("web2".equalsIgnoreCase(viewType)){
				openWebActivity(activity, WebContentActivity.class,intent);
				break;
			}
			
			if("web3".equalsIgnoreCase(viewType)){ 
				// web3 leaves the app and hands nxt_scrn_url to the external browser.
				MirabexAppUtils.openBrowser(activity, intent.getStringExtra("nxt_scrn_url"));
				break;
			}

			if("web4".equalsIgnoreCase(viewType)){ 
				openWebActivity(activity, WebControlsActivity.class,intent);
				break;
			}
			
			// An unrecognised view_type gets the same screen as an empty one or web2.
			openWebActivity(activity, WebContentActivity.class,intent);
			
			break;
		case 16: 
			// needs to use current locations
			Runnable startWeatherAudio = new Runnable() {
				@Override
				public void run() {
					String contentUrl = intent.getStringExtra("nxt_scrn_url");
					// Coordinates come from the provider's latest pair rather than from the
					// callback result; if that pair is null, the error box appears instead of the
					// weather screen.
					LocationPair location = activity.getLocationProvider().getLastestLocationPair();
					if(location!= null){
						// With the fake-location feature on, the fixed TestingHelper coordinates
						// replace lat and lon even though a real location exists.
						if(testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)){
							contentUrl = MirabexHttpUtils.replaceParameter(contentUrl, "lat", TestingHelper.FAKE_LATITUDE);
							contentUrl = MirabexHttpUtils.replaceParameter(contentUrl, "lon",TestingHelper.FAKE_LONNGITUDE);
						}else {
							contentUrl = MirabexHttpUtils.replaceParameter(contentUrl, "lat", location.getLat());
							contentUrl = MirabexHttpUtils.replaceParameter(contentUrl, "lon",location.getLon());
						}
						Intent weatherActivityIntent = new Intent();
						weatherActivityIntent.putExtra("content_url", contentUrl);
						weatherActivityIntent.putExtra("content_title",intent.getStringExtra("nxt_scrn_title"));
						weatherActivityIntent.setClass(activity, WeatherActivity.class);
						MirabexAppUtils.openActivity(activity, WeatherActivity.class, weatherActivityIntent);
					} else {
						DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
					}
				}
			};
			// Result 0 starts the weather screen and 3 shows the location error; other result
			// codes do nothing.
			activity.getLocationProvider().getLastLocation(activity, null, activity.getString(R.string.use_your_current_location_message), true, new RunnableWithParams<LocationProvider.RequestResult>() {
				@Override
				public void run() {
					LocationProvider.RequestResult res = getParam();
					
					switch (res.result) {
					case 0:
						startWeatherAudio.run();
						break;
					case 3:
						DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
						break;
					}
				}
			});
			
			break;

		case 22:
			// The traffic url comes from the station profile, not from the broadcast extras.
			String contentUrl = activity.getStationProfile().getTrafficUrl();
			new Builder(activity, TrafficActivity.class)
			.andExtra("nxt_scrn_url", contentUrl)
			.openActivity();
			break;

		case 8:
			activity.openAlarmSetup();
			break;

		case 9:
			activity.openMultiStations();
			break;

		case 13:
			new Builder(activity, TextStationActivity.class)
			.andExtra("contentUrl", intent.getStringExtra("nxt_scrn_url"))
			.andExtra("stationName", activity.getStationProfile().getDisplayStationName())
			.andExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"))
			.openActivity();
			break;

		case 23:
			new Builder(activity, SettingsActivity.class)
			.openActivity();
			break;

		case 18:
			new Builder(activity, DownloadsActivity.class)
			.extractTitleAndUrlFromBroadcast(intent)
			.openActivity();
			break;
			
		case 21:

			// Devices without a microphone get an OK-only dialog instead of the recorder.
			if (activity
					.getPackageManager().hasSystemFeature(
									PackageManager.FEATURE_MICROPHONE)) {				
				// Long.valueOf yields a Long, which matches no String, boolean or int overload, so
				// the Serializable andExtra stores it.
				new Builder(activity, AudioRecorderActivity.class)
				.andExtra("SHARED_MAX_RECORD_DURATION", Long.valueOf(activity.getStationProfile().getAudioMessageDuration()))
				.openActivity();

			} else { // no microphone on device
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(activity.getString(R.string.microphone_device_not_supperted))
								.setCancelable(true)
								.setPositiveButton(
										R.string.sms_ok_button,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
			}

			break;

		case 20:
			// The headline count is always 20. The style is forwarded unchanged from the
			// broadcast's EXTENDED_DATA extra.
			new Builder(activity, RssActivity.class)
			.andExtra("SHARED_RSS_URL", intent.getStringExtra("nxt_scrn_url"))
			.andExtra("SHARED_RSS_TITLE", intent.getStringExtra("nxt_scrn_title"))
			.andExtra("SHARED_RSS_STATION_NAME", activity.getStationProfile().getDisplayStationName())
			.andExtra("SHARED_RSS_HEADLINES", 20)
			.andExtra("SHARED_RSS_NO_COVER_URL", activity.getStationProfile().getNoCoverUrl())
			.andExtra("SHARED_RSS_STYLE", intent.getSerializableExtra("EXTENDED_DATA"))
			.openActivity();
			break;
		case 17:			 
			// Runs on the UI thread and closes the side menu, if one exists, before the share menu
			// opens.
			activity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					
					if(activity.getMenuController()!=null){
						activity.getMenuController().closeMenu();
					}
					activity.openShareMenu();
				}
			});
			break;
		case 15:
			activity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					if(activity.getMenuController()!=null){
						activity.getMenuController().closeMenu();
					}
					activity.showCarMode();
				}
			});
			break;

		case 14:
			// The menu toggle is posted through the handler wrapper; if there is no wrapper,
			// nothing happens.
			if (activity.getHandlerWrapper() != null) {
				activity.getHandlerWrapper().post(new Runnable() {
					@Override
					public void run() {
						if (activity.getMenuController() != null) {
							activity.getMenuController().openCloseMenu();
						}
					}
				});
			}
			break;
			
		case 10:
			activity.showContinueInBackgroundDialog();
			break;
			
		case 11:
			
			screenUrl = intent.getStringExtra("nxt_scrn_url");
			
			// The text handed to the resolver is what prepareTestData returns for test code 5010,
			// not necessarily the raw url; fourceUsePhone(true) directs it to the phone path.
			String nielsenMarker = testingHelper.prepareTestData(5010, screenUrl);
			testingHelper.test(5010, nielsenMarker);
			uriReslover.clear().setOpenUnknownUrls(true).setAutoCompleteToHttpAndOpen(false).fourceUsePhone(true);
			uriReslover.resloverUrl(nielsenMarker, activity);
			// The call analytics event is posted after resolution regardless of whether resolving
			// succeeded.
			activity.getHandlerWrapper().post(new Runnable() {		
				@Override
				public void run() {
					omnitureHelper.onCall(activity);
				}
			});
			break;
			
		case 12:
			screenUrl = intent.getStringExtra("nxt_scrn_url");
			nielsenMarker = testingHelper.prepareTestData(5000, screenUrl);
			testingHelper.test(5000, nielsenMarker);
			
			// Configured for SMS with justReslobeUrl(true). When resloverUrl returns true,
			// getReslovedUrl supplies the SENDTO uri.
			uriReslover.clear().setOpenUnknownUrls(true).setAutoCompleteToHttpAndOpen(false).fourceUseSms(true).justReslobeUrl(true);
			if(uriReslover.resloverUrl(nielsenMarker, activity)){
				nielsenMarker = uriReslover.getReslovedUrl();
			} else {
				// not resolvable, treat it as a plain sms recipient
				nielsenMarker = "smsto:" + nielsenMarker;
			}
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse(nielsenMarker));
			// An empty body with compose_mode true asks the messaging app to open an editable
			// draft.
			sendIntent.putExtra("sms_body", ""); 
			sendIntent.putExtra("compose_mode", true);
			
			// Checking resolveActivity first avoids the ActivityNotFoundException that
			// startActivity throws when no app handles SENDTO. The share analytics event is posted
			// only when the SMS screen actually starts.
			ResolveInfo ri = activity.getPackageManager().resolveActivity(sendIntent, 0);
			if (ri != null) {
				activity.startActivity(sendIntent);
				activity.getHandlerWrapper().post(new Runnable() {		
					@Override
					public void run() {
						omnitureHelper.onShared(activity);
					}
				});
			} else {
				 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				 builder.setMessage(activity.getString(R.string.call_device_not_supperted))
				 		.setCancelable(true)
				 		.setPositiveButton(R.string.sms_ok_button,
				 				new DialogInterface.OnClickListener() {
				 					public void onClick(DialogInterface dialog,
				 							int id) {
								}
			});
				 AlertDialog alert = builder.create();
				 alert.show();
			}

			break;
		case 19 :
			// An empty opt-out url shows an explanatory dialog; otherwise the url opens in
			// NielsenSetupActivity under the content_* keys.
			String nielsenOptOutUrl = nielsenHelper.getOupOutUrl();
			if (TextUtils.isEmpty(nielsenOptOutUrl)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						activity);
				builder.setMessage(
						activity.getString(R.string.nielsen_no_opt_out_url))
						.setCancelable(true)
						.setPositiveButton(
								R.string.sms_ok_button,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			} else {

				new Builder(activity, NielsenSetupActivity.class)
						.andExtra("content_url",nielsenOptOutUrl)
						.andExtra("content_title",activity.getString(R.string.nielsen_no_opt_out_title))
						.openActivity();
			}
			break;
		}
	}

	/**
	 * Default form, which always forwards the title.
	 */
	private void openWebActivity(Activity activity,
			Class<? extends Activity> activityToOpen, Intent intent) {
		openWebActivity(activity, activityToOpen, intent, true);
	}
	
	/**
	 * Renames the broadcast keys: nxt_scrn_url becomes content_url, and nxt_scrn_title becomes
	 * content_title only when showTitle is true. The intent is explicit, with both class and
	 * package set.
	 */
	private void openWebActivity(Activity activity,
			Class<? extends Activity> activityToOpen, Intent intent,
			boolean showTitle) {
		Intent webContent = new Intent();
		webContent.setClass(activity, activityToOpen);
		webContent.setPackage(activity.getPackageName());		
		if (showTitle) {
			webContent.putExtra("content_title",
					intent.getStringExtra("nxt_scrn_title"));
		}
		webContent.putExtra("content_url",
				intent.getStringExtra("nxt_scrn_url"));
		MirabexAppUtils.openActivity(activity, activityToOpen, webContent);
	}

	/**
	 * Each instance builds one explicit intent fixed to its class and this app's package at
	 * construction, collects extras through chained calls, and is finished by openActivity, which
	 * passes the class and intent to MirabexAppUtils.
	 */
	private static class Builder{
		private Intent intent = new Intent();
		private Class<? extends Activity> startActivityClass;
		private Activity activity;
		
		public Builder(Activity activity, Class<? extends Activity> startActivityClass){			
			intent.setClass(activity, startActivityClass);
			intent.setPackage(activity.getPackageName());
			this.startActivityClass = startActivityClass;
			this.activity = activity;
		}
		
		/**
		 * Keeps the broadcast's nxt_scrn_* keys unchanged, unlike openWebActivity, which renames
		 * them to content_*.
		 */
		public Builder extractTitleAndUrlFromBroadcast(Intent origIntent){
			intent.putExtra("nxt_scrn_title", origIntent.getStringExtra("nxt_scrn_title"));
			intent.putExtra("nxt_scrn_url", origIntent.getStringExtra("nxt_scrn_url"));
			return this;
		}
		
		public Builder andTitleAndUrl(String title,String url){
			intent.putExtra("nxt_scrn_title", title);
			intent.putExtra("nxt_scrn_url", url);
			return this;
		}
		
		public Builder andExtra(String param,String value){
			intent.putExtra(param, value);
			return this;
		}
		
		public Builder andExtra(String param,boolean value){
			intent.putExtra(param, value);
			return this;
		}
		
		public Builder andExtra(String param,int value){
			intent.putExtra(param, value);
			return this;
		}
		
		/**
		 * Catches any Serializable value, including the boxed Long and the style object used by
		 * onReceive.
		 */
		public Builder andExtra(String param,Serializable value){
			intent.putExtra(param, value);
			return this;
		}
		
		public void openActivity(){
			MirabexAppUtils.openActivity(activity, startActivityClass,intent);
		}		
	}
}
