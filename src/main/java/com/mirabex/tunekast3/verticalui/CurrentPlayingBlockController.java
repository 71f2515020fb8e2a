/*
 * Builds and refreshes a single full-width row that shows what is currently playing, choosing its
 * content by the station type stored in its CurrentPlayingBlockData. newBlockDataData creates and
 * registers the data, preloadData calls prepare on it, which subscribes to content changes, and
 * updateUi redraws the row once the data reaches state 2. For station type 0 the content is the
 * first item of the current playing manager's last loaded CurrentMaster. For type 3 it is a slider
 * item for the current podcast episode, found through a player cached on the controller. Tapping
 * the cell broadcasts that same item, and clear drops the cached player and selection.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.PodcastAppPlayer;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

public class CurrentPlayingBlockController extends BlockItemController {
  /**
   * When non-null, getCurrentSliderMasterItem returns this directly instead of looking up the
   * current episode; clear resets it.
   */
  private SliderMasterItem lastSelectedSlider = null;
  /**
   * Fetched lazily from the UI manager in preloadData or updateUi for type 3 stations; while it is
   * null, getCurrentSliderMasterItem returns null.
   */
  private PodcastAppPlayer podcastAppPlayer;
  private boolean topSliderReady = false;

  public CurrentPlayingBlockController() {
  }

  @Override
  public void initialize(BlockFactory factory, int verticalUiManager) {
    super.initialize(factory, verticalUiManager);
  }

  @Override
  protected VereticalUiBlockData newBlockDataData(PageMasterItem item) {
    final CurrentPlayingBlockData blockData = new CurrentPlayingBlockData(this, item);
    registerBlock(blockData);
    return blockData;
  }

  @Override
  public void preloadData(VereticalUiBlockData data) {
    // prepare only acts while the data is in state 0, so preloading the same data twice does not
    // subscribe its listeners twice.
    CurrentPlayingBlockData currentPlayingBlockData = (CurrentPlayingBlockData) data;
    currentPlayingBlockData.prepare();

    // station type 3 uses the podcast app player (player type 25)
    if (podcastAppPlayer == null && currentPlayingBlockData.getStationType() == 3) {
      podcastAppPlayer = (PodcastAppPlayer) factory.getMainActivity().getUiManager().getPlayer(25);
    }
  }

  /**
   * Returns null when no player is cached or the audio service has no current episode; otherwise
   * returns lastSelectedSlider if set, else the slider entry found by the current episode's id.
   */
  private SliderMasterItem getCurrentSliderMasterItem() {
    SliderMasterItem res = null;
    //top slider
    if (podcastAppPlayer != null) {
      if (lastSelectedSlider == null) {
        DownloadItem currentEpisode = factory.getMainActivity().getAudioServiceController().getCurrentEpisode();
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
  public VereticalUiBlockData createBlockData(PageMasterItem item) {
    VereticalUiBlockData blockData = super.createBlockData(item);
    // The size check keeps an empty line list from throwing on get(0).
    if (blockData.getLines().size() > 0) {
      blockData.getLines().get(0).setBlockStart(true);
    }
    return blockData;
  }

  public int getNearlyWidth(UiCalculations uiCalculations) {
    int width = uiCalculations.getScreenWidth();
    return width;
  }

  /**
   * Height is screen width divided by lineStyle, so a 1080-pixel-wide screen with lineStyle 2
   * gives 540; lineStyle must be non-zero.
   */
  public int getNearlyHeight(UiCalculations uiCalculations, int lineStyle) {
    int width = uiCalculations.getScreenWidth();
    int height = width / lineStyle;
    return height;
  }

  /**
   * The view shape built here is what updateUi depends on: a sized VerticalItemView whose child 0
   * is a horizontal LinearLayout whose child 0 is the single VerticalViewCurrentPlayingCell.
   */
  @Override
  public VerticalUiViewHolder createHolder(final MainScreenRecyclerAdapter adapter, ViewGroup parent, final int viewType, final int lineType, int lineStyle, boolean textEnabled) {
    int width = getNearlyWidth(factory.getUiCalculations());
    int height = getNearlyHeight(factory.getUiCalculations(), lineStyle);
    Pair<Integer, Integer> sizePair = new Pair<Integer, Integer>(width, height);

    VerticalItemView line = new VerticalItemView(getFactory().getContext());
    // The size pair is kept as a tag so updateUi can pass the same width and height to setupCell
    // when loading the image.
    line.setTag(R.id.block_view_size_id_tag, sizePair);
    line.setBackgroundColor(Color.WHITE);
    line.setPadding(0, 0, getFactory().getUiCalculations().getVerticalUiViewPaddingWidth(), 0);
    RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
    layoutParams.width = width;
    layoutParams.height = height;
    line.setLayoutParams(layoutParams);
    line.initialize();

    LinearLayout lineLayout = new LinearLayout(getFactory().getContext());
    lineLayout.setOrientation(LinearLayout.HORIZONTAL);
    line.addView(lineLayout);

    VerticalViewCurrentPlayingCell cellView = (VerticalViewCurrentPlayingCell) factory.getInflater().inflate(R.layout.curent_master_item, null);
    // -1 is MATCH_PARENT in both directions, and weight 1 lets the single cell take the whole row.
    LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(-1, -1);
    cellLayout.weight = 1;
    cellView.setLayoutParams(cellLayout);
    lineLayout.addView(cellView);

    cellView.initialize();
    // The loading image stays until updateUi finds an item in state 2.
    cellView.getImageView().setImageResource(R.drawable.loading);

    RelativeLayout.LayoutParams layoutParamsImage = (RelativeLayout.LayoutParams) cellView.getImageView().getLayoutParams();
    // The image is set to the row height so it fills the row vertically.
    layoutParamsImage.height = height;
    cellView.getImageView().setLayoutParams(layoutParamsImage);

    // Resolves the item the same way updateUi does for the station type; nothing is sent if the
    // cell has no line yet or no item is found.
    cellView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        VerticalViewCurrentPlayingCell view = (VerticalViewCurrentPlayingCell) v;
        if (view.getData() != null) {

          CurrentMasterFactory.CurrentPlayingDisplayableItem data = null;
          // The cell's data is the VerticalUiLine stored by updateUi, and that line's data is the
          // block's CurrentPlayingBlockData.
          int stationTpye = ((CurrentPlayingBlockData) (view.getData().getData())).getStationType();
          if (stationTpye == 0) {
            CurrentMaster currentMasterData = getFactory().getMainActivity().getCurrentPlayingManager().getLastLoaded();
            // The size check keeps getCurrentMasterItem(0) from being read on an empty result.
            if (currentMasterData != null && currentMasterData.getSize() > 0) {
              data = currentMasterData.getCurrentMasterItem(0);
            }
          } else if (stationTpye == 3) {
            data = getCurrentSliderMasterItem();
          }

          if (data != null) {
            // Sent through LocalBroadcastManager, so only receivers registered inside this app
            // process get it; the extras carry the action type and url, two text lines, and the
            // image url and md5.
            Intent intent = new Intent();
            intent.setAction("com.mirabex.KZENFM.sliderOrCurrentMasterItemClicked");
            intent.putExtra("action_type", data.playDisplayableGetCellAtmType());
            intent.putExtra("action_url", data.playDisplayableGetCellAtmUrl());
            intent.putExtra("line1", data.playDisplayableGetTitle());
            intent.putExtra("line2", data.playDisplayableGetDescription());
            intent.putExtra("img_url", data.playDisplayableGetCellImageUrl());
            intent.putExtra("img_md5", data.playDisplayableGetCellImageMd5());
            LocalBroadcastManager.getInstance(getFactory().getContext()).sendBroadcast(intent);
          }
        }
      }
    });

    // The holder carries this controller so MainScreenRecyclerAdapter.onBindViewHolder can call
    // back into updateUi.
    VerticalUiViewHolder viewHolder = new VerticalUiViewHolder(line);
    viewHolder.setController(this);
    viewHolder.setAdapter(adapter);
    viewHolder.setBlockView(line);
    return viewHolder;
  }

  /**
   * Acts on the data's state: with no data or state 0 the view is left as is, state 1 clears every
   * cell and shows the loading image, and state 2 fills cell 0 with the current item and starts
   * its image load.
   */
  @Override
  public void updateUi(VerticalUiLine line) {
    // Repeats preloadData's lazy lookup, so the player is fetched at bind time if it is still
    // null.
    if (podcastAppPlayer == null && ((CurrentPlayingBlockData)line.getData()).getStationType() == 3) {
      podcastAppPlayer = (PodcastAppPlayer) factory.getMainActivity().getUiManager().getPlayer(25);
    }
    final VerticalItemView view = line.getViewHolder().getBlockView();
    int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());

    if (line.getData() == null || line.getData().getState() == 0) {
      // nothing to display before the data is prepared
    } else if (line.getData().getState() == 1) {
      // display loading icon
      if (lineType == BlockFactory.LineTypes.TYPE_CURRENT_MASTER && view != null) {
        LinearLayout lineLayout = (LinearLayout) view.getChildAt(0);
        for (int i = 0; i < lineLayout.getChildCount(); i++) {
          final VerticalViewCurrentPlayingCell cellView = (VerticalViewCurrentPlayingCell) lineLayout.getChildAt(i);
          cellView.clearBlockData();
          cellView.getImageView().setImageResource(R.drawable.loading);
        }
      }
    } else if (line.getData().getState() == 2) {
      // fill data and load images
      if (lineType == BlockFactory.LineTypes.TYPE_CURRENT_MASTER) {
        CurrentMasterFactory.CurrentPlayingDisplayableItem data = null;
        int stationTpye = ((CurrentPlayingBlockData) (line.getData())).getStationType();
        if (stationTpye == 0) {
          CurrentMaster currentMasterData = getFactory().getMainActivity().getCurrentPlayingManager().getLastLoaded();
          if (currentMasterData != null) {
            data = currentMasterData.getCurrentMasterItem(0);
          }
        } else if (stationTpye == 3) {
          data = getCurrentSliderMasterItem();
        }
        // With no item available the cell keeps whatever it showed before.
        if (data != null) {
          LinearLayout lineLayout = (LinearLayout) view.getChildAt(0);
          Pair<Integer, Integer> sizePair = (Pair<Integer, Integer>) view.getTag(R.id.block_view_size_id_tag);

          final VerticalViewCurrentPlayingCell cellView = (VerticalViewCurrentPlayingCell) lineLayout.getChildAt(0);
          // Storing the line on the cell is what lets the click listener reach the block data and
          // station type.
          cellView.setData(line);
          // The identifier depends only on the image md5, so two items with the same md5 share one
          // identifier.
          String loadUniqueIdentifier = "current_playig_" + data.playDisplayableGetCellImageMd5();
          setupCell(loadUniqueIdentifier, cellView, data, sizePair.first, sizePair.second, line.getLineStyle(), line.getData().getPageItem(), BlockFactory.getItemTypeFromLocalId(line.getType()));
        }
      }
    }
  }


  /**
   * The block argument is the line style, used to choose the image atlas; the image loads at the
   * stored width and height, and the cell is padded on its left and top only.
   */
  protected void setupCell(String loadUniqueIdentifier, final VerticalViewCurrentPlayingCell cellView, CurrentMasterFactory.CurrentPlayingDisplayableItem cell, int width, int height, int block, final PageMasterItem item, int blockType) {
    cellView.setDisplayableItem(cell);
    getFactory().verticalUi().checkAndLoadImage(loadUniqueIdentifier, cell.playDisplayableGetCellImageUrl(), cell.playDisplayableGetCellImageMd5(), cellView.getImageView(), factory.verticalUi().getAtlasForViewStyle(block), width, height, true);
    cellView.setPadding(factory.getUiCalculations().getVerticalUiViewPaddingWidth(), factory.getUiCalculations().getVerticalUiViewPaddingHeight(), 0, 0);
  }

  @Override
  protected int getLineType(PageMasterItem item) {
    return BlockFactory.LineTypes.TYPE_CURRENT_MASTER;
  }

  @Override
  public void clear() {
    // Dropping the player and selection makes the next preload or bind fetch the player again.
    super.clear();
    podcastAppPlayer = null;
    lastSelectedSlider = null;
  }
}
