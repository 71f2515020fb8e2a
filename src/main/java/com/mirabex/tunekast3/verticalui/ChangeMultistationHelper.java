/*
 * Switches the app to another station from the stored multistation list, doing the work on a new
 * background thread. doChangeStationTo finds the station, shows a progress dialog on the main
 * looper and sets up a StationLoaderHelper with the injected services and a chain of callbacks
 * that move loading from step to step. When the loader opens the main activity, runMainActivity
 * hides the dialog, posts the beforeLoadigFinish callback and then marks the change complete.
 * isComplete doubles as the closed flag that the HandlerWrapper and loader read through
 * closableEntity. Set the context, station profile and optional callbacks before calling
 * ChangeStationTo.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.concurrent.Executors;

public class ChangeMultistationHelper {

	@Inject
	private Config config;
	@Inject
	private ObjectManagerHelper objectManager;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private DataManager dataManager;
	@Inject
	private AdIdProviderHelper adIdProviderHelper;
	@Inject
	private OmnitureHelper omnitureHelper;
	@Inject
	private AnalyticsHelper analyticsHelper;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private ImageDecoder imageDecoder;
	@Inject
	private TrafficHelper trafficHelper;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private TestingHelper testingHelper;
	@Inject
	private InterstitialController interstitialController;
	@Inject
	private AdSyncController adSyncController;

	private ProgressDialog progressDialog;
	private HandlerWrapper handlerWrapper;
	private Activity context;

	/**
	 * Reports closed once changeComplete sets isComplete; doChangeStationTo resets it to false at
	 * the start of each change.
	 */
	private ClosableEntity closableEntity = new ClosableEntity() {
		@Override
		public boolean isClosed() {
			return isComplete;
		}
	};

	private StationProfile stationProfile;
	/**
	 * Never reset in the code shown, so only the first runMainActivity call on a helper goes
	 * ahead.
	 */
	private boolean isMainActivityCalled = false;

	private Runnable beforeLoadigFinish = null;
	private Runnable beforeStartLoading = null;

	private boolean isComplete = false;

	public void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	public void ChangeStationTo(final Context appContext, HandlerWrapper handlerWrapper, final String stationId) {
		// Returns at once; the lookup, dialog and loading all start from the new thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				doChangeStationTo(appContext, stationId);
			}
		});

		thread.start();
	}

	private void doChangeStationTo(Context appContext, String stationId) {
		isComplete = false;
		// A new wrapper per change, bound to the main looper, so dialogs requested from the
		// background thread run on the UI thread.
		handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), closableEntity);

		if (beforeStartLoading != null) {
			// Runs on the background thread, not the main thread.
			beforeStartLoading.run();
		}

		// Null when no multistation master is stored, which leads to the "not multistation" error
		// dialog.
		MultistationMaster multistation = storageDAO.restoreData(MultistationMaster.class);
		if (multistation != null) {
			final MultistationItem nextStation = multistation.getStationByStationId(stationId);
			if (nextStation != null) {
				final String nextStationDisplayName = nextStation.getDisplayStationName();

				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						// Posted because a dialog must be shown from the main thread.
						ShowProgressDialog(nextStationDisplayName);
					};
				});

				final StationLoaderHelper loaderHelper = new StationLoaderHelper(appContext, closableEntity);

				loaderHelper.setStationProfile(stationProfile);
				loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
				loaderHelper.setImageLoader(imageLoader);
				loaderHelper.setImageDecoder(imageDecoder);
				loaderHelper.setConfig(config);
				loaderHelper.setContext(context);
				loaderHelper.setInterstitialController(interstitialController);
				loaderHelper.setAdSyncController(adSyncController);
				loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
				loaderHelper.setStorageDAO(storageDAO);
				loaderHelper.setDataManager(dataManager);
				loaderHelper.setAnalyticsHelper(analyticsHelper);
				loaderHelper.setTestingHelper(testingHelper);
				loaderHelper.setTrafficHelper(trafficHelper);
				loaderHelper.setOmnitureHelper(omnitureHelper);
				// Each change gets a fresh pool of four threads.
				loaderHelper.setExecutor(Executors.newFixedThreadPool(4));
				loaderHelper.setMultistationMaster(multistation);

				loaderHelper.setContinueStartMultistation(new Runnable() {
					@Override
					public void run() {
						loaderHelper.loadMultiStations();
					}
				});

				loaderHelper.setOnSliderMasterLoaded(new RunnableWithParams<Object[]>() {
					@Override
					public void run() {
						// The loader passes the profile at index 0 and the slider master at index
						// 1.
						StationProfile profile = (StationProfile) getParam()[0];
						SliderMaster slider = (SliderMaster) getParam()[1];

						// station type 3 uses a slider master, so the audio service has to be rebuilt
						if (profile != null && profile.getStationType() == 3
								&& slider != null) {
							// Takes the first managed object as the audio service controller,
							// disposes of it, then builds a replacement from the new profile and
							// slider.
							AudioServiceController controller = (AudioServiceController) objectManager.manager().get(0);
							controller.dispose();

							objectManager.prepareAudioServiceController(context, 1, false,
									storageDAO, profile, slider);
						}
					}
				});

				loaderHelper.setContinueStartMaster(new Runnable() {

					@Override
					public void run() {
						// Continues loading with the profile the loader currently holds, not the
						// one given by setStationProfile.
						loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
					}
				});

				loaderHelper.setOpenMainActivity(new Runnable() {

					@Override
					public void run() {
						runMainActivity();
					}
				});

				loaderHelper.setOnShowErrorMessage(new Runnable() {

					@Override
					public void run() {
						// On a load error, the toast is shown and the progress dialog is hidden
						// through the main-thread handler.
						CustomToast.showToast(context, R.string.connection_error);
						handlerWrapper.post(new Runnable() {
							@Override
							public void run() {
								HideProgressDialog();
							}
						});
					}
				});

				loaderHelper.setStationProfileImageLoaded(new StationLoaderHelper.LoadImageComplete() {
					@Override
					public void onComplete(Object data, String imageName) {

					}
				});

				// Starts the loader's callback chain for the chosen station.
				loaderHelper.useSelectedMultiStation(nextStation);
			} else {
				showErrorDialog("Can`t change to station, try later.", "fail to change: can`t find station = " + stationId
						+ ", in Stations list");
			}
		} else {
			showErrorDialog("Looks line it is not multistation", "fail to change: can`t load MultistationMaster");
		}
	}

	public boolean isMultistation() {
		// True only when the property is exactly "1"; a missing property gives false.
		return "1".equals(config.getProperty("multistation"));
	}

	private void changeComplete() {
		isComplete = true;
	}

	public void setBeforeLoadigFinish(Runnable beforeLoadigFinish) {
		this.beforeLoadigFinish = beforeLoadigFinish;
	}

	public void setBeforeStartLoading(Runnable beforeStartLoading) {
		this.beforeStartLoading = beforeStartLoading;
	}

	public void runMainActivity() {
		if (!isMainActivityCalled) {
			isMainActivityCalled = true;
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					HideProgressDialog();
					System.gc();

					if (beforeLoadigFinish != null) {
						// Both runnables go to the same handler in order, so the change is marked
						// complete only after beforeLoadigFinish runs. With no beforeLoadigFinish,
						// changeComplete is never called and isComplete stays false.
						handlerWrapper.post(beforeLoadigFinish);
						handlerWrapper.post(new Runnable() {

							@Override
							public void run() {
								changeComplete();
							}
						});
					}
				}
			});
		} else {
			LogFactory.get().e(InterstitialController.class, "Multistation: Problem! - Main activity calls twice!!!");
		}
	}

	private void showErrorDialog(final String error, String debugMessage) {
		LogFactory.get().e(ChangeMultistationHelper.class, debugMessage);
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				DialogUtils.showMessageBox(context, error);
			}
		});
	}

	private void ShowProgressDialog(String stationName) {
		// Hides any earlier dialog first, so at most one progress dialog is held.
		HideProgressDialog();

		progressDialog = ProgressDialog.show(context, context.getString(R.string.load_station_message_header),
				context.getString(R.string.load_station_message_label) + stationName);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		((TextView) progressDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER_HORIZONTAL);
	}

	private void HideProgressDialog() {
		// Safe to call repeatedly; the reference is cleared after dismissing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
