/*
 * Drives interstitial ads through the AdMarvel SDK, from initialization through request, display
 * and close. createInterstitial puts a holder in a request queue and posts the SDK request through
 * the current activity; the listener's receive and fail callbacks take holders from the front of
 * that queue, so results are matched to requests purely by arrival order. Displayed holders move
 * to a close queue, and reportClosed takes the oldest one when the ad closes, on resume, or when a
 * 45-second fallback timer fires. A separate poll timer ticks every 2 seconds, counts pollDelay
 * down and asks the current activity for an interstitial when it runs out. Queues and timer state
 * are guarded by locking on the controller, and initialize must run first because it creates the
 * logger and listener.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.Pair;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

@Singleton
public class InterstitialController implements ObjectManager.ManagedObject {

    @Inject
    private InterstitialPreferences interstitialPreferences;

    @Inject
    private Config config ;

    @Inject
    private StateController stateController ;

    @Inject
    private TestingHelper testingHelper ;

    @Inject
    private DataManager dataManager ;

    @Inject
	private MirabexHttpUtils mirabexHttpUtils ;

    /**
     * Created in initialize, so every method that logs relies on initialize having run first.
     */
    private AdLoggerHelper logger ;


	public static final int TESTING_AD_LIB_AD_MARVEL = 0 ;
	public static final int TESTING_AD_LIB_MILLENIAL = 1 ;

	/**
	 * In this state the next tick re-reads the poll interval from preferences and either resumes
	 * counting down or stops the timer.
	 */
	private static final int POLL_NOT_STARTED = 0;
	/**
	 * In this state each tick subtracts two seconds from pollDelay and requests an ad once it
	 * reaches 500 ms or less.
	 */
	private static final int POLL_WAIT_AND_REQUEST = 1;

	@Inject
	private LocationProvider locationProvider;

    private Context appContext ;

	/**
	 * The running task compares itself against this reference to notice that it has been replaced.
	 */
	private Timer pollTimer  ;
	/**
	 * One-shot timer set by startAdditionalInterstitialTimer and cancelled as soon as the ad
	 * activity reports its launch.
	 */
	private Timer autoCloseTimer = null;

	/**
	 * Remaining time in milliseconds until the poll timer requests an ad.
	 */
	private long pollDelay;
	private int pollState;

	/**
	 * One-shot flag consumed by the next countdown expiry, which then skips its request.
	 */
	private boolean skipNextInterstitialCall ;


	/**
	 * Holders whose SDK request was sent but whose result has not arrived yet, oldest first.
	 */
	private ArrayList<InterstitialControllerAdHolder> intersititalRequestQueue = new ArrayList<InterstitialControllerAdHolder>();
	/**
	 * Holders whose ad was displayed and whose close has not yet been reported, oldest first.
	 */
	private ArrayList<InterstitialControllerAdHolder> intersititalCloseQueue = new ArrayList<InterstitialControllerAdHolder>();

	private InterstitialListener listener;
	private boolean initialized;
	/**
	 * Host that runs posted runnables; while it is null, createInterstitial drops requests and
	 * polling requests do nothing.
	 */
	private WithInterstitialRequest activity;
	/**
	 * Delay in milliseconds for the fallback close timer, which is 45 seconds.
	 */
	private static final int ADDITONAL_TIMER_DELAY = 45000;

	public InterstitialController() {
		pollTimer = null;
	}
	public InterstitialPreferences prefs() {
		return  interstitialPreferences ;
	}


	@Override
	public  void initialize(Context context, int screenInitPoint) {
		// Only screen points 2 and 3 do anything; any other value returns without setting up. The
		// first qualifying call does the setup, and later calls only report to the testing helper.
		boolean shouldBeInitialized = false ;
		shouldBeInitialized = screenInitPoint == 2 ||
				screenInitPoint == 3 ;

		if(shouldBeInitialized) {
			if(!initialized) {
				initialized = true;
				// Keeps the application context, which outlives any single activity, because this
				// controller is a singleton.
				appContext = context.getApplicationContext() ;
				logger = new AdLoggerHelper(InterstitialController.class);
                // Fills the injected fields against the application context before config and
                // testingHelper are used below.
                RoboGuice.injectMembers(appContext, this);

				intersititalRequestQueue.clear();
				intersititalCloseQueue.clear();

                listener = new InterstitialListener(appContext);


				testingHelper.test(302, screenInitPoint, false) ;

				logger.i("Initialize AdMarvel");

				String strUseAdColony = config.getProperty("adColonyEnabled");
				boolean useAdColony = false;
				// The flag is compared case-insensitively, so "TRUE" or "true" enables it, and any
				// other value or a missing value leaves it off.
				if (!TextUtils.isEmpty(strUseAdColony)) {
					useAdColony = Boolean.TRUE.toString().equalsIgnoreCase(strUseAdColony);
				}

				Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
				if (useAdColony) {

					String ver = config.getProperty("adColonyAppVersion");
					String appId = config.getProperty("adColonyAppId");
					String zoneId = config.getProperty("adColonyZoneId");
					// Missing values are only logged and setup continues; string concatenation
					// then writes a null value as the text null.
					if (TextUtils.isEmpty(ver) || TextUtils.isEmpty(appId) ||
							TextUtils.isEmpty(zoneId)) {
						logger.e("AdColonyParamsIsEmpty!");
					}
					// Joined as version|appId|zoneId, for example "1.0|app1|zone1", and registered
					// under the ADCOLONY network.
					String adColonyParam = ver + "|" + appId + "|" + zoneId;
					logger.i("Params to start adColony:" + adColonyParam);
					publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADCOLONY, adColonyParam);
				}

				// The SDK is initialized here only when an Activity was passed; with any other
				// context the controller is still marked initialized.
				if(context instanceof Activity) {
					AdMarvelUtils.enableLogging(true);
					AdMarvelUtils.enableLogDump();
					AdMarvelUtils.initialize((Activity) context, publisherIds);
				}

				initialized = true;
			} else {
				testingHelper.test(302, screenInitPoint, true) ;
			}
		}
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}


	/**
	 * Synchronized, so queue changes never interleave with the listener callbacks. While an ad is
	 * already showing, status 2 is posted back and no SDK request is made.
	 */
	public synchronized void createInterstitial(String key,
												WithInterstitialRequest activity,
												Map<String, Object> targetParams,
												String partnerId,
												String siteId,
												AdStatusListener onStatusChanged) {

		testingHelper.test(300, MirabexAppUtils.isShowingAd(), key, partnerId, siteId, targetParams) ;

		if(MirabexAppUtils.isShowingAd()) {
			logger.i("Already showing ad " + key);
			activity.addAdRequest(new Runnable() {

				@Override
				public void run() {
					onStatusChanged.onStatusChanged(2);
				}

			});
		} else {
			logger.i("Creating ad request for : " + key);
			final AdMarvelInterstitialAds interstitial = new AdMarvelInterstitialAds(activity.asActivity(), -1, 0, -16777216, 0);
			final InterstitialRequestInfo info = new InterstitialRequestInfo(key, targetParams, partnerId, siteId);
			final InterstitialControllerAdHolder holder = new InterstitialControllerAdHolder() ;

			interstitial.setEnableClickRedirect(true);
			interstitial.setEnableAutoScaling(true);

			holder.interstitial = interstitial;
			holder.caller = activity.asActivity();
			holder.key = info.key;
			holder.onRequestComplete = onStatusChanged;


			// The holder is queued before the request is posted, so the callback for this request
			// finds it in request order.
			intersititalRequestQueue.add(holder);

			// One listener instance serves every interstitial, which is why holders are matched by
			// queue order rather than by SDK object.
			interstitial.setListener(listener);

			logger.i("Request interstitial. Name : " + key +
					", partnerId : " + info.partnerId +
					", siteId : " + info.siteId +
					" params : " + info.targetParams );

			Location localCurrentLocation = null ;
			if(locationProvider != null) {
				localCurrentLocation = locationProvider.getLastLocation();
			}

			if (localCurrentLocation != null) {
				// US locale keeps the decimal point a dot, and %f prints six decimals; latitude
				// 52.52 and longitude 13.4 give "52.520000,13.400000".
				info.targetParams.put("GEOLOCATION", String.format(Locale.US, "%f,%f", localCurrentLocation.getLatitude(), localCurrentLocation.getLongitude()));
				info.targetParams.put("LOCATION_OBJECT", localCurrentLocation);
			}

			testingHelper.test(301, info) ;

			// The request is posted through the current activity (this.activity) but built with
			// the caller's activity. Without a current activity the holder is taken out of the
			// queue again, so the queue holds only requests that were actually sent.
			if(this.activity != null) {
				this.activity.addAdRequest(new Runnable() {
					@Override
					public void run() {
						interstitial.requestNewInterstitialAd(activity.asActivity(), info.targetParams, info.partnerId, info.siteId);
					}
				});
			} else {
				intersititalRequestQueue.remove(holder);
				activity.addAdRequest(new Runnable() {
					@Override
					public void run() {
						onStatusChanged.onStatusChanged(2);
					}
				});
			}
		}
	}

	/**
	 * Replaces any pending timer. After 45 seconds it reads the saved recent logs, posts a close
	 * report to the handler, and uploads the logs when an upload URL is known.
	 */
	public void startAdditionalInterstitialTimer(final Context context, final HandlerWrapper handler) {
		synchronized (this) {
			cancelAdditionalInterstitialTimer();

			autoCloseTimer = new Timer();
			autoCloseTimer.schedule(
					new TimerTask() {

						@Override
						public void run() {
							String lastLogs = null;
							String sendUrl = null;
							Log.i(InterstitialController.class.getSimpleName(), "Run additonal autoCloseTimer");

							try {
								com.axhive.logging.Log log = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
								if (log != null && log instanceof SaveLastLogger) {
									lastLogs = ((SaveLastLogger) log).getLastLogs();
								}
							} catch (Throwable th) {
								logger.e("Get last logs from additional autoCloseTimer", th);
							}

							// Posted to the handler, so reportClosed and the callbacks it triggers
							// run on the handler's thread rather than on the timer thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									reportClosed("resune", context);
								}
							});

							if (dataManager.getStationProfile() != null) {
								sendUrl = dataManager.getStationProfile().getAppLogUrl();
							}

							// The upload is skipped when either the URL or the log text is empty
							// or null.
							if (!TextUtils.isEmpty(sendUrl) && !TextUtils.isEmpty(lastLogs)) {
								ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
								parameters.add(new Pair<String, String>("log_type", "app"));

								// The log text is encoded with the platform default charset, and
								// NO_WRAP keeps the Base64 output on a single line.
								String encodedLog = Base64.encodeToString(lastLogs.getBytes(), Base64.NO_WRAP);
								mirabexHttpUtils
										.uploadAudio(sendUrl, parameters, encodedLog, "log_file", handler,
												new RunnableWithParams<UploadAudioResultParser.UploadAudioResult>() {
													@Override
													public void run() {
														logger.i("Send logs result : (" +
																getParam().getResultCode() + ") " + getParam().getResultDescription());
													}

												}, new Runnable() {
													@Override
													public void run() {
														logger.i("Fail to send last logs");
													}
												});
							}
						}

					}, ADDITONAL_TIMER_DELAY);
		}
	}
	/**
	 * Not synchronized itself; every caller in this class holds the controller lock when it calls
	 * it.
	 */
	public void cancelAdditionalInterstitialTimer() {
		if(autoCloseTimer != null) {
			autoCloseTimer.cancel();
			autoCloseTimer = null ;
		}
	}

	/**
	 * Closes the oldest displayed ad, if there is one, when the host resumes.
	 */
	public void resume(Context context) {
		reportClosed("resume", context);
	}

	/**
	 * The activity set here receives every later posted runnable; passing null disables requests
	 * until another activity is set.
	 */
	public void setCurrentActivity(WithInterstitialRequest activity) {
		testingHelper.test(317, this.activity, activity);

		this.activity = activity ;
	}

	public synchronized void startPollIfNotRun() {
		testingHelper.test(325, pollTimer, pollState, pollDelay, false, true, prefs()) ;
		// Starts as a restart, so the first delay comes from the poll preference rather than the
		// show delay.
		if(pollTimer == null) {
			startPollTimer(false, true);
		}
	}

	public synchronized void startPollTimer(boolean startFromBackground, boolean restartIfRunnig)
	{
		logger.i("Maybe start pooling? from background : " + startFromBackground + ", force : " + restartIfRunnig );

		testingHelper.test(324, pollTimer, pollState, pollDelay, startFromBackground, restartIfRunnig, prefs()) ;

		// Any existing timer is stopped first, so at most one poll timer is ever live.
		stopPollTimer();


		boolean skipAfterBackground = prefs().skipInterstitialAfterBackground().isIt() ;
		boolean skipFirstStart = prefs().skipInterstitialAfterVideo().isIt() ;
		boolean wasVideo = prefs().showAdVideo().isIt() ;
		boolean wasInterstitialDisplayed = prefs().adInterstitialOnceDisplayed().get() ;


		boolean usePoll = false ;
		String info = "" ;
		// After a background start the skip flag follows the after-background preference.
		// Otherwise a skip is set only when both the video flag and the skip-after-video
		// preference are set.
		if(startFromBackground) {
			usePoll = true ;
			skipNextInterstitialCall = skipAfterBackground ;

			info += "will " + (skipNextInterstitialCall ? "skip" : "show") +
					" next Ad after background. " ;
		} else {
			info += wasVideo ? "Was video. " : "No video. " ;
			info +=	"" + (skipFirstStart ? "Skip first start. " : "Not first start - play") ;

			if (wasVideo && skipFirstStart) {
				skipNextInterstitialCall = true;
			} else {
				skipNextInterstitialCall = false;
			}
		}

		// Without a restart or a background start, the show delay is in seconds and is converted,
		// so 30 becomes 30000 ms. Otherwise the poll preference is used directly as milliseconds.
		boolean useFirstPoll = restartIfRunnig || usePoll ;

		if(!useFirstPoll) {
			pollDelay = prefs().adInterstitialShowDelay().get()  * 1000 ;
		} else {
			pollDelay = prefs().adInterstitialPool().get()  ;
		}

		// When no poll interval is set and no interstitial has been requested yet, the show delay
		// is used instead, so the first ad can still come.
		if(pollDelay <=0 && !wasInterstitialDisplayed) {
			pollDelay = prefs().adInterstitialShowDelay().get()  * 1000;
		}

		testingHelper.test(326, pollState, pollDelay, startFromBackground, restartIfRunnig, prefs()) ;

		// After an ad has been requested once, a delay of zero or less means no timer is started.
		// Before that, the timer starts even with a delay of 0, and its first tick drops it to
		// -2000 and requests at two seconds.
		if(pollDelay > 0 || !wasInterstitialDisplayed) {

			info += (usePoll ? "Use poll = " : "Use delay =") + pollDelay ;

			logger.i("Timer: Start autoCloseTimer For : " + info);

			pollState = POLL_WAIT_AND_REQUEST ;

			testingHelper.test(327, pollState, pollDelay, startFromBackground, restartIfRunnig, prefs()) ;

			// The timer is kept in a local variable so the task can tell when pollTimer has been
			// swapped; Timer.cancel does not stop a run already in progress.
			final Timer timer = new Timer("InterstitialPollTimer");
			pollTimer = timer;
			pollTimer.schedule(new TimerTask()
				{

					@Override
					public void run()
					{
						synchronized (InterstitialController.this) {
						if(pollTimer != timer) {
							return;
						}
						switch(pollState) {
						case POLL_NOT_STARTED:
							logger.i("Start pooling");
							// A positive poll interval restarts the countdown from that value;
							// zero or less stops polling entirely.
							long poll = prefs().adInterstitialPool().get() ;

							if(poll > 0) {
								pollState = POLL_WAIT_AND_REQUEST ;
								pollDelay = poll ;
								testingHelper.test(328, poll, pollState, pollDelay, prefs()) ;
							} else {
								testingHelper.test(328, poll, pollState, pollDelay, prefs()) ;
								stopPollTimer() ;
							}
							break ;

						case POLL_WAIT_AND_REQUEST:
							final long _2_SECONDS = 2000 ;

							// A delay of 6000 reads 4000, 2000 and then 0 on successive ticks, so
							// the request goes out at six seconds. The 500 threshold absorbs
							// remainders: 2500 fires at the first tick.
							pollDelay -= _2_SECONDS ;

							logger.i("Timer: " + pollDelay + " before call!") ;

							testingHelper.test(328, pollState, pollDelay, prefs()) ;


							if(pollDelay <= 500) {
								boolean skipInterstitial = false ;

								boolean oldValue = skipNextInterstitialCall ;
								if(skipNextInterstitialCall == true) {
									skipNextInterstitialCall = false ;
									skipInterstitial = true  ;
									logger.i("Timer: skip interstitial calling!");
								}


								// A start for an alarm also suppresses the request, but it does
								// not consume the skip flag on its own.
								if(stateController.isStartedForAlarm()) {
									skipInterstitial = true ;
									logger.i("Timer: skip next interstitial, beacuse : alarm.") ;
								}

								testingHelper.test(329, pollState, 0, pollDelay, prefs(),
										skipInterstitial, oldValue, stateController.isStartedForAlarm()) ;

								if(!skipInterstitial) {
									logger.i("Timer: Time  to CALL Interstitial!!!");
									requestAdInterstitial(null, "InterstitialController, by polling") ;
								}
								// After a request or a skip, the next tick re-reads the poll
								// preference and decides whether to continue.
								pollState = POLL_NOT_STARTED ;
							}

							break ;
						}
						}
					}
				},
				2000, 2000);
		}
	}

	/**
	 * Marks an interstitial as requested before checking the activity, so even a dropped request
	 * changes how startPollTimer chooses delays.
	 */
	private void requestAdInterstitial(final String adSync, final String tag) {
		prefs().adInterstitialOnceDisplayed().set(true) ;
		testingHelper.test(330, activity, prefs()) ;
		if(activity != null) {
			this.activity.addAdRequest(new Runnable() {
				@Override
				public void run() {
					// The current activity is read again when the runnable runs, so it can differ
					// from the one whose queue received it.
					InterstitialController.this.activity.requestAdInterstitial(adSync, tag);
				}
			}); ;
		}
	}

	/**
	 * The poll state is reset even when no timer exists.
	 */
	public synchronized void stopPollTimer() {

		testingHelper.test(323, pollTimer, pollState, 0) ;

		if(pollTimer != null) {
			logger.i("Timer : Pool autoCloseTimer was stopped.") ;
			pollTimer.cancel() ;
			pollTimer = null ;
		}
		pollState = POLL_NOT_STARTED  ;
	}

	@Override
	public synchronized void dispose() {
		testingHelper.test(318, initialized) ;
		stopPollTimer();
		cancelAdditionalInterstitialTimer();
		if (initialized) {
			intersititalRequestQueue.clear();
			intersititalCloseQueue.clear();
			initialized = false;
		}
	}

	/**
	 * The holder is taken off the queue under the lock, and the callbacks run outside it. An empty
	 * queue only logs, leaving the showing-ad flag unchanged.
	 */
	private void reportClosed(String eventName, Context context) {
		InterstitialControllerAdHolder holder = null;
		synchronized (this) {
			if (intersititalCloseQueue.size() == 0) {
				holder = null;
				logger.i("Close (" + eventName + "), but there is no ads.");
			} else {
				holder = intersititalCloseQueue.remove(0);
				logger.i("Close (" + eventName + ") name : " + holder.key);
			}
		}

		if (holder != null) {
			MirabexAppUtils.setShowingAd(false, context);

			logger.i("Close (" + eventName + "): do on ad closed.");

			final InterstitialControllerAdHolder capturedHolder = holder;
			// Status 6 reaches the owner through the activity's request queue, posted twice in a
			// nested way.
			this.activity.addAdRequest(new Runnable() {
				@Override
				public void run() {
					InterstitialController.this.activity.addAdRequest(new Runnable() {
						@Override
						public void run() {
							capturedHolder.onRequestComplete.onStatusChanged(6);
						}
					});
				}
			});
		}
	}

	/**
	 * Called after the owner answers 101 to a received ad. On success it sets the showing-ad flag,
	 * queues the holder for close and reports 5; otherwise it reports 4.
	 */
	public void displayInterstitial(InterstitialControllerAdHolder holder) {
		if (holder.interstitial.isInterstitialAdAvailable()) {

				logger.i("Try to show interstitial for :" + holder.key +
						", key : " + holder.adKey +
						", adNetwork : " + holder.adNetwork +
						", ad : " + holder.ad);

				testingHelper.test(311, holder.key, activity, holder);

				// Show the interstitial.
				boolean displayed = holder.interstitial.displayInterstitial(holder.caller, holder.adNetwork, holder.ad);

				if (displayed) {
					logger.i("Interstitial should be displayed : " + holder.key );

					MirabexAppUtils.setShowingAd(true, holder.caller.getApplicationContext());

					// Remember the shown ad so its close can be reported later.
					synchronized (this) {
						// The holder is added under the lock because reportClosed removes from
						// this queue on other threads.
						intersititalCloseQueue.add(holder);
					}
					holder.onRequestComplete.onStatusChanged(5);
				} else {
					logger.w("Interstitial does not displayed, for : " + holder.key + "" );

					holder.onRequestComplete.onStatusChanged(4);
				}
			} else {
				logger.w("fail to display, interstitial is not available for name : " + holder.key);
				holder.onRequestComplete.onStatusChanged(4);
			}
		}


	@Override
	public int getName() {
		return 1 ;
	}

	/**
	 * Does nothing; all setup happens in initialize.
	 */
	@Override
	public void configure(Context context, Object param) {
	}

	/**
	 * Keeps the most recently launched ad activity so that a close callback can finish it.
	 */
	private class InterstitialListener implements AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

		private Context context ;
		private AdMarvelActivity interstitialActivity;

		public InterstitialListener(Context context) {
			this.context = context;
		}

		@Override
		public void onAdmarvelActivityLaunched(AdMarvelActivity activity, AdMarvelInterstitialAds interstitialAds) {
			logger.i("onAdmarvelActivityLaunched activity = " + activity.getClass().getName());
			synchronized (InterstitialController.this) {
				// Once the ad activity is known to have launched, the 45-second fallback close is
				// no longer needed.
				cancelAdditionalInterstitialTimer();
			}
			testingHelper.test(304, activity);
			interstitialActivity = activity;
		}

		@Override
		public void onClickInterstitialAd(String url, AdMarvelInterstitialAds interstitialAds) {
			testingHelper.test(305, url);
			logger.i("onClickInterstitialAd, url = " + url);
		}

		@Override
		public void onCloseInterstitialAd(AdMarvelInterstitialAds ads) {
			testingHelper.test(306) ;

			logger.i("onCloseInterstitialAd activity : " + (interstitialActivity == null ? "<ad activity is null>" : interstitialActivity.getClass().getName()));


			// The ad activity is finished before the close is reported, and the field is cleared
			// so a second close does not finish it again.
			if(interstitialActivity != null) {
				interstitialActivity.finish();
				interstitialActivity = null;
			}

			reportClosed("Close listener", context);
		}

		@Override
		public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelInterstitialAds ads,
													int code, AdMarvelUtils.ErrorReason reason)
		{
			InterstitialControllerAdHolder holder = null ;

			synchronized (InterstitialController.this) {
				if(intersititalRequestQueue.size() == 0) {
					holder = null ;
					logger.w("Fail to receive ad: Request queue is Empty!!! sdk = " + network + ", ads = " + ads + ", code = " + code + ", reason" + reason );
				} else {
					// Removing from the front assumes the SDK answers in the order requests were
					// sent.
					holder = intersititalRequestQueue.remove(0) ;
					holder.adNetwork = network ;
					holder.adKey = ads ;
					holder.isRequestComplete = true ;
					holder.isRequestSuccess = false ;
					logger.w("Fail to receive ad: name = " + holder.key + "sdk = " + network + ", ads = " + ads + ", code = " + code + ", reason = " + reason  );
				}
			}

			testingHelper.test(307, holder, network, ads, code, reason);

			// Unlike the receive path, this path checks for a missing callback before posting
			// status 2.
			if(holder != null && holder.onRequestComplete != null) {
				logger.w("Before call holder.onRequestComplete(FAIL_TO_RECEIVE) for : " + holder.key);
				final InterstitialControllerAdHolder capturedHolder = holder ;
				activity.addAdRequest(new Runnable() {
					@Override
					public void run() {
						capturedHolder.onRequestComplete.onStatusChanged(2) ;
					}
				});
			}
		}

		@Override
		public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelInterstitialAds ads, AdMarvelAd ad)
		{
			InterstitialControllerAdHolder holder = null ;
			synchronized (InterstitialController.this) {
				if(intersititalRequestQueue.size() == 0) {
					holder = null ;
					logger.i("Received ad:  Request queue is Empty!!! sdk = " + network + ", ads = " + ads + ", ad = " + ad);
				} else {
					holder = intersititalRequestQueue.remove(0) ;
					holder.adNetwork = network ;
					holder.adKey = ads ;
					holder.isRequestComplete = true ;
					holder.isRequestSuccess = true ;
					holder.ad = ad ;
					logger.i("Received ad:  name = " + holder.key + ", sdk = " + network + ", ads = " + ads + ", ad = " + ad);
				}
			}
			testingHelper.test(308, holder, network, ads, ad);


			if(holder != null) {
				final InterstitialControllerAdHolder capturedHolder = holder ;
				activity.addAdRequest(new Runnable() {
					@Override
					public void run() {
						// The owner's return value decides what happens: 101 displays the ad now,
						// and any other value leaves it undisplayed by this class.
						int status = capturedHolder.onRequestComplete.onStatusChanged(1) ;

						if(status == 101) {
							testingHelper.test(310, capturedHolder.key,
									activity, capturedHolder);
							displayInterstitial(capturedHolder);
						} else {
							logger.i("Ad was received but not displayed (maybe later?): " + capturedHolder.key);
						}
					}
				});
			}
		}


		@Override
		public void onRequestInterstitialAd(AdMarvelInterstitialAds ads)
		{
			testingHelper.test(309);
			logger.i("onRequestInterstitialAd : " + ads);
		}

		/**
		 * Only logged; the showing-ad flag and the close queue are updated in displayInterstitial
		 * instead.
		 */
		@Override
		public void onInterstitialDisplayed(AdMarvelInterstitialAds ads) {
			logger.i("onInterstitialDisplayed : " + ads);
		}
	}

}
