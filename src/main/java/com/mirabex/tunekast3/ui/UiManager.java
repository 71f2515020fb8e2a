/*
 * Keeps a single registry of UI controllers grouped by category, builds and rewires them for
 * activities, and routes messages and back presses to them. Each create method first looks for an
 * existing controller of the requested class in its category. It finalizes and reuses that
 * controller, or builds, injects and registers a new one, then sets its view, handler and data
 * before calling setupView and initialize. receiveMessage and receiveAll forward messages to
 * UiController.onMessage, which filters by action. A separate per-activity stack of controllers,
 * guarded by synchronized blocks, decides which controller handles a back press, starting from the
 * most recently added.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;

import roboguice.RoboGuice;

@Singleton
public class UiManager {

	/**
	 * Carries the message fields into a runnable posted to a handler; UiController.onMessage
	 * subclasses it anonymously to deliver the message to its listeners later.
	 */
	public static abstract class MessageRunnable implements Runnable {
		protected int category;
		protected int action;
		protected Bundle bundle;
		
		public MessageRunnable(int category, int action, Bundle bundle) {
			this.category = category;
			this.action = action;
			this.bundle = bundle;
		}
	}

	private Context context;
	/**
	 * Category to controllers in insertion order; getPlayer returns the first entry, and a
	 * category is removed from the map when its last controller is removed.
	 */
	private HashMap<Integer, ArrayList<UiController>> playersByCategory;
    /**
     * Per-activity stack of controllers asked on a back press, last added first. Entries are keyed
     * by the Activity instance and stay until removeControllerFromBackPressedStack empties them.
     */
    private HashMap<Activity, ArrayList<UiController>> backPressedStacks;
	@Inject
	private TestingHelper testingHelper;
	
	/**
	 * Stores the application context rather than the one passed in; it is used only to inject
	 * members into newly built controllers.
	 */
	@Inject
    public UiManager(Context context) {
		this.context = context.getApplicationContext();
		playersByCategory = new HashMap<Integer, ArrayList<UiController>>();
        backPressedStacks = new HashMap<Activity, ArrayList<UiController>>();
	}
    
    /**
     * A null activity or controller is ignored. Adding the same controller twice puts it on the
     * stack twice.
     */
    public void addControllerToBackPressedStack(Activity activity, UiController controller) {
        if (activity == null || controller == null) {
            return;
        }
        
        synchronized (this) {
            ArrayList<UiController> stack = backPressedStacks.get(activity);
            if (stack == null) {
                stack = new ArrayList<UiController>();
                backPressedStacks.put(activity, stack);
            }
            stack.add(controller);
        }
    }
    
    /**
     * Returns true whenever the activity has a stack, even if the controller was not in it, and
     * false for null arguments or an activity with no stack. An emptied stack is dropped from the
     * map, so the next add starts a fresh list.
     */
    public boolean removeControllerFromBackPressedStack(Activity activity, UiController controller) {
        boolean result = false;
        if (activity == null || controller == null) {
            return false;
        }
        
        synchronized (this) {
            ArrayList<UiController> stack = backPressedStacks.get(activity);
            if (stack != null) {
                stack.remove(controller);
                if (stack.isEmpty()) {
                    backPressedStacks.remove(activity);
                }
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Asks controllers from the top of the stack downward until one reports handled. Removing at
     * controllerIndex and then decrementing it only shifts entries above the index, which were
     * already visited. Example: with stack [A, B, C], C returns NOT_HANDLED_REMOVE and is removed,
     * and the index moves to 1. B then returns HANDLED_NOT_REMOVE, so the loop stops, the stack is
     * [A, B] and the method returns true.
     */
    public boolean handleBackPressed(Activity activity) {
        boolean handled = false;
        synchronized (this) {
            ArrayList<UiController> stack = backPressedStacks.get(activity);
            if (stack != null) {
                int controllerIndex = stack.size() - 1;
                while (!handled && controllerIndex >= 0) {
                    if (stack.size() <= 0) {
                        break;
                    }
                    UiController controller = stack.get(controllerIndex);
                    int res = controller.handleBackPressed(activity);
                    
                    handled = UiController.BackPressedResult.handled(res);
                    
                    if (UiController.BackPressedResult.needRemove(res)) {
                        // A stack emptied here stays in the map, unlike in
                        // removeControllerFromBackPressedStack.
                        stack.remove(controllerIndex);
                    }
                    // walk down the stack towards the bottom
                    controllerIndex--;
                }
            }
        }
        return handled;
    }
	
	/**
	 * Returns the first controller registered for the category, or null when there is none.
	 */
	public UiController getPlayer(int category) {
		UiController player = null;
		ArrayList<UiController> list = playersByCategory.get(category);
		if (list != null && list.size() > 0) {
			player = list.get(0);
		}
		return player;
	}
	
	/**
	 * Returns the live list, so changes to it change the registry; returns null for a category
	 * with no controllers.
	 */
	public ArrayList<UiController> getPlayers(int category) {
		ArrayList<UiController> list = playersByCategory.get(category);				
		return list;
	}
	
	/**
	 * Returns the first controller in the category that is an instance of classObject, subclasses
	 * included, or null if none matches.
	 */
	public UiController playerOfClass(int category, Class classObject) {
		UiController player = null;
		ArrayList<UiController> list = playersByCategory.get(category);
		if (list != null) {
			for (UiController item : list) {
				if (classObject.isInstance(item)) {
					player = item;
					break;
				}
			}			
		}
		return player;
	}
	
	/**
	 * Creates the list on first use. There is no duplicate check, so adding the same controller
	 * again makes it receive each message twice.
	 */
	public void addPlayer(int category, UiController player) {
		ArrayList<UiController> list = playersByCategory.get(category);
		if (list == null) {
			list = new ArrayList<UiController>();
		}
		list.add(player);
		playersByCategory.put(category, list);
	}
	
	/**
	 * Returns whether the controller was found; an emptied list is removed, so getPlayers then
	 * returns null for that category.
	 */
	public boolean removePlayer(int category, UiController player) {
		boolean res = false;
		ArrayList<UiController> list = playersByCategory.get(category);
		if (list != null) {
			res = list.remove(player);
			if (list.size() == 0) {
				playersByCategory.remove(category);
			}
		}
		return res;
	}

	/**
	 * A reused instance is finalized and then rebound to the new activity's main_player view. All
	 * setters run before setupView and initialize, so both see the activity, handler, view and
	 * CurrentPlayingManager.
	 */
	public void createRadioPlayer(BaseActivity activity, HandlerWrapper handler, CurrentPlayingManager currentPlayingManager) {
		RadioPlayer player = (RadioPlayer) playerOfClass(UiController.Category.RADIO_PLAYER, RadioPlayer.class);
		if (player == null) {
			player = new RadioPlayer();		
			RoboGuice.injectMembers(context, player);
			// prepareTestData's return value replaces the player before it is registered, so the
			// registered object is whatever that call returns.
			player = testingHelper.prepareTestData(6000, player, UiController.Category.RADIO_PLAYER);
			addPlayer(player.getCategory(), player);
		} else {
			player.finalize();
		}
		
		View view = activity.findViewById(R.id.main_player);		
		player.setActivity(activity);
		view = testingHelper.prepareTestData(6001, view, UiController.Category.RADIO_PLAYER);
		player.setCurrentPlayingManager(currentPlayingManager);
		player.setHandler(handler);
		player.setView(view);		
		player.setupView();
		testingHelper.test(6002, player, UiController.Category.RADIO_PLAYER);
		player.initialize();
		testingHelper.test(6003, player, UiController.Category.RADIO_PLAYER);
		
		checkMuteVolume(player);
	}
	
	/**
	 * Follows the same flow as createRadioPlayer, but for the podcast app category and with a
	 * slider instead of a CurrentPlayingManager.
	 */
	public void createPodcastAppPlayer(MainActivity activity, HandlerWrapper handler, SliderMaster slider) {
		PodcastAppPlayer player = (PodcastAppPlayer) playerOfClass(UiController.Category.PODCAST_APP_PLAYER, PodcastAppPlayer.class);
		if (player == null) {
			player = new PodcastAppPlayer();		
			RoboGuice.injectMembers(context, player);
			player = testingHelper.prepareTestData(6000, player, UiController.Category.PODCAST_APP_PLAYER);
			addPlayer(player.getCategory(), player);
		} else {
			player.finalize();
		}
		
		View view = activity.findViewById(R.id.main_player);		
		player.setActivity(activity);
		view = testingHelper.prepareTestData(6001, view, UiController.Category.PODCAST_APP_PLAYER);
		player.setHandler(handler);
		player.setView(view);
        player.setSlider(slider);
		player.setupView();
		testingHelper.test(6002, player, UiController.Category.PODCAST_APP_PLAYER);
		player.initialize();
		testingHelper.test(6003, player, UiController.Category.PODCAST_APP_PLAYER);
		
		checkMuteVolume(player);
	}
	
	/**
	 * Raises a zero volume to a quarter of the maximum using integer division; for example, a
	 * maximum of 15 gives 3. Any non-zero volume is left unchanged.
	 */
	private void checkMuteVolume(UiController player) {
		int volume = player.getAudioController().getVolume();
		if (volume == 0) {
			volume = player.getAudioController().getMaxVolume() / 4;
			player.getAudioController().setVolume(volume);
		}
	}

	/**
	 * Uses the episode activity's own handler and copies the pre-roll settings from downloadItem,
	 * so downloadItem must not be null. Unlike the two player methods above, this one does not
	 * call checkMuteVolume.
	 */
	public PodcastPlayer createPodcastPlayer(EpisodeActivity activity,
			DownloadItem downloadItem, boolean disableNextPrevEbisodes) {
		PodcastPlayer player = (PodcastPlayer) playerOfClass(UiController.Category.PODCAST_PLAYER, PodcastPlayer.class);
		if (player == null) {
			player = new PodcastPlayer();		
			RoboGuice.injectMembers(context, player);
			player = testingHelper.prepareTestData(6000, player, UiController.Category.PODCAST_PLAYER);
			addPlayer(player.getCategory(), player);
		} else {
			player.finalize();
		}
		
		View view = activity.findViewById(R.id.episode_player_relative_layout);
		view = testingHelper.prepareTestData(6001, view, UiController.Category.PODCAST_PLAYER);
		player.setHandler(activity.getHandlerWrapper());
		player.setView(view);
		player.setPodcast(downloadItem);
        player.setPrerollUrl(downloadItem.getPodcastPreRollAudioUrl());
        player.setPreRollAudioVideoState(downloadItem.getPodcastPreRollAudioVideoState());
        player.setPreRollVideoInterval(downloadItem.getPodcastPreRollVideoPeriod());
        player.setPreRollVideoParameters(downloadItem.getAdInterstitialData());
		player.setDisableNextPrevEpisodes(disableNextPrevEbisodes);
		player.setEpisodeActivity(activity); 
		player.setupView();
		testingHelper.test(6002, player, UiController.Category.PODCAST_PLAYER);
		player.initialize();
		testingHelper.test(6003, player, UiController.Category.PODCAST_PLAYER);

		return player;
	}

	/**
	 * The order differs from the players: initialize runs before setActivity and setupView.
	 * initialize therefore sees the handler, view and navigation control, but not the activity.
	 */
	public MenuController createMainMenu(Activity activity, HandlerWrapper handler, NavigationControl navigationControl) {		
		MenuController menuController = (MenuController) playerOfClass(UiController.Category.MAIN_MENU, MenuController.class);
		if (menuController == null) {
			menuController = new MenuController();
			RoboGuice.injectMembers(context, menuController);
			menuController = testingHelper.prepareTestData(6000, menuController, UiController.Category.MAIN_MENU);
			addPlayer(menuController.getCategory(), menuController);
		} else {
			menuController.finalize();
		}
		
		View view = activity.findViewById(R.id.mainRoot);
		view = testingHelper.prepareTestData(6001, view, UiController.Category.MAIN_MENU);
		menuController.setHandler(handler);
		menuController.setView(view);		
		menuController.setNavigationControl(navigationControl);
		menuController.initialize();		
		testingHelper.test(6003, menuController, UiController.Category.MAIN_MENU);
		menuController.setActivity(activity);			
		menuController.setupView();
		testingHelper.test(6002, menuController, UiController.Category.MAIN_MENU);
		
		return menuController;
	}

	/**
	 * The lookup category follows stationType, so a car mode player registered under the other
	 * category is not found, and a new one is built instead.
	 */
	public CarModePlayer createCarModePlayer(ViewGroup carModeParent, MainActivity activity, int stationType) {
		// station type 3 is served by the podcast app player category
		int playerCategory = stationType == 3 ? UiController.Category.PODCAST_APP_PLAYER : UiController.Category.RADIO_PLAYER;

		CarModePlayer player = (CarModePlayer) playerOfClass(playerCategory, CarModePlayer.class);
		if (player == null) {
			player = new CarModePlayer();
			RoboGuice.injectMembers(context, player);
			// getCategory depends on the station type
			player.setStationType(stationType);
			addPlayer(player.getCategory(), player);
		} else {
			player.finalize();
		}

		// A view is created and added to carModeParent on every call, and the parent is then made
		// visible; here initialize runs before setupView.
		View view = player.createView(carModeParent);
		player.setStationType(stationType);
		player.setView(view);
		carModeParent.addView(view);
		carModeParent.setVisibility(View.VISIBLE);
		player.setMainActivity(activity);
		player.setHandler(activity.getHandlerWrapper());
		player.initialize();
		player.setupView();
		return player;
	}

	/**
	 * Checks the radio category first and falls back to the podcast app category, so at most one
	 * car mode player is removed per call.
	 */
	public boolean removeCarModePlayer() {
		int playerCategory = UiController.Category.RADIO_PLAYER;

		CarModePlayer player = (CarModePlayer) playerOfClass(playerCategory, CarModePlayer.class);
		if (player == null) {
			playerCategory = UiController.Category.PODCAST_APP_PLAYER;
			player = (CarModePlayer) playerOfClass(playerCategory, CarModePlayer.class);
		}

		boolean hasPlayer = player != null;
		if (hasPlayer) {
			player.finalize();
			removePlayer(playerCategory, player);
		}
		return hasPlayer;
	}

	/**
	 * The view is created on every call, sized to fill mainRoot and aligned to its bottom. Every
	 * share field is set before initialize and setupView run.
	 */
	public ShareController createShareMenu(Activity activity, HandlerWrapper handler, ViewGroup mainRoot, int type, String trackName, String logoUrl, String url, String titleOfShare, String stationName) {
		ShareController shareController = (ShareController) playerOfClass(UiController.Category.SHARE, ShareController.class);
		if (shareController == null) {
			shareController = new ShareController();
			RoboGuice.injectMembers(context, shareController);			
			addPlayer(shareController.getCategory(), shareController);
		} else {
			shareController.finalize();
		}
		
		View view = shareController.createView(mainRoot);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.setLayoutParams(rlp);
		shareController.setView(view);
		mainRoot.addView(view);
        mainRoot.setVisibility(View.VISIBLE);
		shareController.setHandler(handler);
		shareController.setActivity(activity);
        shareController.setLogoUrl(logoUrl);
        shareController.setTrackName(trackName);
        shareController.setStationName(stationName);
		shareController.setTitleOfShare(titleOfShare);
		shareController.setType(type);
		shareController.setUrlForBrowser(url);
		shareController.initialize();
		shareController.setupView();
		
		return shareController;
	}

	/**
	 * Finalizes and unregisters the share controller if there is one, and returns whether one was
	 * found.
	 */
	public boolean removeShareMenu() {
		ShareController shareController = (ShareController) playerOfClass(UiController.Category.SHARE, ShareController.class);
		boolean hasPlayer = shareController != null;
		if (hasPlayer) {
			shareController.finalize();
			removePlayer(UiController.Category.SHARE, shareController);
		}
		return hasPlayer;
	}

	/**
	 * Delivers the message to every controller in the category; each controller posts it only if
	 * it has listeners for the action.
	 */
	public void receiveMessage(int category, int action, Bundle bundle) {		
		ArrayList<UiController> list = playersByCategory.get(category);
		if (list != null) {
			for (UiController player : list)	{			
				player.onMessage(category, action, bundle);
			}
		}
	
	}

	/**
	 * Broadcasts to every registered controller whatever its own category, passing the given
	 * category on unchanged.
	 */
	public void receiveAll(int category, int action, Bundle bundle) {
		for (ArrayList<UiController> list : playersByCategory.values()) {
			for (UiController player : list)	{			
				player.onMessage(category, action, bundle);
			}			
		}
	}	
	
	/**
	 * Finalizes every controller and empties the registry; the back-pressed stacks are left
	 * untouched.
	 */
	public void finalization() {
		for (ArrayList<UiController> list : playersByCategory.values()) {
			for (UiController player : list)	{
				player.finalize();
			}
			list.clear();
		}
		playersByCategory.clear();
	}

	/**
	 * Null is ignored; otherwise the player is finalized before it is removed from the podcast
	 * category.
	 */
	public void removePodcastPlayer(PodcastPlayer podcastPlayer) {
		if (podcastPlayer != null){
			podcastPlayer.finalize();
			removePlayer(UiController.Category.PODCAST_PLAYER, podcastPlayer);
		}
	}

	/**
	 * Unlike the other create methods, this sets no view or handler; only the activity is set
	 * before initialize and setupView.
	 */
	public VerticalUiShareUiController createVerticalUiShareController(BaseAdActivity activity) {
        VerticalUiShareUiController manager = (VerticalUiShareUiController)
                playerOfClass(UiController.Category.VERTICAL_UI_SHARE,
                VerticalUiShareUiController.class);
        if (manager == null){
            manager = new VerticalUiShareUiController();
            RoboGuice.injectMembers(context, manager);
            addPlayer(manager.getCategory(), manager);
        } else {
            manager.finalize();
        }

        manager.setActivity(activity);
        manager.initialize();
        manager.setupView();

        return manager;
	}
}
