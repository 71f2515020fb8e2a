/*
 * Holds the state of one current-playing block and tells the list to redraw it when the playing
 * content changes. prepare runs only while state is 0: it reads the station type and subscribes to
 * the current playing manager for type 0, or, through a posted runnable, to the podcast player's
 * episode changes for type 3. Each change ends in notifyUpdate, which posts a redraw of the
 * block's lines to the handler. clear removes the subscription and detaches the data from its
 * controller and lines.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.PodcastAppPlayer;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

public class CurrentPlayingBlockData extends VereticalUiBlockData {
  private int stationType;
  private SliderMasterItem lastSelectedSlider = null;
  private PodcastAppPlayer podcastAppPlayer;
  private boolean topSliderReady = false;

  public CurrentPlayingBlockData(BlockItemController controller, PageMasterItem pageItem) {
    super(controller, pageItem);
    // State 0 means not prepared; prepare and notifyUpdate set state 2, and clear sets it back to
    // 0.
    state = 0;
  }

  public void prepare() {
    if (state == 0) {
      // Setting state 2 first makes any later prepare call do nothing.
      state = 2;

      stationType = controller.getFactory().getMainActivity().getStationProfile().getStationType();

      if (stationType == 0) {
        controller.getFactory().getMainActivity().getCurrentPlayingManager().registerListener(updateCurrentMasterRunnable);
      } else if (stationType == 3) {
        // The player is fetched on the handler's thread; the controller check skips the work if
        // clear has already nulled the controller.
        controller.getFactory().getHandler().post(new Runnable() {
          @Override
          public void run() {
            if (controller == null) return;
            podcastAppPlayer = (PodcastAppPlayer) controller.getFactory().getMainActivity().getUiManager().getPlayer(25);
            podcastAppPlayer.registerEpisodeChangedListener(sliderListener);
          }
        });
      }

      LogFactory.get().i(CurrentMasterBlock.class, "initialized");
      notifyUpdate();
    }
  }

  private RunnableWithParams<DownloadItem> sliderListener = new RunnableWithParams<DownloadItem>() {
    @Override
    public void run() {
      // Keeps the episode passed by the player, converted to a slider item, then asks for a
      // redraw.
      lastSelectedSlider = AudioServiceController.downloadsItemToSliderItem(getParam());
      notifyUpdate();
    }
  };

  private RunnableWithParams<CurrentMaster> updateCurrentMasterRunnable = new RunnableWithParams<CurrentMaster>() {
    @Override
    public void run() {
      // The new CurrentMaster is not kept; the controller reads the last loaded one again when it
      // redraws.
      notifyUpdate();
    }
  };

  private SliderMasterItem getCurrentSliderMasterItem() {
    SliderMasterItem res = null;
    //top slider
    if (podcastAppPlayer != null) {
      if (lastSelectedSlider == null) {
        DownloadItem currentEpisode = controller.getFactory().getMainActivity().getAudioServiceController().getCurrentEpisode();
        if (currentEpisode != null) {
          res = PodcastAppPlayer.getSliderItemByIdOrFirst(podcastAppPlayer.getSlider(), currentEpisode.getId());
        }
      } else {
        res = lastSelectedSlider;
      }
    }
    return res;
  }

  @Override
  public void resume() {
  }

  @Override
  public void pause() {
  }

  public void notifyUpdate() {
    LogFactory.get().i(CurrentMasterBlock.class, "model updated");

    // Posting keeps adapter notifications on the handler's thread, and the null check drops
    // updates that arrive after clear.
    controller.getFactory().getHandler().post(new Runnable() {
      @Override
      public void run() {
        if (controller == null) return;
        state = 2;
        // If the first line is bound, only the block's rows starting at its position are
        // refreshed; otherwise the whole adapter is notified.
        if (lines.size() > 0 && lines.get(0).getViewHolder() != null) {
          lines.get(0).getViewHolder().getAdapter().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
        } else {
          controller.getFactory().notifyAdapterDataChanged();
        }
      }
    });
  }

  public int getStationType() {
    return stationType;
  }

  @Override
  public void clear() {
    // Only prepared data is torn down, so a second clear does nothing.
    if (state == 2) {
      state = 0;
      lastSelectedSlider = null;
      if (stationType == 0) {
        controller.getFactory().getMainActivity().getCurrentPlayingManager().unregisterListener(updateCurrentMasterRunnable);
      } else {
        if (podcastAppPlayer != null) {
          podcastAppPlayer.unregisterEpisodeChangedListener(sliderListener);
          podcastAppPlayer = null;
        }
      }
      stationType = 0;
      pageItem = null;
      lines.clear();
      controller = null;
      modelAdapter = null;
      uiAdapter = null;
    }
  }
}
