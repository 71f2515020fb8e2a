/*
 * Static helpers for an Android radio app. They derive display, HTTP and comparison strings from
 * the package versionName, and compare that version with the one a station profile reports to
 * prompt for or flag an update. They also track whether the app has stayed in the background long
 * enough to count, pick and scale a screen-ratio background image from assets, decode bitmaps,
 * parse small parameter strings and build a diagnostic report. Three static fields (background
 * flag, background state, ad flag) are written to the default SharedPreferences on every change,
 * and restore reloads them, so a new process should call restore before reading them. Background
 * tracking runs through one static Timer whose task and the public setter share the class lock.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.ImageUtils;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MirabexAppUtils {

	/**
	 * Key of the default-preferences boolean read by getRunningInstance and written by
	 * setRunningInstance.
	 */
	public static final String RUNNING_INSTANCE = "com.mirabex.KZENFM.IsRunningApp";

	public static final String SHARED_LAST_CALL_SIGN = "SHARED_LAST_CALL_SIGN";

	/**
	 * Results of checkAppVersionSync. NEW means no update is required or the profile gives no
	 * version. NEED_UPDATE means the server version is newer and the control value is 0.
	 * CAN_NOT_CONTINUE means it is newer and the control value is any other integer.
	 */
	public static final int CHECK_VERSION_RESULT_NEW = 0;
	public static final int CHECK_VERSION_RESULT_NEED_UPDATE = 1;
	public static final int CHECK_VERSION_RESULT_CAN_NOT_CONTINUE = 2;

	/**
	 * Delay in milliseconds (10 s) between a request to go to the background and the timer task
	 * that decides whether the app really stayed there; a return within that time cancels the task
	 * and is never counted.
	 */
	private static final int BG_TIMEOUT = 10000;

	/**
	 * Preference keys under which the three static state fields below are persisted by their
	 * private setters and read back by restore.
	 */
	private static final String SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND = "AppUtils.SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND";
	private static final String SHARED_RADIO_IN_BACKGROUND = "AppUtils.RADIO_IN_BACKGROUND";
	private static final String SHARED_IS_SHOWING_AD = "AppUtils.SHARED_IS_SHOWING_AD";

	/**
	 * The one pending background-check timer, or null; it is cancelled and cleared through
	 * destroyRadioInBackgroundTimer before a new one is made, so at most one check is scheduled by
	 * this class at a time.
	 */
	private static Timer radioInBackgroundTimer;

	/**
	 * Supported background sizes mapped to their long-side-over-short-side ratio, e.g. 1280 / 720
	 * = 1.77 and 1024 / 768 = 1.33; convertToSupportSize picks the key whose ratio is nearest to
	 * the device's.
	 */
	public final static HashMap<SupportSreenSize, Double> suportScreenSizes;

	/**
	 * True from the moment setRadioInBackground is asked to go to the background until it is asked
	 * to return; volatile because the timer thread reads it.
	 */
	private static volatile boolean _internalIsRadioInBackground = false;
	/**
	 * 1 once the timer task has confirmed a stay in the background, 0 otherwise; the foreground
	 * path fires its events and refresh only when this is 1.
	 */
	private static int _radioInBackground = 0;
	/**
	 * Flag set through setShowingAd and persisted like the others; the code here only stores and
	 * returns it.
	 */
	private static boolean _isShowingAd = false;

	public static final String DEFAULT_BACKGROUND_NAME = "default";

	public static final String PLAYLIST_BACKGROUND_NAME = "playlist";

	public MirabexAppUtils() {
		super();
	}

	static {
		// The map is filled once at class load with rounded ratios, so a 1080 x 1920 screen
		// (1.7778) is 0.0078 from 1.77 and matches 720x1280.
		suportScreenSizes = new HashMap<SupportSreenSize, Double>();
		suportScreenSizes.put(new SupportSreenSize(768, 1024), 1.33D);
		suportScreenSizes.put(new SupportSreenSize(640, 960), 1.5D);
		suportScreenSizes.put(new SupportSreenSize(800, 1280), 1.6D);
		suportScreenSizes.put(new SupportSreenSize(720, 1280), 1.77D);
	}

	/**
	 * Each private setter updates the in-memory field and then writes it with commit(), which
	 * writes synchronously, so the stored value matches memory before the method returns.
	 */
	private static void setInternalIsRadioInBackground(
			boolean internalIsRadioInBackground, Context context) {
		_internalIsRadioInBackground = internalIsRadioInBackground;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit()
				.putBoolean(SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND,
						_internalIsRadioInBackground).commit();
	}

	private static void setRadioInBackground(int radioInBackground,
			Context context) {
		_radioInBackground = radioInBackground;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putInt(SHARED_RADIO_IN_BACKGROUND, _radioInBackground)
				.commit();
	}

	private static void setIsShowingAd(boolean isShowingAd, Context context) {
		_isShowingAd = isShowingAd;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(SHARED_IS_SHOWING_AD, _isShowingAd).commit();
	}

	/**
	 * Uses the current in-memory values as defaults, so a missing key leaves that field unchanged;
	 * call it early in a fresh process, before getRadioInBackground or isShowingAd are read.
	 */
	public static void restore(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		_internalIsRadioInBackground = prefs.getBoolean(
				SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND,
				_internalIsRadioInBackground);
		_radioInBackground = prefs.getInt(SHARED_RADIO_IN_BACKGROUND,
				_radioInBackground);
		_isShowingAd = prefs.getBoolean(SHARED_IS_SHOWING_AD, _isShowingAd);
	}

	/**
	 * Loads the asset named name plus the chosen size plus ".jpg". For "default" on a 480 x 800
	 * screen, the ratio 800 / 480 = 1.667 is 0.067 from 1.6 and 0.103 from 1.77, so
	 * "default800x1280.jpg" is loaded.
	 */
	public static Drawable getBackground(Context context, String name) {

		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;

		SupportSreenSize supportSreenSize = convertToSupportSize(width, height);

		Drawable drawable = ImageUtils.loadDrawableFromAssets(context, name
				+ supportSreenSize.size + ".jpg");

		// Scales the image to the exact screen size only when the screen is smaller than the asset
		// on both axes, e.g. 480 < 800 and 800 < 1280; otherwise the asset is returned unscaled.
		// The cast needs the loader to have returned a BitmapDrawable.
		if (drawable != null && width < supportSreenSize.width
				&& height < supportSreenSize.height) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

			Bitmap resizedBitmap = ImageUtils.getResizedBitmap(
					bitmapDrawable.getBitmap(), width, height);

			drawable = new BitmapDrawable(resizedBitmap);
		}

		return drawable;
	}

	/**
	 * Sends a local broadcast carrying the target class's toString() under "activity" before
	 * starting the intent, letting any receiver registered for that action learn which activity is
	 * opening; activityClass is used only for that message, and the intent alone decides what
	 * starts.
	 */
	public static void openActivity(Context context, Class<?> activityClass,
			Intent intent) {
		Bundle bundle = new Bundle();
		bundle.putString("activity", activityClass.toString());

		Intent closeAnotherCopyIntent = new Intent(
				"com.mirabex.KZENFM.CLOSE_ANOTHER_COPY_ACTIVITIES");
		closeAnotherCopyIntent.putExtras(bundle);
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				closeAnotherCopyIntent);
		context.startActivity(intent);
	}

	/**
	 * Same broadcast as openActivity, but starts for a result, so context must be an Activity or
	 * the cast throws ClassCastException.
	 */
	public static void openActivityForResult(Context context,
			Class<?> activityClass, Intent intent, int requestCode) {
		Bundle bundle = new Bundle();
		bundle.putString("activity", activityClass.toString());

		Intent closeAnotherCopyIntent = new Intent(
				"com.mirabex.KZENFM.CLOSE_ANOTHER_COPY_ACTIVITIES");
		closeAnotherCopyIntent.putExtras(bundle);
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				closeAnotherCopyIntent);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	/**
	 * Only a missing handler for the VIEW intent is caught; the error is then logged and a
	 * cancelable dialog with one OK button is shown, which needs a context able to host a dialog.
	 */
	public static void openBrowser(final Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException exception) {
			LogFactory.get().e(MirabexAppUtils.class,
					"can't open browser", exception);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(
					context.getString(R.string.cant_open_web_browser))
					.setCancelable(true);
			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}

	}

	/**
	 * 
	 * @param context
	 * @return version text for the splash page
	 */
	public static String getVersionForSplash(Context context) {
		return getTextAppVersion(context);
	}

	/**
	 * 
	 * @param context
	 * @return version text with prefix for the about page
	 */
	public static String getVersionForAbout(Context context) {
		return getFullTextAppVersion(context);
	}

	/**
	 * 
	 * @param context
	 * @return version for HTTP utils
	 */
	public static String getVersionForHttpUtils(Context context) {
		// Debug builds report the raw versionName, e.g. "3.2.15-d", while release builds report it
		// cut before the last dot, e.g. "3.2.15" gives "3.2".
		return isDebugVersion(context) ? getVersionAsIs(context)
				: getAppVersion(context);
	}

	/**
	 * 
	 * @param context
	 * @return version for the email body footer
	 */
	public static String getVersionForEmailBodyFooter(Context context) {
		// In debug builds the raw versionName is used, otherwise the formatted release text from
		// getTextAppVersion; the problem, feedback and message-box variants below follow the same
		// rule.
		return isDebugVersion(context) ? getVersionAsIs(context)
				: getTextAppVersion(context);
	}

	/**
	 * 
	 * @param context
	 * @return version for a problem report email
	 */
	public static String getVersionForEmailProblem(Context context) {
		return isDebugVersion(context) ? getVersionAsIs(context)
				: getTextAppVersion(context);
	}

	/**
	 * 
	 * @param context
	 * @return version for a question or feedback email
	 */
	public static String getVersionForEmailQuestionFeedback(Context context) {
		return isDebugVersion(context) ? getVersionAsIs(context)
				: getTextAppVersion(context);
	}

	/**
	 * 
	 * @param context
	 * @return version without the build number, for the version check
	 */
	public static String getVersionForCheckVersion(Context context) {
		// Returns the part before the last dot from getAppVersion, which checkAppVersion and
		// checkAppVersionSync compare against the server value.
		return getAppVersion(context);
	}

	/**
	 * 
	 * @param context
	 * @return version for the message box of the version check
	 */
	public static String getVersionForMessageBoxCheckVersion(Context context) {
		return isDebugVersion(context) ? getVersionAsIs(context)
				: getTextAppVersion(context);
	}

	/**
	 * A version name counts as a debug build only when it ends with the literal "-d".
	 */
	private static boolean isDebugVersion(Context context) {
		String version = getVersionAsIs(context);
		return version.endsWith("-d");
	}

	/**
	 * Returns the versionName unchanged; if the package lookup throws, the error is logged and ""
	 * is returned.
	 */
	private static String getVersionAsIs(Context context) {
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);

			version = packageInfo.versionName;
		} catch (Exception e) {
			LogFactory.get().e(MirabexAppUtils.class,
					"can't retrieve package version", e);
		}
		return version;
	}

	/**
	 * Gives the same text as getTextAppVersion with the version prefix string put in front.
	 */
	private static String getFullTextAppVersion(Context context) {
		String version = "";

		if (isDebugVersion(context)) {
			version = context.getString(R.string.version_prefix)
					+ context.getString(R.string.debug_version_template,
							getAppVersion(context),
							getAppBuildNumber(context));
		} else {
			version = context.getString(R.string.version_prefix)
					+ context.getString(R.string.release_version_template,
							getAppVersion(context),
							getAppBuildNumber(context));
		}
		return version;
	}

	/**
	 * Picks the debug or release format string by the "-d" suffix and fills it with getAppVersion
	 * and getAppBuildNumber, e.g. "3.2.15" supplies "3.2" and "15".
	 */
	private static String getTextAppVersion(Context context) {
		String version = "";

		if (isDebugVersion(context)) {
			version = context.getString(R.string.debug_version_template,
					getAppVersion(context), getAppBuildNumber(context));
		} else {
			version = context.getString(R.string.release_version_template,
					getAppVersion(context), getAppBuildNumber(context));
		}

		return version;
	}

	/**
	 * Removes a trailing "-d", splits versionName at its last dot and returns the part before it,
	 * e.g. "3.2.15-d" gives "3.2".
	 */
	private static String getAppVersion(Context context) {
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);

			String fullVersion = packageInfo.versionName;

			// The result starts as the full, unstripped name, so a name with no dot at all, e.g.
			// "5-d", is returned as is.
			version = fullVersion;
			if (fullVersion.endsWith("-d")) {
				fullVersion = fullVersion.substring(0, fullVersion.length() - 2);
			}

			int item = -1;
			int nextItem = -1;
			// The loop calls indexOf from one past each hit until none is left, leaving item at
			// the last dot, the same as lastIndexOf('.'); it stays -1 when there is no dot.
			do {
				nextItem = fullVersion.indexOf('.', item + 1);
				if (nextItem > -1) {
					item = nextItem;
				}
			} while (nextItem > -1);

			if (item > -1) {
				version = fullVersion.substring(0, item);
			}

		} catch (Exception e) {
			// Any failure, including a null versionName reaching endsWith, is logged and yields
			// "".
			LogFactory.get().e(MirabexAppUtils.class,
					"can't retrieve package version", e);
			version = "";
		}

		return version;
	}

	@SuppressWarnings("unused")
	private static String getPlainVersion(Context context) {
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);

			version = packageInfo.versionName;

			if (version.endsWith("-d")) {
				version = version.substring(0, version.length() - 2);
			}

		} catch (Exception e) {
			LogFactory.get().e(MirabexAppUtils.class,
					"can't retrieve package version", e);
			version = "";
		}

		return version;
	}

	/**
	 * Returns the text after the last dot once a trailing "-d" is removed, e.g. "3.2.15-d" gives
	 * "15"; a name with no dot, or a lookup failure, gives "".
	 */
	public static String getAppBuildNumber(Context context) {
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);

			String fullVersion = packageInfo.versionName;

			if (fullVersion.endsWith("-d")) {
				fullVersion = fullVersion.substring(0, fullVersion.length() - 2);
			}

			int item = -1;
			int nextItem = -1;
			do {
				nextItem = fullVersion.indexOf('.', item + 1);
				if (nextItem > -1) {
					item = nextItem;
				}
			} while (nextItem > -1);

			if (item >= 0) {
				version = fullVersion.substring(item + 1);
			}
		} catch (Exception e) {
			LogFactory.get().e(MirabexAppUtils.class,
					"can't retrieve package version", e);
		}
		return version;
	}

	/**
	 * Parses pairs separated by "||", each split at "=>". For example, "a=>1||b=>2||c" gives {a=1,
	 * b=2}, because "c" has no "=>" and is dropped. Text after a second "=>" is ignored, a
	 * repeated name keeps its last value, and null or empty input gives an empty map. Values are
	 * stored as Strings.
	 */
	public static HashMap<String, Object> createMapFromAdParameters(
			String inputString) {
		HashMap<String, Object> result = new HashMap<String, Object>();

		if (StringUtils.isNotEmpty(inputString)) {
			// Both pipes are escaped because split takes a regular expression, where an unescaped
			// "|" means alternation.
			String regExpr = "\\|\\|";

			String[] paramStrings = inputString.split(regExpr);

			for (int j = 0; j < paramStrings.length; j++) {
				String[] valueStr = paramStrings[j].split("=>");

				if (valueStr.length > 1) {
					String name = valueStr[0];
					String value = valueStr[1];

					result.put(name, value);
				}
			}
		}

		return result;
	}

	/**
	 * Reads the flag stored under RUNNING_INSTANCE, false if it was never written.
	 */
	public static boolean getRunningInstance(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean(RUNNING_INSTANCE, false);
	}

	public static void setRunningInstance(Context context, boolean value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(RUNNING_INSTANCE, value);
		editor.commit();
	}

	/**
	 * Uses the long side over the short side so orientation does not matter: 800 x 480 and 480 x
	 * 800 both give 1.667. It returns the map key with the smallest absolute difference, and ties
	 * go to whichever key the HashMap iterates first.
	 */
	public static SupportSreenSize convertToSupportSize(double deviceWidth,
			double deviceHeight) {

		double ratio = 0;

		if (deviceWidth > deviceHeight) {
			ratio = deviceWidth / deviceHeight;
		} else {
			ratio = deviceHeight / deviceWidth;
		}

		SupportSreenSize resultSreenSize = null;

		// The start value only has to exceed any real difference; if the ratio is NaN, as when
		// both sides are 0, no comparison succeeds and null is returned after logging.
		double minRatio = Integer.MAX_VALUE;

		for (SupportSreenSize supportScreenSize : suportScreenSizes.keySet()) {

			double difRatio = Math.abs(suportScreenSizes.get(supportScreenSize)
					- ratio);

			if (difRatio < minRatio) {
				minRatio = difRatio;
				resultSreenSize = supportScreenSize;
			}
		}

		if (resultSreenSize == null) {
			LogFactory.get().e(MirabexAppUtils.class,
					"Unknown resolution = " + deviceWidth + "x" + deviceHeight
							+ "!");
		}

		return resultSreenSize;
	}

	final public static int getRadioInBackground() {
		return _radioInBackground;
	}

	/**
	 * Called with true when the app leaves the screen and false when it returns. Going to the
	 * background only schedules a check after BG_TIMEOUT, and a return before then cancels it, so
	 * short interruptions never change the background state. The method and the timer task both
	 * lock the class, so a task already deciding finishes before this method can enter.
	 */
	final public static synchronized void setRadioInBackground(
			final BaseActivity activity, boolean isRadioInBackground) {

		if (isRadioInBackground) {
			// A second call with true while the flag is already set schedules nothing, so the 10 s
			// are counted from the first call.
			if (!_internalIsRadioInBackground) {
				// Any earlier timer is cancelled before a new one is created, which keeps at most
				// one check pending.
				destroyRadioInBackgroundTimer();
				radioInBackgroundTimer = new Timer("RadioInBackgroundTimer");
				radioInBackgroundTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						// The task runs on the Timer's own thread, so it re-reads the flag under
						// the class lock and sends every activity call through the activity's
						// handler.
						synchronized (MirabexAppUtils.class) {
						// Still in the background after 10 s: the stay is recorded as 1 and
						// persisted, an analytics event is sent, and location updates are stopped
						// before onGoBackground runs on the handler.
						if (_internalIsRadioInBackground) {
							setRadioInBackground(1, activity);
							LogFactory.get().i(MirabexAppUtils.class,
									"Radio In background #1");

							GoogleAnalytics.sendEvent(activity,
									"appInBackground_android");

							activity.getHandlerWrapper().post(new Runnable() {

								@Override
								public void run() {
									activity.getLocationProvider()
											.stopUpdate();
									activity.onGoBackground();
								}
							});
						} else {

							// This branch runs only if the flag was cleared without the timer
							// being cancelled; it repeats the return work of the false branch
							// below.
							if (_radioInBackground == 1) {
								LogFactory.get().i(MirabexAppUtils.class,
										"Radio In foreground #1 was in background");

								GoogleAnalytics
										.sendEvent(
												activity,
												"appInForeground_android");

								// The profile refresh is delayed 2000 ms while onGoForaground is
								// posted with no delay, so the activity's own foreground handling
								// is queued ahead of the refresh.
								activity.getHandlerWrapper().postDelayed(
										new Runnable() {

									@Override
									public void run() {
										String url = activity
												.getMirabexHttpUtils()
												.getLastStationProfileUrl();

										activity.getMirabexHttpUtils()
												.getStationProfileNoInitMaster(
														url,
														activity.getHandlerWrapper(),
														new DataCallback<StationProfile>() {

															@Override
															public void onTimeout(
																	SocketTimeoutException e) {
																LogFactory
																		.get()
																		.e(MirabexAppUtils.class,
																				"fail to get getStationProfileNoInitMaster",
																				e);
															}

															@Override
															public void onReady(
																	StationProfile data) {
																// A null profile skips both analytics calls; a null
																// call sign skips only the app-start call, and the
																// session is still reset.
																if (null != data) { 
																	if (null != data.getCallSign()) { 
																		activity.getOmnitureHelper()
																				.onAppStart(activity, data.getCallSign()); 
																	}
	
																	activity.getAnalyticsHelper()
																			.resetSession(activity);
																}
															}

															@Override
															public void onError(
																	Exception e) {
																LogFactory
																		.get()
																		.e(MirabexAppUtils.class,
																				"fail to get getStationProfileNoInitMaster",
																				e);
															}
														});
									}
								}, 2000);

								activity.getHandlerWrapper().post(
										new Runnable() {

									@Override
									public void run() {
										activity.onGoForaground();
									}
								});
							}

							// The state is reset to 0 in every case, after the check above has
							// read the old value.
							setRadioInBackground(0, activity);
							LogFactory.get().i(MirabexAppUtils.class,
									"Radio In foreground #1");
						}
						}
					}
				}, BG_TIMEOUT);
			}

			// The flag is written inside this synchronized method, and the task cannot take the
			// class lock until the method returns, so the task sees this write.
			setInternalIsRadioInBackground(true, activity);
		} else {

			// Cancelling first means a pending check can no longer run; a task that was already
			// running held the lock, so it has finished and its result is in _radioInBackground
			// below.
			destroyRadioInBackgroundTimer();

			setInternalIsRadioInBackground(false, activity);

			// Only a confirmed background stay (1) triggers the foreground event, the delayed
			// station-profile refresh and onGoForaground; a short trip leaves it at 0 and skips
			// all three.
			if (_radioInBackground == 1) {
				LogFactory.get().i(MirabexAppUtils.class,
						"Radio In foreground #2 was in background");

				GoogleAnalytics
						.sendEvent(
								activity,
								"appInForeground_android");

				// Re-requests the last station profile URL from the activity's HTTP helper and, on
				// success, restarts the analytics session as the timer branch does; timeouts and
				// errors are only logged.
				activity.getHandlerWrapper().postDelayed(new Runnable() {

					@Override
					public void run() {
						String url = activity.getMirabexHttpUtils()
								.getLastStationProfileUrl();

						activity.getMirabexHttpUtils()
								.getStationProfileNoInitMaster(
										url,
										activity.getHandlerWrapper(),
										new DataCallback<StationProfile>() {

											@Override
											public void onTimeout(
													SocketTimeoutException e) {
												LogFactory
														.get()
														.e(MirabexAppUtils.class,
																"fail to get getStationProfileNoInitMaster",
																e);
											}

											@Override
											public void onReady(
													StationProfile data) {
												if (null != data) { 
													if (null != data.getCallSign()) { 
														activity.getOmnitureHelper()
																.onAppStart(
																		activity,
																		data.getCallSign()); 
													}

													activity.getAnalyticsHelper()
															.resetSession(
																	activity);
												}
											}

											@Override
											public void onError(Exception e) {
												LogFactory
														.get()
														.e(MirabexAppUtils.class,
																"fail to get getStationProfileNoInitMaster",
																e);
											}
										});
					}
				}, 2000);

				activity.getHandlerWrapper().post(new Runnable() {

					@Override
					public void run() {
						activity.onGoForaground();
					}
				});
			}

			// Reset after the check so the next background stay starts from 0.
			setRadioInBackground(0, activity);

			LogFactory.get().i(MirabexAppUtils.class,
					"Radio In foreground #2");
		}
	}

	/**
	 * Cancels the pending check, if any, and drops the reference; it does nothing when no timer
	 * exists, and Timer.cancel does not interrupt a task that is already running.
	 */
	final public static void destroyRadioInBackgroundTimer() {

		if (radioInBackgroundTimer != null) {
			radioInBackgroundTimer.cancel();
			radioInBackgroundTimer = null;
		}
	}

	/**
	 * Compares the profile's version with the local one and, when the server's is newer, builds a
	 * dialog; otherwise continueRunnable runs at once on the calling thread. The dialog is created
	 * and shown through handlerWrapper, so this method may be called off the main thread.
	 */
	public static void checkAppVersion(final Context context,
			final StationProfile stationProfile, final Runnable continueRunnable,
			final Runnable openStoreRunnable, final HandlerWrapper handlerWrapper) {

		String localVersion = getVersionForCheckVersion(context);

		LogFactory.get().i(MirabexAppUtils.class, localVersion);

		// stationProfile must not be null; a null version in it is treated as up to date.
		String serviceVersion = stationProfile.getAppVersion();
		if (null != serviceVersion) {
			int res = MirabexAppUtils
					.compareVersions(serviceVersion, localVersion);
			if (res > 0) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				builder.setTitle(R.string.app_name);

				// An empty control value counts as "0", and a non-integer one is logged and also
				// counts as 0. A value of 0 offers an optional update with Yes and No; any other
				// integer forces an update with only Ok.
				String serviceVersionCtrl = stationProfile.getAppVersionCtrl();
				if (TextUtils.isEmpty(serviceVersionCtrl)) {
					serviceVersionCtrl = "0";
				}
				int intCtrlVersion = 0;
				boolean ctrlVersionCorrect = false;
				try {
					intCtrlVersion = Integer.valueOf(serviceVersionCtrl);
				} catch (Exception e) {
					intCtrlVersion = 0;
					LogFactory.get().e(
							MirabexAppUtils.class,
							"serviceVersionCtrl is not Integer ="
									+ serviceVersionCtrl + ", use value = 0");
				}
				if (intCtrlVersion == 0) {
					ctrlVersionCorrect = true;
				}

				if (ctrlVersionCorrect) {
					builder.setMessage(stationProfile.getAppVersionText())
							.setCancelable(false);
					// Yes opens the profile's update URL with a VIEW intent and then runs
					// openStoreRunnable; if starting the intent throws, a message box is posted
					// instead and openStoreRunnable is handed to it.
					builder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									String updateUrl = stationProfile
											.getAppVersionUrl();

									Uri marketUri = Uri.parse(updateUrl);
									Intent marketIntent = new Intent(
											Intent.ACTION_VIEW, marketUri);

									try {
										context.startActivity(marketIntent);
										openStoreRunnable.run();
									} catch (Exception ex) {
										LogFactory.get().e(
												MirabexAppUtils.class,
												"Fail to open store", ex);
										handlerWrapper.post(new Runnable() {

											@Override
											public void run() {
												DialogUtils
														.showMessageBox(
																context,
																context.getString(R.string.fail_to_open_app_store),
																openStoreRunnable);
											}
										});
									}

								}
							});
					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									// Declining dismisses the dialog and runs continueRunnable on
									// a new thread, not on the UI thread that delivered the click.
									new Thread(continueRunnable).start();
								}
							});
				} else {
					StringBuilder sb = new StringBuilder(
							stationProfile.getAppVersionText());
					// Fills the first double space in the server text with the local version. For
					// "Version  is old", the first of the two spaces at index 7 is replaced,
					// giving "Version" + version + " is old". A double space at index 0, or none
					// at all, leaves the text unchanged.
					int index = sb.indexOf("  ");
					if (index > 0) {
						sb.replace(index, index + 1,
								MirabexAppUtils
										.getVersionForMessageBoxCheckVersion(context));
					}

					builder.setMessage(sb.toString()).setCancelable(false);
					// This dialog has no negative button and is not cancelable, so
					// continueRunnable is never run from it.
					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									String updateUrl = stationProfile
											.getAppVersionUrl();

									Uri marketUri = Uri.parse(updateUrl);
									Intent marketIntent = new Intent(
											Intent.ACTION_VIEW, marketUri);

									try {
										context.startActivity(marketIntent);
										openStoreRunnable.run();
									} catch (Exception ex) {
										LogFactory.get().e(
												MirabexAppUtils.class,
												"Fail to open store", ex);
										handlerWrapper.post(new Runnable() {

											@Override
											public void run() {
												DialogUtils
														.showMessageBox(
																context,
																context.getString(R.string.fail_to_open_app_store),
																openStoreRunnable);
											}
										});
									}

								}
							});
				}

				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			} else {
				continueRunnable.run();
			}

		} else {
			continueRunnable.run();
		}
	}

	/**
	 * Applies the same rules as checkAppVersion without any UI and returns one of the
	 * CHECK_VERSION_RESULT codes.
	 */
	public static int checkAppVersionSync(final Context context,
			final StationProfile stationProfile) {

		int result = CHECK_VERSION_RESULT_NEW;

		String localVersion = getVersionForCheckVersion(context);

		LogFactory.get().i(MirabexAppUtils.class, localVersion);

		String serviceVersion = stationProfile.getAppVersion();

		if (null != serviceVersion) {
			int res = MirabexAppUtils
					.compareVersions(serviceVersion, localVersion);
			if (res > 0) {

				String serviceVersionCtrl = stationProfile.getAppVersionCtrl();
				if (TextUtils.isEmpty(serviceVersionCtrl)) {
					serviceVersionCtrl = "0";
				}
				int intCtrlVersion = 0;
				boolean ctrlVersionCorrect = false;
				try {
					intCtrlVersion = Integer.valueOf(serviceVersionCtrl);
				} catch (Exception e) {
					intCtrlVersion = 0;
					LogFactory.get().e(
							MirabexAppUtils.class,
							"serviceVersionCtrl is not Integer ="
									+ serviceVersionCtrl + ", use value = 0");
				}
				if (intCtrlVersion == 0) {
					ctrlVersionCorrect = true;
				}

				if (ctrlVersionCorrect) {
					result = MirabexAppUtils.CHECK_VERSION_RESULT_NEED_UPDATE;
				} else {
					result = MirabexAppUtils.CHECK_VERSION_RESULT_CAN_NOT_CONTINUE;
				}
			} else {
				result = MirabexAppUtils.CHECK_VERSION_RESULT_NEW;
			}

		} else {
			result = MirabexAppUtils.CHECK_VERSION_RESULT_NEW;
		}

		return result;
	}

	/**
	 * Compares two app version strings
	 * 
	 * @param v1
	 * @param v2
	 * @return 0 if the versions are equal, a positive value if v1 is newer
	 *         than v2 or a negative value if v2 is newer than v1
	 */
	public static int compareVersions(String v1, String v2) {

		// Both strings are normalised first. Dashes become dots, so "3.2-d" becomes "3.2.d", and
		// the ".d" checks below then strip it, leaving "3.2".
		v1 = prepareVersionString(v1);
		v2 = prepareVersionString(v2);

		if (v1.endsWith(".d")) {
			v1 = v1.substring(0, v1.length() - 2);
		}

		if (v2.endsWith(".d")) {
			v2 = v2.substring(0, v2.length() - 2);
		}

		// Items are compared as numbers: "3.10" against "3.2" gives 10 - 2 = 8, so 3.10 is newer.
		// An item that is empty or not a number counts as 0 and is logged.
		String[] version1 = v1.split("\\."); //$NON-NLS-1$
		String[] version2 = v2.split("\\."); //$NON-NLS-1$

		int[] intVersion1 = new int[version1.length];
		int[] intVersion2 = new int[version2.length];

		// parse version1 items
		for (int i = 0; i < version1.length; i++) {
			if (!TextUtils.isEmpty(version1[i])) {
				try {
					intVersion1[i] = Integer.parseInt(version1[i]);
				} catch (Exception e) {
					LogFactory.get().e(MirabexAppUtils.class,
							"can't parse version item", e);
					intVersion1[i] = 0;
				}
			} else {
				LogFactory.get().e(MirabexAppUtils.class,
						"can't parse version item: is empty or null");
				intVersion1[i] = 0;
			}
		}

		// parse version2 items
		for (int j = 0; j < version2.length; j++) {
			if (!TextUtils.isEmpty(version2[j])) {
				try {
					intVersion2[j] = Integer.parseInt(version2[j]);
				} catch (Exception e) {
					LogFactory.get().e(MirabexAppUtils.class,
							"can't parse version item", e);
					intVersion2[j] = 0;
				}
			} else {
				LogFactory.get().e(MirabexAppUtils.class,
						"can't parse version item: is empty or null");
				intVersion2[j] = 0;
			}
		}

		// compare version items
		for (int i = 0; i < Math.min(version1.length, version2.length); i++) {
			if (intVersion1[i] != intVersion2[i]) {
				return intVersion1[i] - intVersion2[i];
			}
		}

		// all equal ,so compare length
		return version1.length - version2.length;
	}

	/**
	 * Turns the words "beta" and "build" and every space and dash into dot separators, then
	 * collapses runs of dots. A null version throws NullPointerException here, so callers must
	 * pass non-null strings.
	 */
	private static String prepareVersionString(String version) {
		version = version.replace("beta", ".-2.");
		version = version.replace("build", ".-1.");
		version = version.replace(" ", ".");

		// turn dashes into separators, e.g. 5.2.2-beta-2
		version = version.replace("-", ".");

		// Each pass replaces non-overlapping ".." pairs, so a run of dots roughly halves per pass;
		// 999 passes are far more than any real run needs, leaving single dots.
		for (int i = 1; i < 1000; i++) {
			version = version.replace("..", ".");
		}

		return version;
	}

	/**
	 * null gives null; otherwise the UTF-8 form encoding is returned, e.g. "a b&c" gives
	 * "a+b%26c". If the encoding is refused, the error is logged and "" is returned.
	 */
	public static String encodeParameter(String param) {
		String encodedParam = "";

		if (param == null) {
			encodedParam = null;
		} else {
			try {
				encodedParam = URLEncoder.encode(param, "utf-8");
			} catch (UnsupportedEncodingException e) {
				LogFactory.get().e(MirabexAppUtils.class,
						"Can't encode " + param, e);
			}
		}

		return encodedParam;
	}

	/**
	 * Asks the loader for the image, passing true as its fourth argument, and decodes the raw
	 * bytes only when it reports having them; otherwise, or when decoding fails, null is returned.
	 */
	public static Bitmap loadPurgeableBitmap(String url, String name,
			String imagePath, ImageLoader imageLoader) {
		Bitmap result = null;

		ImageLoader.ImageLoaderResult res = imageLoader.loadImage(url, name,
				imagePath, true);

		if (res.hasRawImage()) {
			// inPurgeable lets the platform drop the pixels under memory pressure and decode them
			// again on use, and inInputShareable false makes it keep its own copy of the bytes.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = false;
			options.inPurgeable = true;
			result = BitmapFactory.decodeByteArray(res.getRawImage(), 0,
					res.getRawImage().length, options);
		}

		return result;
	}

	/**
	 * Same decoding from a byte array; null or empty input returns null without calling the
	 * decoder.
	 */
	public static Bitmap loadPurgeableBitmap(byte[] imageData) {
		Bitmap result = null;

		if (imageData != null && imageData.length > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = false;
			options.inPurgeable = true;
			result = BitmapFactory.decodeByteArray(imageData, 0,
					imageData.length, options);
		}

		return result;
	}

	/**
	 * Same as the purgeable byte-array variant but with purging off, so the pixels stay in memory
	 * for the bitmap's lifetime.
	 */
	public static Bitmap loadNonPurgeableBitmap(byte[] imageData) {
		Bitmap result = null;

		if (imageData != null && imageData.length > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = false;
			options.inPurgeable = false;
			result = BitmapFactory.decodeByteArray(imageData, 0,
					imageData.length, options);
		}

		return result;
	}

	/**
	 * Clears the confirmed-background state and the ad flag and persists both; the internal flag
	 * and any pending timer are left as they are.
	 */
	final public static void resetRadioInBackground(Context context) {
		setRadioInBackground(0, context);
		setIsShowingAd(false, context);
	}

	final public static boolean isShowingAd() {
		return _isShowingAd;
	}

	final public static void setShowingAd(boolean isShowingAd, Context context) {
		setIsShowingAd(isShowingAd, context);
	}

	/**
	 * Returns the network operator name from the telephony service, or "" when it is null.
	 */
	public static String getCarValue(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String value = manager.getNetworkOperatorName();
		if (value == null) {
			value = "";
		}

		return value;
	}

	/**
	 * Finds the first "paramName=" and returns the text up to the next "&" or the end. For
	 * example, "x?id=5&n=a" with "id" gives "5" and with "n" gives "a". A missing name or empty
	 * input gives "", and the value is not URL-decoded.
	 */
	public static String getUrlParam(String url, String paramName) {
		String result = "";

		if (StringUtils.isNotEmpty(url)
				&& StringUtils.isNotEmpty(paramName)) {
			String toFind = paramName + "=";

			int startIndex = url.indexOf(toFind);
			if (startIndex > -1) {
				int endIndex = url.indexOf("&", startIndex);
				if (endIndex == -1) {
					result = url.substring(startIndex + paramName.length() + 1);
				} else {
					result = url.substring(startIndex + paramName.length() + 1,
							endIndex);
				}
			}

		}

		return result;
	}

	/**
	 * Builds a tab-separated diagnostic text in sections: system, package, device, memory,
	 * storage, root state, build fields, modules and config. Any Throwable stops the build, but
	 * the text gathered so far is kept with a prefix and the error string appended, so the method
	 * does not throw.
	 */
	public static String collectSystemInformation(Context context,
			ApplicationModuleFactory factory, Config config) {
		StringBuilder output = new StringBuilder();
		try {
			output.append("System: " + "NOW="
					+ new SimpleDateFormat("dd-MM-yyyy hh:mm:ss SSSZ")
							.format(Calendar.getInstance().getTime()) + ";\t");
			output.append("ID=" + Build.ID + ";\t");
			output.append("SDK=" + Build.VERSION.RELEASE + ";\t");
			output.append("Api level=" + Build.VERSION.SDK_INT + ";\t");
			output.append("SDK INCREMENTAL=" + Build.VERSION.INCREMENTAL
					+ ";\t");
			output.append("\njava package: ");

			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			String version = packageInfo.versionName;

			output.append("App Version=" + version + ";\t");
			output.append("App name=" + packageInfo.applicationInfo.name
					+ ";\t");
			output.append("App package="
					+ packageInfo.applicationInfo.packageName + ";\t");
			output.append("Used for Actions Package = `com.mirabex.KZENFM`\t");
			output.append("Java package = `"
					+ context.getClass().getPackage().getName() + "`\t");

			output.append("\nDevice: ");
			output.append("Model=" + Build.MODEL + ";\t");
			output.append("Device=" + Build.DEVICE + ";\t");
			output.append("Product=" + Build.PRODUCT + ";\t");
			output.append("User=" + Build.USER + ";\t");

			// SUPPORTED_ABIS exists only from API 21, so older devices report the two single ABI
			// fields instead.
			if (Build.VERSION.SDK_INT >= 21) {
				output.append("Abis : " + Arrays.toString(Build.SUPPORTED_ABIS) + ";\t");
			} else {
				output.append("CPU: " + Build.CPU_ABI + ";\t");
				output.append("CPU-2: " + Build.CPU_ABI2 + ";\t");
			}

			int screenDensityDpi = context.getResources().getDisplayMetrics().densityDpi;
			// SCREENLAYOUT_SIZE_MASK keeps only the size bits of screenLayout, which is the value
			// getDeviceScreenSizeName expects.
			int screenSizeLayout = context.getResources()
					.getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;

			output.append(getDeviceDensityName(screenDensityDpi) + "("
					+ screenDensityDpi + ")-"
					+ getDeviceScreenSizeName(screenSizeLayout) + "("
					+ screenSizeLayout + ");\t");

			output.append("\nMemory: ");
			// Total and max memory are printed in megabytes but free memory in kilobytes, e.g.
			// 8388608 free bytes prints as 8192kb.
			output.append("Total Memory="
					+ (Runtime.getRuntime().totalMemory() / (1024 * 1024))
					+ "mb;\t");
			output.append("Free Memory="
					+ (Runtime.getRuntime().freeMemory() / (1024)) + "kb;\t");
			output.append("Max Memory="
					+ (Runtime.getRuntime().maxMemory() / (1024 * 1024))
					+ "mb;\t");
			output.append("Context Package = `" + context.getPackageName()
					+ "`\t");

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				output.append("SD card installed;" + "\t");

				StatFs stat = new StatFs(Environment
						.getExternalStorageDirectory().getPath());

				// Both factors are widened to long before multiplying so large cards do not
				// overflow int: 2000000 blocks of 4096 bytes is 8192000000 bytes, above the int
				// maximum.
				long sdAvailSize = (long) stat.getAvailableBlocks()
						* (long) stat.getBlockSize();
				output.append("Avalable on SD Card=" + sdAvailSize
						/ (1024 * 1024) + "mb;\t");
			} else {
				output.append("SD card not installed;" + "\t");
			}

			// The checks run in order and stop at the first hit: build tags containing
			// "test-keys", then a file at a fixed system path, then trying to start "su". A start
			// that throws no IOException counts as rooted, and that process is destroyed at once.
			// The note in parentheses records which check hit.
			boolean isRooted = false;
			String whichCheck = "";

			String buildTags = Build.TAGS;
			if (buildTags != null && buildTags.contains("test-keys")) {
				whichCheck = "(by build)";
				isRooted = true;
			} else {
				try {
					File file = new File("/system/app/Superuser.apk");
					if (file.exists()) {
						whichCheck = "(by apk)";
						isRooted = true;
					}
				} catch (Throwable e) {
				}
				if (!isRooted) {
					try {
						Runtime.getRuntime().exec("su").destroy();
						isRooted = true;
						whichCheck = "(by su)";
					} catch (IOException e) {
					}
				}
			}

			if (isRooted) {
				output.append("Device is under ROOT " + whichCheck + ";\t");
			} else {
				output.append("Device is not under ROOT" + ";\t");
			}

			output.append("BOARD=" + Build.BOARD + ";\t");
			output.append("BRAND=" + Build.BRAND + ";\t");
			output.append("HARDWARE=" + Build.HARDWARE + ";\t");
			output.append("TYPE=" + Build.TYPE + ";\t");
			output.append("FINGERPRINT=" + Build.FINGERPRINT + ";\t");
			output.append("BOOTLOADER=" + Build.BOOTLOADER + ";\t");
			output.append("DISPLAY=" + Build.DISPLAY + ";\t");
			output.append("HOST=" + Build.HOST + ";\t");
			output.append("TAGS=" + Build.TAGS + ";\t");

			output.append("\nApplication: ");
			output.append("Supported modules=["
					+ factory.listModuleNames() + "];" + "\t");

			// Missing or empty config values are printed as "<no>", "0" or "false"; a null config
			// skips the section.
			if (config != null) {
				StringBuilder sb = output.append("\nConfig: stationId=");
				String val = config.getProperty("stationId");
				append(sb, val, "<no>");
				sb.append(", group=");
				val = config.getProperty("stationGroupId");
				append(sb, val, "<no>");
				sb.append(", multistation=");
				val = config.getProperty("multistation");
				append(sb, val, "0");
				sb.append(", supportTesting=");
				val = config.getProperty("multistation");
				append(sb, val, "false");
			}

		} catch (Throwable ex) {
			output.insert(0, "can`t get full device info, part of info=");
			output.append(" error=" + ex.toString());
		}
		return output.toString();
	}

	/**
	 * Appends value, or alternate when value is null or empty.
	 */
	private static void append(StringBuilder sb, String value, String alternate) {
		if (!TextUtils.isEmpty(value))
			sb.append(value);
		else
			sb.append(alternate);
	}

	/**
	 * Only low, medium, high and extra-high densities have names; any other dpi, e.g. 480, gives
	 * "unknown".
	 */
	public static String getDeviceDensityName(int densityDpi) {
		String name = "unknown";
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			name = "hdpi";
			break;

		case DisplayMetrics.DENSITY_LOW:
			name = "ldpi";
			break;

		case DisplayMetrics.DENSITY_MEDIUM:
			name = "mdpi";
			break;

		case DisplayMetrics.DENSITY_XHIGH:
			name = "xhdpi (probably)";
			break;
		}
		return name;
	}

	/**
	 * Expects screenLayout already masked with SCREENLAYOUT_SIZE_MASK; values outside the five
	 * named constants give "unknown".
	 */
	public static String getDeviceScreenSizeName(int size) {
		String name = "unknown";
		switch (size) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			name = "large";
			break;

		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			name = "normal";
			break;

		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			name = "small";
			break;

		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			name = "undefined";
			break;

		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			name = "xlarge (probably)";
			break;
		}
		return name;
	}

	/**
	 * Holds a width, a height and the "WIDTHxHEIGHT" text used in asset names, e.g. 720 and 1280
	 * give "720x1280". equals and hashCode are not overridden, so a map lookup finds a key only
	 * through the same instance; the map here is only iterated.
	 */
	public static class SupportSreenSize {

		public int width;
		public int height;
		public String size;

		public SupportSreenSize(int width, int height) {
			this.width = width;
			this.height = height;
			this.size = width + "x" + height;
		}
	}

}
