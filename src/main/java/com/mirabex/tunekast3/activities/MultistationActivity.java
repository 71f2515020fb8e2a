/*
 * Runs the station picker: it loads the multistation catalog, builds tabs from the catalog's tab
 * names, and lists genres, cities, all stations or nearby stations. onCreate restores the last
 * station profile and starts the catalog load. When the data arrives, createAdapters,
 * setupLoadHelper and initialize run in that order, and initialize selects the first tab. Choosing
 * a station comes back through onActivityResult. From there it either opens the podcast screen or
 * hands the station to the StationLoaderHelper, whose callbacks finish by launching or returning
 * to MainActivity. The shared counter lastRequestId discards near-me location and network replies
 * that arrive after a newer tab change.
 */
package com.mirabex.tunekast3.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.location.LocationReceiver;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * Most work is posted through handlerWrapper, so the view and adapter changes made from loader and
 * network callbacks run as queued tasks rather than inline.
 */
public class MultistationActivity extends BaseAdActivity {
	
	/*
	 * Variables, contants
	 * 
	 */
	private boolean 			isMainActivityCalled;
	/**
	 * Starts at INDEX_NOT_SET (-2) so the first selectTab call, with 0 or INDEX_TAB_NOT_USED (-1),
	 * always differs from it and is applied.
	 */
	private int 				currentTabIndex = Tabs.INDEX_NOT_SET;
	/**
	 * Read from the "is_first" intent extra. When true, the play-now button is hidden, lists show
	 * stations without podcasts, and runMainActivity starts MainActivity instead of returning a
	 * result.
	 */
	private boolean 			isFirst = false;
	private boolean 			isMainStarted = false;
	/**
	 * Incremented on every real tab change. Near-me callbacks capture the value at request time
	 * and act only if it still matches.
	 */
	private AtomicInteger 		lastRequestId = new AtomicInteger();
	private MultistationMaster 	multistation;
	/**
	 * Parallel to the visible tab buttons: tabTypes[i] is the Tabs type code for tabButtons[i].
	 */
	private int[] 				tabTypes;
	private HashMap<String, Integer> tabNamesToIds;
	/**
	 * Empty at start, so the near adapter shows nothing until loadNearStations replaces its
	 * contents.
	 */
	private List<MultistationItem> nearList = new ArrayList<MultistationItem>();
	/**
	 * Reset in each onResume, so the connection error toast appears at most once per resume.
	 */
	private boolean 			errorMessageShowed;
	private StationProfile 		stationProfile;
	private RadioButton[] 		tabButtons;
	/**
	 * Shown by openMainActivity(item) and dismissed by showErrorMessage, or by onPause when
	 * finishing.
	 */
	private ProgressDialog 		progressDialog;

	/*
	 * Injects
	 */
	@Inject
	private ImageDecoder imageDecoder;
	
	@Inject
	private ImageLoader imageLoader;
	
	@Inject
	private Config 	config;
	
	@Inject @Named("podcasts_playlist")
	private AtlasCache atlasCache;
	
	@Inject
	private TrafficHelper trafficHelper;
	
	@InjectView(R.id.multistation_now)	
	private Button 				buttonPlay;
	
	@InjectView(R.id.multistation_header_label)	
	private TextView 			headerLabel;
	
	@InjectView(R.id.multistation_back)	
	private Button 				buttonBack;
	
	@InjectView(R.id.multistation_button_first)	
	private RadioButton 		buttonTabFirst;
	
	@InjectView(R.id.multistation_button_left)	
	private RadioButton 		buttonTabLeft;
	
	@InjectView(R.id.multistation_button_right)	
	private RadioButton 		buttonTabRight;
	
	@InjectView(R.id.multistation_button_last)	
	private RadioButton 		buttonTabLast;
	
	@InjectView(R.id.multistation_indicatior)
	private RelativeLayout 		multistationIndicatiorLayout;
	
	@InjectView(R.id.multistation_layout)
	private RelativeLayout 		rootLayout;
	
	@InjectView(R.id.indicator_image_view)
	private ImageView 			indicatorImageView;
	
	@InjectView(R.id.multistation_listview)
	private ListView 			multistationList;
	
	@InjectView(R.id.multistation_switcher_container)
	private LinearLayout 		switcherContainer;
	
	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;
	
	/**
	 * Created only in setupLoadHelper after the catalog arrives; null before that and again after
	 * onDestroy.
	 */
	private StationLoaderHelper loaderHelper;	
	
	/*
	 * Types
	 */
	private static class Tabs{
		
		public final static int NO_TABS = 10;
		
		public final static int INDEX_FIRST_TAB = 0;
		
		public final static int INDEX_NOT_SET = -2;
		
		public final static int INDEX_TAB_NOT_USED = -1;
		
		public final static int UNKNOWN = -1;	
		
		public final static int GENRE = 0;
		
		public final static int CITY = 1;
		
		public final static int NEAR = 2;
		
		public static final int BY_NAME = 3;
	}
	
	/**
	 * Request and result codes exchanged with SelectStationActivity and with the activity that
	 * started this one.
	 */
	public static class ActivityResults{
		/**
		 * Station selected, continue to MainActivity
		 */
		public final static int 	RESULT_SELECTED = 200;
		
		/**
		 * Back to open cycle Splash-MultiStation
		 */
		public final static int 	RESULT_BACK = 201;
		
		/**
		 * Station play now without clicking
		 */
		public final static int 	RESULT_NOW = 202;
		
		/**
		 * Start SelectStationActivity from MultiStationActivity
		 */
		public final static int		REQUEST = 100;
		
		/**
		 * Parameter for SelectStationActivity;  extras('id')
		 */
		public final static String	EXTRA_ID = "id";
	}	
	
	/*
	 * Callbacks 
	 */
	
	private RunnableWithParams<Object[]> onSliderMasterLoaded = new RunnableWithParams<Object[]>() {

		@Override
		public void run() {
			// Index 0 carries the station profile and index 1 the slider master, in that order.
			StationProfile profileController = (StationProfile) getParam()[0];
			SliderMaster sliderMaster = (SliderMaster) getParam()[1];
			// Only for station type 3 with a slider master present: the first managed audio
			// controller is disposed and a new one is prepared from this profile and slider
			// master.
			if (profileController != null && profileController.getStationType() == 3) {
				if (sliderMaster != null) {
					AudioServiceController controller = 
							(AudioServiceController) objectManager.manager().get(0);
					controller.dispose();
					
					objectManager.prepareAudioServiceController(MultistationActivity.this, 
							1, false, storageDAO,
							profileController, sliderMaster);
				
				}
			}
		}
	};
	
	/**
	 * Given to the loader helper. It reposts to handlerWrapper, so loadMultiStations runs as a
	 * queued handler task rather than on the calling thread.
	 */
	Runnable continueStartMultistation = new Runnable() {
		
		@Override
		public void run() {
			handlerWrapper.post(new Runnable() {
				
				@Override
				public void run() {
					loaderHelper.loadMultiStations();
				}
			});
		}
	};
	
	/**
	 * Same reposting pattern, continuing the load of whatever profile the helper currently holds.
	 */
	Runnable continueStartMaster = new Runnable() {
		
		@Override
		public void run() {
			handlerWrapper.post(new Runnable() {
				
				@Override
				public void run() {
						loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
				}
			});
		}
	};
	
	/**
	 * Ignored once the activity is closed. Otherwise it leads through callAdVideo and
	 * callMainActivity to runMainActivity, each step posted to the handler.
	 */
	Runnable openMainActivity = new Runnable() {
		
		@Override
		public void run() {
			if (!MultistationActivity.this.isClosed()) {
				callAdVideo();
			}
		}
	};
	
	/**
	 * Hops to the UI thread; showErrorMessage then posts its own work to handlerWrapper.
	 */
	Runnable onShowErrorMessage = new Runnable() {
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showErrorMessage();
				}
			});
		}
	};
	
	StationLoaderHelper.LoadImageComplete stationProfileImageLoaded = new StationLoaderHelper.LoadImageComplete() {
		
		@Override
		public void onComplete(Object icon, final String fileName) {
			handlerWrapper.post(new Runnable() {
				
				@Override
				public void run() {
					if (loaderHelper.getStationProfile() != null) {


					}
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.multistation);
		
		// An empty stored key falls back to the master profile key.
		String key = StationLoaderHelper.getLastStationProfileKey(MultistationActivity.this);
		if (TextUtils.isEmpty(key)) {
			key = "StationProfile_Master";
		}
		
		// The restored profile supplies the station list URL and the full-menu flag used by
		// loadData, createAdapters and initialize.
		stationProfile = (StationProfile) storageDAO.restoreDataFromFilesWithParam(StationProfile.class, key, Boolean.FALSE);

		isFirst = getIntent().getBooleanExtra("is_first", false);
		
		// Header and tab switcher stay invisible until initialize decides which layout the catalog
		// needs.
		headerLabel.setVisibility(View.INVISIBLE);
		switcherContainer.setVisibility(View.INVISIBLE);

		// Must run before loadData, because initialize and selectTab read tabButtons.
		setupButtons();
		
		loadData();
	}
	
	/**
	 * Called only from the catalog onReady after createAdapters, because selectTab installs the
	 * adapters created there.
	 */
	private void initialize() {
		hideLoadingImage();
		
		GoogleAnalytics.sendScreenName(this, multistation.getPageName());

		String titleText = multistation.getPageTitle();
		if (TextUtils.isEmpty(titleText)) {
			titleText = getString(R.string.multistation_header_label);
		}
		
		titleTextView.setText(titleText);

		// Full-menu mode hides all four buttons, then shows one per server tab. The first gets the
		// left selector, the last the right one, and the rest the center one. For example, tabs
		// ["Genre","Cities","Near me"] give button 0 left/GENRE, button 1 center/CITY, button 2
		// right/NEAR, and button 3 stays gone.
		if (stationProfile.isFullMultistationMenu() && multistation.getTabs() != null) {

			for (int i = 0; i < 4; i++) {
				tabButtons[i].setVisibility(View.GONE);
			}
			
			tabTypes = new int[multistation.getTabs().length];

			for (int i = 0; i < tabTypes.length; i++) {
				
				if (i >= multistation.getTabs().length) {
					break;
				}
				
				if (i == 0) {
					tabButtons[i].setBackgroundResource(R.drawable.left_tab_red_selector);
					tabButtons[i].setButtonDrawable(R.drawable.left_tab_red_selector);
				} else if (i == multistation.getTabs().length - 1) {
					tabButtons[i].setBackgroundResource(R.drawable.right_tab_red_selector);
					tabButtons[i].setButtonDrawable(R.drawable.right_tab_red_selector);
				} else {
					tabButtons[i].setBackgroundResource(R.drawable.center_tab_red_selector);
					tabButtons[i].setButtonDrawable(R.drawable.center_tab_red_selector);
				}

				String tabName = multistation.getTabs()[i];
				tabTypes[i] = getTabType(tabName);
				tabButtons[i].setVisibility(View.VISIBLE);
				tabButtons[i].setText(tabName.toUpperCase());
			}
		

			headerLabel.setVisibility(View.VISIBLE);
			switcherContainer.setVisibility(View.VISIBLE);
			
			
			// Opens the first tab so its adapter is installed and its button checked.
			selectTab(Tabs.INDEX_FIRST_TAB);
		} else {
			headerLabel.setVisibility(View.VISIBLE);
			switcherContainer.setVisibility(View.GONE);
			
			
			// Without a tab bar, the negative index maps to NO_TABS and shows the flat station
			// list.
			selectTab(Tabs.INDEX_TAB_NOT_USED);
		}
	}

	private void setupButtons() {
		// Fixed order of the four buttons; the index in this array becomes each button's tag and
		// tab index.
		tabButtons = new RadioButton[] {buttonTabFirst, buttonTabLeft, buttonTabRight, buttonTabLast};
		
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// The tag set below is the button's index, so a single listener serves every tab.
				selectTab((Integer) v.getTag());
			}
		};
		
		for (int i = 0; i < tabButtons.length; i++) {
			tabButtons[i].setOnClickListener(listener);
			tabButtons[i].setTag(i);
		}
		
		// Checks the first button before any data arrives; initialize later corrects the
		// selection.
		switchToTab(0);
		
		View.OnClickListener backPresed = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				setResult(ActivityResults.RESULT_BACK, null);
				finish();
			}
		};
		
		// Play-now and back both return RESULT_BACK and finish, leaving the caller's current
		// station in place.
		buttonPlay.setOnClickListener(backPresed);
		buttonBack.setOnClickListener(backPresed);
		
		buttonBack.setVisibility(View.GONE);
		
		if (isFirst) {
			buttonPlay.setVisibility(View.GONE);
		} else {
			buttonPlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * selectTab - click genre, city, near me
	 * 
	 * @param index
	 *            - selected tab index or Tabs.INDEX_TAB_NOT_USED
	 */
	private void selectTab(int index) {
		
		int currentTabType;
		
		// A negative index (INDEX_TAB_NOT_USED) selects the NO_TABS type and never indexes
		// tabTypes.
		if (index >= 0) {
			currentTabType = tabTypes[index];
		} else {
			currentTabType = Tabs.NO_TABS;
		}
		
		// Reselecting the current tab does nothing, so no request id is spent.
		if (index != currentTabIndex) {

			hideLoadingImage();
			
			// Any actual change invalidates pending near-me replies, including when the change is
			// a revert caused by one of them.
			int requestId = lastRequestId.incrementAndGet();

			switch (currentTabType) {
			case Tabs.GENRE:
				multistationList.setAdapter(genreAdapter);
				currentTabIndex = index;
				
				switchToTab(index);
				
				break;
			case Tabs.CITY:
				multistationList.setAdapter(cityAdapter);
				currentTabIndex = index;
				
				switchToTab(index);
				
				break;
			// currentTabIndex is updated only after switchToNearMeStations receives the old value,
			// so a failure can revert. For example, on Genre (0) tapping Near (2) sends
			// previousTab 0. If location is refused, selectTab(0) sees current index 2, reinstalls
			// the genre adapter and bumps the id again.
			case Tabs.NEAR:
				
				switchToTab(index);
				
				multistationList.setAdapter(nearAdapter);
				
				switchToNearMeStations(requestId, currentTabIndex);
				currentTabIndex = index;
				
				break;
			case Tabs.BY_NAME:
				multistationList.setAdapter(nameAdapter);
				currentTabIndex = index;
				
				switchToTab(index);

				break;
			case Tabs.NO_TABS:
				multistationList.setAdapter(noFullAdapter);
				currentTabIndex = index;
				
				break;

			// A tab name that getTabType did not recognize yields UNKNOWN and leaves the adapter
			// and current index unchanged.
			default:
				break;
			}
		}
	}
	
	/**
	 * Called only with non-negative indices; the NO_TABS branch of selectTab skips it because a
	 * negative index would fail here.
	 */
	private void switchToTab(int index) {
		for (int i = 0; i < tabButtons.length; i++) {
			if (i != index) {
				tabButtons[i].setChecked(false);
			}
		}
		
		tabButtons[index].setChecked(true);
	}
	
	private void loadData() {
		showLoadingimage();

		// Every failure path shows a connection error box and finishes the activity. On success
		// the catalog drives the adapters, the loader helper and the tab layout.
		StationLoaderHelper.restoreOrLoadMultistations(this, 
			stationProfile.getStationListUrl(),
			isFirst, 
			mirabexHttpUtils, 
			storageDAO, 
			handlerWrapper, new DataCallback<MultistationMaster>() {
				
				@Override
				public void onTimeout(SocketTimeoutException exception) {
					LogFactory.get().e(MultistationActivity.class, "fail to load multistation, timeout", exception);
					
					DialogUtils.showMessageBoxAndFinish(getString(R.string.connection_error), 
							MultistationActivity.this);
				}
				
				@Override
				public void onReady(MultistationMaster data) {
					multistation = data;
					if (multistation != null) {
						
						createAdapters();
						setupLoadHelper();
						
						initialize();
					} else {
						LogFactory.get().e(MultistationActivity.class, "fail to load multistation, data is null");
						DialogUtils.showMessageBoxAndFinish(getString(R.string.connection_error), 
								MultistationActivity.this);
					}
				}
				
				@Override
				public void onError(Exception exception) {
					LogFactory.get().e(MultistationActivity.class, "fail to load multistation, error", exception);
					DialogUtils.showMessageBoxAndFinish(getString(R.string.connection_error), 
							MultistationActivity.this);
				}
		});
	}


	private void loadNearStations(final int requestId, final int previousTab, LocationPair pair) {
		
		// Replies are applied only if their request id is still the newest. Logging happens
		// regardless, so stale errors are still recorded.
		mirabexHttpUtils.getLocalMultistations(stationProfile.getStationListUrl(), pair.getLon(), pair.getLat(), handlerWrapper, 
								new DataCallback<MultistationMaster>() {

									@Override
									public void onTimeout(SocketTimeoutException exception) {
										if (requestId == lastRequestId.get()) {
											selectTab(previousTab);

											DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.connection_error));
										}

										LogFactory.get().e(MultistationActivity.class, "Timeout Exception", exception);
									}
									
									@Override
									public void onReady(MultistationMaster data) {

										if (requestId == lastRequestId.get()) {
											if (data != null) {
												hideLoadingImage();

												
												// On success the near list is replaced with the
												// filtered stations; podcasts are dropped on first
												// run.
												nearAdapter.clear();
												nearAdapter.addAll(fillStationsAndPodcasts(MultistationActivity.this, data.getStations(), isFirst));
												
												nearAdapter.notifyDataSetChanged();
												
												
											} else {
												// A null result reverts to the tab that was active
												// before Near was chosen.
												selectTab(previousTab);
											}
										}
									}
									
									@Override
									public void onError(Exception exception) {
										if (requestId == lastRequestId.get()) {
											selectTab(previousTab);
											
											DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.connection_error));
										}
										
										LogFactory.get().e(MultistationActivity.class, "OnError", exception);
									}
								});
	}
	

	private void switchToNearMeStations(final int requestId, final int previousTab) {
		showLoadingimage();
		
		
		// The provider's result code picks the path: 1 and 2 revert silently, 3 reverts and shows
		// the GPS problem box, and 0 goes on to request a location fix.
		locationProvider.getLastLocation(MultistationActivity.this, null, 
				getString(R.string.use_your_current_location_message), true, new RunnableWithParams<LocationProvider.RequestResult>() {

			@Override
			public void run() {
				switch (getParam().result) {
				case 1:
					selectTab(previousTab);
					
					break;
				case 2:
					selectTab(previousTab);
					
					break;
				case 3:
					selectTab(previousTab);
					DialogUtils.showMessageBox(
							MultistationActivity.this, 
							getString(R.string.gps_get_location_problems));
					break;
				case 0:
					
					locationProvider.requestLocation(new LocationReceiver() {
						
						@Override
						public void gotLocation(Location location, final LocationPair pair) {
							// Fixes that arrive after another tab change are dropped. A null pair
							// reverts and reports the problem through a handler post.
							if (requestId == lastRequestId.get()) {
								if (pair != null) {
									loadNearStations(requestId, previousTab, pair);
								} else {
									handlerWrapper.post(new Runnable() {

										@Override
										public void run() {
											selectTab(previousTab);
											
											DialogUtils.showMessageBox(
													MultistationActivity.this, 
													getString(R.string.gps_get_location_problems));
											
										}
									});
									
								}
							}
						}
					});
					
					break;

				default:
					break;
				}
			}
		});
	}
	

	
	/**
	 * Runs once per successful catalog load. It wires the shared services and this activity's
	 * callbacks into a new helper, including a fresh fixed pool of four threads.
	 */
	public void setupLoadHelper() {
		
		loaderHelper = new StationLoaderHelper(this, this);
		loaderHelper.setStationProfile(stationProfile);
		loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
		loaderHelper.setImageLoader(imageLoader);
		loaderHelper.setImageDecoder(imageDecoder);
		loaderHelper.setConfig(config);
		loaderHelper.setContext(this);
		loaderHelper.setStorageDAO(storageDAO);
		loaderHelper.setDataManager(dataManager);
		loaderHelper.setAnalyticsHelper(analyticsHelper);
		loaderHelper.setOmnitureHelper(omnitureHelper);
		loaderHelper.setTrafficHelper(trafficHelper);
		loaderHelper.setTestingHelper(testingHelper);
		loaderHelper.setInterstitialController(interstitialController);
		loaderHelper.setAdSyncController(adSyncController);
		loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
		loaderHelper.setExecutor(Executors.newFixedThreadPool(4));
		loaderHelper.setMultistationMaster(multistation);
		loaderHelper.setContinueStartMultistation(continueStartMultistation);
		loaderHelper.setContinueStartMaster(continueStartMaster);
		loaderHelper.setOnSliderMasterLoaded(onSliderMasterLoaded);
		loaderHelper.setOpenMainActivity(openMainActivity);
		loaderHelper.setOnShowErrorMessage(onShowErrorMessage);
		loaderHelper.setStationProfileImageLoaded(stationProfileImageLoaded);
	}

	/**
	 * Defers callMainActivity by one handler post.
	 */
	private void callAdVideo() {
		handlerWrapper.post(new Runnable() {
			
			@Override
			public void run() {
				callMainActivity();
				
			}
		});
	}
	
	private void callMainActivity() {
		
        // The flag blocks a second launch. onSave and onRestore carry it across a save and
        // restore, and onLoad resets it.
        if (!isMainActivityCalled) {
        	isMainActivityCalled = true;
        	
        	handlerWrapper.post(new  Runnable() {
				
				@Override
				public void run() {
					runMainActivity();									
				}
			});
        } else {
            LogFactory.get().e(InterstitialController.class, "Multistation: Problem! - Main activity calls twice!!!");
        }
	}
	
	public void runMainActivity() {
		
		// The current audio controller is released before leaving this screen.
		if (audioServiceController.isInitialized()) {
			audioServiceController.dispose();
		}
		
		if (isFirst) {
			// On first run, isMainStarted makes sure MainActivity is started once, and only while
			// the activity is not closed.
			if (!isMainStarted && !isClosed()) {
				isMainStarted = true;
				
				Intent i = new Intent(MainActivity.class.toString());
				i.setClass(getApplicationContext(), MainActivity.class);

				i.setPackage(getPackageName());
				startActivity(i);
				
				System.gc();
				
				finish();				
			}
		} else {
			
			Intent i = new Intent(MainActivity.class.toString()); 
			// When not on first run, it returns result 600 with an intent naming MainActivity and
			// finishes.
			setResult(600, i);
			
			System.gc();
			
			finish();
		}
	}
	
	
	
	@Override
	protected void onResume() {
		
		// Cleared before super.onResume so a toast can be shown again in this resume.
		errorMessageShowed = false;
		
		super.onResume();
		
		atlasCache.activate();

		if (!isFirst) {
			// The auto-close timer runs only when this screen was opened over an existing session,
			// not on first run.
			autoCloseController.startTimer();	
		}
		
		// Redraws the current list in case data changed while paused.
		if (multistationList.getAdapter() != null) {
			((ArrayAdapter<?>)multistationList.getAdapter()).notifyDataSetChanged();
		}
		
		
	}
	
	@Override
	protected void onLoad() {
		
		super.onLoad();
		
		// A fresh load allows MainActivity to be called again.
		isMainActivityCalled = false;
	}
	
	@Override
	protected void onSave() {
		
		super.onSave();
		
		// Persists the double-launch guard under a fixed key; onRestore reads it back with false
		// as the default.
		preferences
			   .edit()
			   .putBoolean(
					"SHARED_MULTISTATION_IS_MAIN_CALLED", 
					isMainActivityCalled)
			   .commit();
	}
	
	@Override
	protected void onRestore() {
		super.onRestore();
		
		isMainActivityCalled = preferences.getBoolean(
				"SHARED_MULTISTATION_IS_MAIN_CALLED", false);	
		
		LogFactory.get().e(MultistationActivity.class, "Multistation was restored!");
	}
	
	/**
	 * Dismisses the station-load dialog so the user can pick again, then shows at most one toast
	 * per resume.
	 */
	private void showErrorMessage() {
		
		handlerWrapper.post(new Runnable() {
			
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				if (!errorMessageShowed) {
					CustomToast.showToast(MultistationActivity.this, 
							R.string.connection_error);
					
					errorMessageShowed = true;
				}

				
			}
		});
	}

	

	private int getTabType(String tabName) {
		
		// The map is built lazily on first use. Keys are lower case and the lookup lower-cases the
		// tab name, so "Near Me" resolves to NEAR. "stations" and "shows" both map to BY_NAME, and
		// any other name returns UNKNOWN.
		if (tabNamesToIds == null) {
			tabNamesToIds = new HashMap<String, Integer>();
			tabNamesToIds.put("stations".toLowerCase(), Tabs.BY_NAME);
			tabNamesToIds.put("shows".toLowerCase(), Tabs.BY_NAME);
			tabNamesToIds.put("cities".toLowerCase(), Tabs.CITY);
			tabNamesToIds.put("genre".toLowerCase(), Tabs.GENRE);
			tabNamesToIds.put("near me".toLowerCase(), Tabs.NEAR);
		}
		
		Integer result = tabNamesToIds.get(tabName.toLowerCase());

		if (result == null) {
			result = Tabs.UNKNOWN;
		}
		
		return result;
	}
	

	private void showLoadingimage() {
		handlerWrapper.post(new Runnable() {
			
			@Override
			public void run() {
				multistationIndicatiorLayout.setVisibility(View.VISIBLE);
				
				indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImageView.getBackground();

				// The animation is started from a later post on the image view, not right after
				// the background is set.
				indicatorImageView.post(new Runnable() {			
					@Override
					public void run() {
						indicatorAnimation.start();			
					}
				});
			}
		});
	}
	
	private void hideLoadingImage() {
		handlerWrapper.post(new Runnable() {
			
			@Override
			public void run() {
				// The animation is stopped only if a background drawable is present, then the
				// indicator layout is removed.
				AnimationDrawable loadingImage = (AnimationDrawable) indicatorImageView.getBackground();
				
				if (loadingImage != null) {
					loadingImage.stop();
				}
				
				multistationIndicatiorLayout.setVisibility(View.GONE);
				
				
			}
		});
	}
	
	/**
	 * Row holder for the genre and city lists; the click listeners read the row's string from
	 * message.
	 */
	private static class ViewHolder {
		public TextView title;
		public String message;
	}
	
	/**
	 * Genre, city, name and near adapters exist only in full-menu mode, and noFullAdapter only
	 * otherwise, matching the tab types selectTab can reach in each mode.
	 */
	private ListAdapter genreAdapter = null;
	private ListAdapter cityAdapter = null;
	private StationListAdapter nameAdapter = null;
	private StationListAdapter nearAdapter = null;
	private StationListAdapter noFullAdapter = null;
	
	private void createAdapters() {
		// Uses the same full-menu condition as initialize, so the adapters created here are the
		// ones selectTab will ask for.
		if (stationProfile.isFullMultistationMenu() && multistation.getTabs() != null) {

			List<String> itemsGenre = multistation.getGenres();
			genreAdapter = new ArrayAdapter<String>(this, R.layout.multistation_list_item, itemsGenre) {
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					String item = getItem(position);
					ViewHolder holder = null;
					View view = convertView; 
					
					// New rows are inflated with a holder stored in the tag; recycled rows reuse
					// theirs. The click listener is set on the row view itself on each bind.
					if (view == null) {
						holder = new ViewHolder();

						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = inflater.inflate(R.layout.multistation_list_item, null);
						VerticalViewAdapter.disableDrawingCaches(view);

						holder.title = (TextView) view.findViewById(R.id.multistation_item_text);

						view.setTag(holder);
						
					} else {
						holder = (ViewHolder) view.getTag();
						
					}
					
					holder.message = item;
					// The row's click listener opens the genre's station list instead of relying
					// on a list item click.
					view.setOnClickListener(genreOnClick);

					holder.title.setText(item);	
					
					return view;
				}
			};
			
			List<String> itemsCity = multistation.getCites();
			cityAdapter = new ArrayAdapter<String>(this, R.layout.multistation_list_item, itemsCity) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					String item = getItem(position);
					ViewHolder holder = null;
					View view = convertView;
					
					if (view == null) {
						holder = new ViewHolder();
						
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = inflater.inflate(R.layout.multistation_list_item, null);
						VerticalViewAdapter.disableDrawingCaches(view);

						holder.title = (TextView) view.findViewById(R.id.multistation_item_text);
						
						view.setTag(holder);
					} else {
						holder = (ViewHolder) view.getTag();	
					}
					
					holder.message = item;
					
					view.setOnClickListener(cityOnClick);
					
					holder.title.setText(item);
					
					return view;
				}
			};

			// Starts from the empty nearList; loadNearStations fills it later. All three station
			// adapters share nearOnClick.
			nearAdapter = new StationListAdapter(this, R.layout.select_station_item, fillStationsAndPodcasts(this, nearList, isFirst));
			nearAdapter.setProperties(handlerWrapper, getLayoutInflater(), nearOnClick, atlasCache);

			// The by-name tab lists every station in the catalog, ordered by
			// fillStationsAndPodcasts.
			nameAdapter = new StationListAdapter(this, R.layout.select_station_item, fillStationsAndPodcasts(this, multistation.getStations(), isFirst));
			nameAdapter.setProperties(handlerWrapper, getLayoutInflater(), nearOnClick, atlasCache);
		} else {
			
			noFullAdapter = new StationListAdapter(this, R.layout.select_station_item, fillStationsAndPodcasts(this, multistation.getStations(), isFirst));
			noFullAdapter.setProperties(handlerWrapper, getLayoutInflater(), nearOnClick, atlasCache);
		}
	}
	
	private View.OnClickListener genreOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Filters the catalog by the tapped genre and opens SelectStationActivity for a result
			// with REQUEST, passing the list, is_first and the genre name.
			ViewHolder holder = (ViewHolder) v.getTag();
			
			if (holder != null) {
				
				if (holder.message != null) {

					ArrayList<MultistationItem> items = multistation.getStationsByGenre(holder.message);

					SelectMultistationParameters params = new SelectMultistationParameters();
					params.setItems(items);

					Intent intent = new Intent();
					intent.putExtra(SelectMultistationParameters.class.getSimpleName(), params);
					intent.putExtra("is_first", isFirst);
					intent.putExtra("name", holder.message);

					intent.setClass(MultistationActivity.this, SelectStationActivity.class);
					
					startActivityForResult(intent, ActivityResults.REQUEST);
				}
			}
		}
	};
	
	private View.OnClickListener cityOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Same flow as the genre click, filtered by city instead.
			ViewHolder holder = (ViewHolder) v.getTag();
			
			if (holder != null) {
				
				if (holder.message != null) {

					ArrayList<MultistationItem> items = multistation.getStationsByCity(holder.message);
					
					SelectMultistationParameters params = new SelectMultistationParameters();
					params.setItems(items);

					Intent intent = new Intent();
					intent.putExtra(SelectMultistationParameters.class.getSimpleName(), params);
					intent.putExtra("is_first", isFirst);
					intent.putExtra("name", holder.message);
					
					intent.setClass(MultistationActivity.this, SelectStationActivity.class);
					
					startActivityForResult(intent, ActivityResults.REQUEST);
				}
			}
		}
	};

	private View.OnClickListener nearOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			StationListAdapter.ViewHolder holder = (StationListAdapter.ViewHolder) v.getTag();
			
			if (holder != null) {
				Intent intent = new Intent();
				// Station rows skip the selection screen and feed their id straight into
				// onActivityResult, as if SelectStationActivity had returned RESULT_SELECTED.
				intent.putExtra(ActivityResults.EXTRA_ID, holder.id);
				
				onActivityResult(ActivityResults.REQUEST, ActivityResults.RESULT_SELECTED, intent);
			}
		}
	};
	
	
	
	public void openMainActivity(MultistationItem item) {
		
		// The interstitial poll timer is stopped before the station load starts. The dialog cannot
		// be cancelled and stays up until a load error or onPause while finishing.
		interstitialController.stopPollTimer();
		
		progressDialog = ProgressDialog.show(MultistationActivity.this, 
				getString(R.string.load_station_message_header),
				getString(R.string.load_station_message_label) + item.getDisplayStationName());
		
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		TextView message = (TextView) progressDialog.findViewById(android.R.id.message);
		// The loading message is centered under the spinner.
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// The helper's callbacks complete the flow: openMainActivity on success,
		// onShowErrorMessage on failure.
		loaderHelper.useSelectedMultiStation(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == ActivityResults.REQUEST) {
			switch (resultCode) {
			case ActivityResults.RESULT_SELECTED:

				if (data != null) {
					String stationId = data.getStringExtra(ActivityResults.EXTRA_ID);
					
					// Picking the station already last played returns RESULT_BACK and finishes
					// rather than reloading it.
					if (stationId.equalsIgnoreCase(multistation.getLastPlayedStationId())) {

						setResult(ActivityResults.RESULT_BACK, null);
						finish();
					} else {
						
						final MultistationItem station = multistation.getStationByStationId(stationId);
						// An id missing from the catalog is logged and the selection is ignored.
						if (station == null) {
							LogFactory.get().e(MultistationActivity.class, "Selected station not find, stationId=" + stationId);
							return;
						}
						// Podcasts open the episode screen and other stations go through the
						// station load. Both are posted to the handler rather than run inside the
						// result callback.
						if (station.isPodcast()){
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									openPodastActivity(station);
								}
							});

						}else {
							handlerWrapper.post(new Runnable() {

								@Override
								public void run() {
									openMainActivity(station);
								}
							});
						}
					}
				}

				break;
			case ActivityResults.RESULT_NOW:

				// RESULT_NOW is passed on to the caller as RESULT_BACK.
				setResult(ActivityResults.RESULT_BACK, null);
				finish();

				break;
				
				
			default:
				break;
			}
		}
	}

	private void openPodastActivity(MultistationItem item) {
		// Carries the podcast description lines and next-screen URL as extras, sends an analytics
		// event, then closes this picker.
		Intent podcast = new Intent();
		podcast.putExtra("isVideo", false);
		podcast.putExtra("EXTRA_PODCAST_ADDITONAL_DESCRIPTION", item.get_podcastLine3());
		podcast.putExtra("EXTRA_PODCAST_DESCRIPTION", item.get_podcastLine2());
		podcast.putExtra("SHARED_NEXT_SCREEN_URL", item.get_podcastNextScreenUrl());
		
		podcast.setClass(MultistationActivity.this, PodcastEpisodeActivity.class);
		podcast.setPackage(getPackageName());
		MirabexAppUtils.openActivity(this,  PodcastEpisodeActivity.class, podcast);
		GoogleAnalytics.sendEvent(this,  "podcasts_android");
		
		finish();
	}

	@Override
	protected void onDestroy() {
		
		// Drops the indicator drawable and disposes the loader helper before the base teardown.
		if (indicatorImageView != null) {
			indicatorImageView.setBackgroundDrawable(null);
		}
		
		if (loaderHelper != null) {
			loaderHelper.dispose();
			
			loaderHelper = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_BACK.
		setResult(ActivityResults.RESULT_BACK, null);
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pending cache loads are cancelled on every pause.
		atlasCache.cancelAll();
		
		
		// The non-cancelable load dialog is dismissed here only when the activity is finishing, so it
		// survives a plain pause.
		if (isFinishing() && progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any key event restarts the auto-close countdown.
		autoCloseController.reset();
		
		return super.dispatchKeyEvent(event);
	}
	
	
	/**
	 * Splits the source into stations and podcasts, keeping their order. With isOnlyStations only
	 * the stations are returned. Otherwise the result is the stations, then a divider item titled
	 * from resources, then the podcasts; the divider is added only if there are podcasts. For
	 * example, [S1,P1,S2] gives [S1,S2,divider,P1], or [S1,S2] when only stations are wanted. An
	 * empty source gives an empty list.
	 */
	public static ArrayList<MultistationItem> fillStationsAndPodcasts(Context context, List<MultistationItem> source, boolean isOnlyStations){
		ArrayList<MultistationItem> stations = new ArrayList<MultistationItem>();
		ArrayList<MultistationItem> podcasts = new ArrayList<MultistationItem>();
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		
		for (MultistationItem multistationItem : source) {
			if (multistationItem.isPodcast()){
				podcasts.add(multistationItem);
			}else {
				stations.add(multistationItem);
			}
		}
		if (isOnlyStations){
			result = stations;
		}else{
			result.addAll(stations);
			if (podcasts.size() > 0){
				MultistationItem add = new MultistationItem();
				add.setText1(context.getString(R.string.multistation_list_item_divider_title));
				add.setDivider(true);
				result.add(add);
				result.addAll(podcasts);
			}
		}
		return result;
	}
	
}
