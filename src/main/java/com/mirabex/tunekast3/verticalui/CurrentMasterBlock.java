/*
 * Shows what is currently playing as one clickable line, taking the item from a source that
 * depends on the station type read at initialization. For type 0 it listens to the current-playing
 * manager and shows the first item of its last loaded master. For type 3 it listens for episode
 * changes from the podcast player and shows the chosen slider item. Listener callbacks only post
 * the completion flag to the controller's handler, and the view is rebuilt through
 * `CurrentMasterFactory` in `setupCompleteView`. A click sends a local broadcast carrying the
 * selected item's action, URL, text and image; `clear` and `stopLoadData` remove the listeners
 * again.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.PodcastAppPlayer;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;

public class CurrentMasterBlock extends BlockItem implements VerticalUiController.ActivityListener {

	@Inject
	private VerticalUiController controller;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	/**
	 * Set through handler posts from `updateContent` and `notifyUpdate`; reset by `clear`.
	 */
	private boolean isComplete = false;

	/**
	 * Only 0 and 3 select an item; any other value leaves the selection null. `clear` resets it to
	 * 0.
	 */
	private int stationType;

	private PodcastAppPlayer podcastAppPlayer;

	/**
	 * Overrides the audio service's current episode in `getCurrentSliderMasterItem`; `clear`
	 * resets it.
	 */
	private SliderMasterItem lastSelectedSlider = null;

	/**
	 * Stores the changed episode as a slider item before flagging the update, so the next rebuild
	 * shows it.
	 */
	private RunnableWithParams<DownloadItem> sliderListener = new RunnableWithParams<DownloadItem>() {
		public void run() {
			lastSelectedSlider = AudioServiceController.downloadsItemToSliderItem(getParam());
			notifyUpdate();

		}

	};

	/**
	 * The passed model is ignored; the manager's last loaded master is read again when the view is
	 * rebuilt.
	 */
	private RunnableWithParams<CurrentMaster> updateCurrentMasterRunnable = new RunnableWithParams<CurrentMaster>() {

		public void run() {
			notifyUpdate();
		}

	};

	private ArrayList<BlockLine> blockPostions;

	@Override
	public void initialize(Context context) {
		super.initialize(context);
		stationType = controller.getMainActivity().getStationProfile().getStationType();
		// Only type 0 registers here; type 3 attaches its episode listener later, in
		// `initializeCurrentMaster`.
		if(stationType == 0) {
			controller.registerActivityListener(this);
			controller.getMainActivity().getCurrentPlayingManager()
					.registerListener(updateCurrentMasterRunnable);
		} else if(stationType == 3) {
		}
	}

	@Override
	public boolean isComplete() {
		return isComplete && state != 15;
	}

	/**
	 * Returns null until `initializeCurrentMaster` has set the podcast player. Without a chosen
	 * slider, it looks up the service's current episode in the player's slider by id.
	 */
	private SliderMasterItem getCurrentSliderMasterItem() {
		SliderMasterItem result = null;
		if (podcastAppPlayer != null) {
			if (lastSelectedSlider != null) {
				result = lastSelectedSlider;
			} else {
				DownloadItem item = controller.getMainActivity().getAudioServiceController()
						.getCurrentEpisode();
				if (item != null) {
					result = PodcastAppPlayer.getSliderItemByIdOrFirst(
							podcastAppPlayer.getSlider(), item.getId());
				}
			}
		}
		return result;
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition) {
		VerticalItemView view = new VerticalItemView(context);

		// The size is also stored with `setSize`, so `updateCompleteView` can add its content at
		// the same size.
		int viewStartWidth = getNearlyWidth(factory.getUiCalculations());
		int viewStartHeight = getNearlyHeight(factory.getUiCalculations());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(viewStartWidth, viewStartHeight);

		view.setLayoutParams(params);
		view.setSize(viewStartWidth, viewStartHeight);
		view.initialize();
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CurrentMasterFactory.CurrentPlayingDisplayableItem selectedItem = null;
				if (stationType == 0) {
					CurrentMaster curr = controller.getMainActivity().getCurrentPlayingManager()
							.getLastLoaded();
					// Guards against an empty master before taking its first item.
					if (curr != null && curr.getSize() > 0) {
						selectedItem = curr.getCurrentMasterItem(0);
					}
				} else if (stationType == 3) {
					selectedItem = getCurrentSliderMasterItem();
				}

				// No broadcast is sent when no item can be resolved.
				if (selectedItem != null) {
					final Intent intent = new Intent();
					intent.setAction("com.mirabex.SAMPLEFM.sliderOrCurrentMasterItemClicked");
					intent.putExtra("action_type",
							selectedItem.playDisplayableGetCellAtmType());
					intent.putExtra("action_url",
							selectedItem.playDisplayableGetCellAtmUrl());
					intent.putExtra("line1",
							selectedItem.playDisplayableGetTitle());
					intent.putExtra("line2",
							selectedItem.playDisplayableGetDescription());
					intent.putExtra("img_url",
							selectedItem.playDisplayableGetCellImageUrl());
					intent.putExtra("img_md5",
							selectedItem.playDisplayableGetCellImageMd5());
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			}
		});
		return view;
	}

	@Override
	protected void setupCompleteView(BlockLine blockPosition, VerticalItemView view) {
		if (blockPosition != null && view != null) {
			if (view != null) {
				// The loading background set here is replaced at once, because
				// `updateCompleteView` resets it to 0.
				view.setBackgroundResource(R.drawable.loading);
			}
			updateCompleteView(blockPosition, false, null, view);
			// Runs after the first fill, so on type 3 that first fill happens before the player is
			// set and shows no selected item.
			initializeCurrentMaster();
		}
	}

	@Override
	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
		if (view != null) {
			view.removeAllViews();
			view.setBackgroundResource(R.drawable.loading);
		}

	}

	private void updateCompleteView(BlockLine blockPosition, boolean withAnimation,
			Runnable callback, VerticalItemView view) {
		// The content is rebuilt from scratch each time rather than updated in place.
		view.removeAllViews();
		view.setBackgroundResource(0);
		CurrentMasterFactory.CurrentPlayingDisplayableItem selectedItem = null;
		if (stationType == 0) {
			CurrentMaster currentMaster = controller.getMainActivity()
					.getCurrentPlayingManager().getLastLoaded();
			// A null master leaves `selectedItem` null, and the factory receives it as null.
			if (currentMaster != null)
				selectedItem = currentMaster.getCurrentMasterItem(0);
		} else if (stationType == 3) {
			selectedItem = getCurrentSliderMasterItem();
		}
		CurrentMasterFactory currentMasterFactory = new CurrentMasterFactory(context, selectedItem,
				controller.getCurrentMasterAtlasCache(), controller.getHandler(), controller
				.getViewFactory().getUiCalculations().getScreenWidth());
		View containedCurrentMasterView = currentMasterFactory.createPage(0);
		view.addView(containedCurrentMasterView, view.getViewWidth(), view.getViewHeight());

	}

	private void initializeCurrentMaster() {
		// One-time setup; the flag stops the episode listener from being registered twice.
		if (!initialized) {
			initialized = true;
			LogFactory.get().i(CurrentMasterBlock.class, "initialized");
			if(stationType == 3) {
				podcastAppPlayer = (PodcastAppPlayer) controller.getMainActivity().getUiManager()
						.getPlayer(25);
				podcastAppPlayer.registerEpisodeChangedListener(sliderListener);
			}
		}
	}

	@Override
	public void updateContent(HandlerWrapper handler) {
		// Type 0 posts completion to the controller's handler, other types to the handler passed
		// in.
		if (stationType == 0) {
			initializeCurrentMaster();
			controller.getHandler().post(new Runnable() {
				@Override
				public void run() {
					isComplete = true;
				}
			});
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					LogFactory.get().i(CurrentMasterBlock.class, "Podcast app - ready, update");
					isComplete = true;
				}
			});
		}
	}

	/**
	 * Volatile, so a change to this flag is seen by every thread that reads it.
	 */
	private volatile boolean initialized = false;

	@Override
	public void onResume(Activity activity) {
		if(initialized) {
			// Only tracked after initialization; events before that are ignored.
			resumed = true;
		}
	}

	@Override
	public void onPause(Activity activity) {
		if(initialized) {
			LogFactory.get().i(CurrentMasterBlock.class, "paused");
			resumed = false;
		}
	}

	private boolean resumed = false;

	/**
	 * Called by both listeners; the flag is written from a post to the controller's handler, not
	 * from the listener's thread.
	 */
	public void notifyUpdate() {
		LogFactory.get().i(CurrentMasterBlock.class, "model updated");
		controller.getHandler().post(new Runnable() {
			@Override
			public void run() {
				isComplete = true;
			}
		});
	}

	@Override
	public int getType() {
		return -1;
	}

	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		blockPostions = super.createBlockPositions(uiCalculations);
		if (blockPostions.size() > 0) {
			// Marks the first line as the start of the block.
			blockPostions.get(0).setBlockStart(true);
		}
		return blockPostions;
	}

	@Override
	public void clear() {
		// Unregisters using the old `stationType` before resetting it to 0, so a later
		// `stopLoadData` takes the type 0 branch.
		if (initialized && state != 15) {
			state = 15;
			isComplete = false;
			lastSelectedSlider = null;
			controller.unregisterActivityListener(this);
			if(stationType == 0) {
				controller.getMainActivity().getCurrentPlayingManager()
						.unregisterListener(updateCurrentMasterRunnable);
			} else if(podcastAppPlayer != null) {
				podcastAppPlayer.unregisterEpisodeChangedListener(sliderListener);
				podcastAppPlayer = null;
			}
			stationType = 0;
			blockPostions.clear();
		}
	}

	@Override
	public void stopLoadData() {
		// Runs whether or not the block was initialized, and leaves `state` and `isComplete`
		// unchanged.
		controller.unregisterActivityListener(this);
		if(stationType == 0) {
			controller.getMainActivity().getCurrentPlayingManager()
					.unregisterListener(updateCurrentMasterRunnable);
		} else if(podcastAppPlayer != null) {
			podcastAppPlayer.unregisterEpisodeChangedListener(sliderListener);
			podcastAppPlayer = null;
		}
	}
}
