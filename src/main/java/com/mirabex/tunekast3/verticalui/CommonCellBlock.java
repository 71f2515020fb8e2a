/*
 * Shows a page section as rows of image cells, plus optional "more", title and share lines, filled
 * from a model fetched on a polling URL. `updateContent` starts the polling controller and passes
 * this object as both UI adapter and model adapter, so the controller gets its URL, interval,
 * loader and change test from here. When a load finishes, `loadAdditionalContent` sets the
 * completion flag, and `setupCompleteView` later reads the controller's current model to fill the
 * cells. Once `updateContent` has run, activity resume and pause restart and stop polling, and
 * `clear` resets the block to its cleared state.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class CommonCellBlock extends BlockItem implements UIAdapter<CommonCellMaster>, MetadataDrivenModelAdapter<CommonCellMaster>,
									VerticalUiController.ActivityListener {

	@Inject
	protected VerticalUiController controller;

	@Inject
	protected MirabexHttpUtils mirabexHttpUtils;

	@Inject
	protected MetaDataDrivenPollingController<CommonCellMaster> pollingController;

	/**
	 * Set only by `loadAdditionalContent` and reset by `clear`; `isComplete()` also checks
	 * `state`.
	 */
	private boolean isComplete = false;

	/**
	 * Stored and returned through the metadata adapter methods, for the polling controller to use;
	 * this class never reads it itself.
	 */
	protected String metadata = "";

	protected boolean hasMetadata = false;

	/**
	 * Holds the list handed out by `createBlockPositions`; `clear` empties it.
	 */
	protected ArrayList<BlockLine> blockPostions;

	/**
	 * Set by the first `updateContent`; until then `onResume`, `onPause` and `clear` leave polling
	 * and state untouched.
	 */
	protected boolean initialized = false;

	@Override
	public boolean isComplete() {
		// False once `clear` has set `state` to 15, even if a load had completed before.
		return isComplete && state != 15;
	}

	@Override
	public Object getContent() {
		// Delegates to the polling controller, so the content follows whatever model it currently
		// holds.
		return pollingController.getModel();
	}

	@Override
	public void initialize(Context context) {
		super.initialize(context);
		// Registration lets `onResume` and `onPause` reach this block; `stopLoadData` removes it.
		controller.registerActivityListener(this);
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition) {
		VerticalItemView result = null;
		if (blockPosition.getViewContentType() == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
			VerticalViewMoreCell view = (VerticalViewMoreCell) factory
					.getInflater().inflate(R.layout.vertical_view_more, null);
			view.initialize();

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			view.setNextScreenTitle(page.getLayoutNxtScrnTitle());
			factory.getUiCalculations().setup(R.id.block_id_more_cell, view);
			result = view;
		} else if (blockPosition.getViewContentType() == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {

			UiCalculations calculations = factory.getUiCalculations();
			int elementsInCell = blockPosition.getElementsInView();
			// Example: screen width 1080 with 3 elements gives 360 per cell; with a padding of 16
			// the image height is 344. With text shown (value 1) and a title block of 60, the row
			// is 420 high and the cell width 344; otherwise both are 360.
			int sizeByStyle = calculations.getScreenWidth() / elementsInCell;
			int h, w, imageHeight, titleAndSubTitle;
			Pair<Integer, Integer> sizePair;
			if (page.getLayoutDisplayText() == 1) {
				titleAndSubTitle = calculations.get(
						R.id.ui_common_cell_title_and_subtitle_height, CalculationTypes.Height);
				imageHeight = sizeByStyle - context
						.getResources()
						.getDimensionPixelSize(R.dimen.vertical_ui_cell_padding_width);
				h = sizeByStyle + titleAndSubTitle;
				w = imageHeight;
			} else {
				imageHeight = sizeByStyle - context
						.getResources()
						.getDimensionPixelSize(R.dimen.vertical_ui_cell_padding_width);
				h = sizeByStyle;
				w = sizeByStyle;
			}

			// Stored on the row's tag so `setupCompleteView` can pass it to the image load as
			// width and height.
			sizePair = new Pair<Integer, Integer>(w, h);

			VerticalItemView lineRootView = new VerticalItemView(context);
			lineRootView.setTag(R.id.block_view_size_id_tag, sizePair);

			lineRootView.setBackgroundColor(Color.WHITE);
			// The row gets only right padding; each cell adds its own left and top padding in
			// `setupCell`.
			lineRootView.setPadding(0, 0,
					controller.getCalculations().getVerticalUiViewPaddingWidth(), 0);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h);
			lineRootView.setLayoutParams(params);
			lineRootView.initialize();

			// This layout must stay the row's first child, because `setupLoadingView` and
			// `setupCompleteView` fetch it with `getChildAt(0)`.
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			lineRootView.addView(ll);

			// Every cell gets weight 1, so the cells share the row width equally; only the image
			// height is fixed here.
			for (int j = 0; j < elementsInCell; j++) {
				VerticalViewPlaylistCell cell = (VerticalViewPlaylistCell) factory.getInflater()
						.inflate(R.layout.vertical_view_playlist_cell, null);
				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				cellParams.weight = 1f;
				cell.setLayoutParams(cellParams);
				ll.addView(cell);
				cell.initialize();
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) cell.getImageView().getLayoutParams();
				imageParams.height = imageHeight;
				cell.getImageView().setLayoutParams(imageParams);
			}
			result = lineRootView;
		} else if (blockPosition.getViewContentType() == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
			VerticalViewTitleCell view = (VerticalViewTitleCell) factory
					.getInflater().inflate(R.layout.vertical_view_title, null);
			view.initialize();

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			factory.getUiCalculations().setup(R.id.block_id_title_cell, view);
			result = view;
		} else if (blockPosition.getViewContentType() == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER
				|| blockPosition.getViewContentType() == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
			// Content types not matched above leave `result` null.
			VerticalViewShareCell view = null;
			if (blockPosition.getViewContentType() == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
				view = (VerticalViewShareWithTwitterCell) factory.getInflater()
						.inflate(R.layout.vertical_view_share_twitter_cell, null);
			} else if (blockPosition.getViewContentType() == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
				view = (VerticalViewShareWithFacebookCell) factory.getInflater()
						.inflate(R.layout.vertical_view_share_fb_cell, null);
			}
			if (view != null) {
				view.initialize();

				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(params);
				factory.getUiCalculations().setup(R.id.block_id_share_cell, view);
			}
			result = view;
		}

		return result;
	}

	@Override
	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
		// Playlist rows clear each cell and title lines clear themselves; other line types keep
		// what they show.
		if (blockPosition != null) {
			if (blockPosition.getViewContentType() == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
				if (view != null) {
					LinearLayout ll = (LinearLayout) view.getChildAt(0);
					for (int i = 0; i < ll.getChildCount(); i++) {
						VerticalViewPlaylistCell cellView = (VerticalViewPlaylistCell) ll
								.getChildAt(i);
						cellView.clearBlockData();
					}
				}
			} else if (blockPosition.getViewContentType() == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
				view.clearBlockData();
			}
		}
	}

	@Override
	protected void setupCompleteView(BlockLine blockLine, VerticalItemView view) {
		if (blockLine.getViewContentType() == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
			// With no indexes or no model yet, the row keeps its loading appearance.
			if (blockLine.getDataModelIndex().length > 0 && pollingController.getModel() != null) {
				int[] dataModelIndexes = blockLine.getDataModelIndex();
				LinearLayout ll = (LinearLayout) view.getChildAt(0);
				Pair<Integer, Integer> sizePair = (Pair<Integer, Integer>) view
						.getTag(R.id.block_view_size_id_tag);
				for (int i = 0; i < dataModelIndexes.length; i++) {
					CommonCellItem playlistCell = pollingController.getModel().getItem(
							dataModelIndexes[i]);
					// Cell i shows model item `dataModelIndexes[i]`, so the row must hold at least
					// as many cells as there are indexes.
					VerticalViewPlaylistCell cellView = (VerticalViewPlaylistCell) ll.getChildAt(i);
					int style = blockLine.getElementsInView();
					// Example: layout content C, column 1 and line index 4 give
					// "playlist_C_x1_y4", which is passed to `loadImage`.
					String logicalName = "playlist_" + page.getLayoutContent() + "_x" + i + "_y"
							+ blockLine.getIndex();
					setupCell(logicalName, cellView, playlistCell, sizePair.first, sizePair.second,
							style);
				}
			}
		} else if (blockLine.getViewContentType() == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
			VerticalViewMoreCell moreView = (VerticalViewMoreCell) view;
			moreView.setUrl(page.getLayoutMoreUrl());
			moreView.setDestType(page.getLayoutMoreDest());
			moreView.setNextScreenTitle(page.getLayoutNxtScrnTitle());
			moreView.setLine1(page.getLayoutNxtScrnTitle());
			controller.getViewFactory().getUiCalculations()
					.setup(R.id.block_id_more_cell, moreView);
		} else if (blockLine.getViewContentType() == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
			setupTitle(view, controller, blockLine);
		}
	}

	/**
	 * Subclass hook; the base returns null, so cell intents get no extra parameters.
	 */
	protected Bundle getAdditionalParameters(CommonCellItem item) {
		return null;
	}

	protected void setupCell(String logicalName, VerticalViewPlaylistCell cellView,
			CommonCellItem item, int width, int height, int viewStyle) {
		// When the title is empty, the cell text is shown as the title and the subtitle is
		// blanked.
		if(TextUtils.isEmpty(item.getCellTitle())) {
			cellView.setTitleText(item.getCellText());
			cellView.setSubtitleText("");

		} else {
			cellView.setTitleText(item.getCellTitle());
			cellView.setSubtitleText(item.getCellSubtitle());
		}
		// Only 0 hides the text, while `createView` reserves text height only for 1.
		if (page.getLayoutDisplayText() == 0) {
			cellView.hideText();
		}
		cellView.setUrl(item.getCellAtnUrl());
		cellView.setDestType(item.getCellAtnDest());
		cellView.setNextScreenTitle(page.getLayoutNxtScrnTitle());
		cellView.setImgUrl(item.getCellImg());
		cellView.setImgMd5(item.getCellImgMd5());
		cellView.setAdditionalIntentParameters(getAdditionalParameters(item));
		// The background is refreshed before any image load; an empty image URL skips the load, so
		// the cell keeps only that background.
		controller.refreshImageBackground(cellView.getImageView());
				
		if (!TextUtils.isEmpty(item.getCellImg())) {
			// The atlas is chosen by the row's element count, so rows with different column counts
			// use different atlases.
			AtlasCache atlasCache = controller.getAtlasForViewStyle(viewStyle);
			controller.loadImage(logicalName, item.getCellImg(), item.getCellImgMd5(),
					cellView.getImageView(), atlasCache, width, height, false);
		}
		cellView.setPadding(controller.getCalculations().getVerticalUiViewPaddingWidth(), controller
				.getCalculations().getVerticalUiViewPaddingHeight(), 0, 0);
	}

	@Override
	public void updateContent(HandlerWrapper handler) {
		// Marks the block initialized only after polling has started, which enables the lifecycle
		// restarts.
		pollingController.start(this, this, true, controller.getMainActivity()
				.getBroadcastGroupAdapter());
		initialized = true;
	}

	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		// No lines are built here; a fresh empty list replaces any earlier one.
		blockPostions = new ArrayList<BlockLine>();
		return blockPostions;
	}

	@Override
	public int getType() {
		return -1;
	}

	@Override
	public int getPollingTime(CommonCellMaster data) {
		// Converts the layout's seconds to milliseconds, for example 30 becomes 30000.
		return page.getLayoutPoll() * 1000;
	}

	@Override
	public String getPollingUrl(CommonCellMaster data) {
		return page.getLayoutPollUrl();
	}

	@Override
	public void load(String url, int caseOfLoading, final DataCallback<CommonCellMaster> callback) {
		// Forwards each outcome to the caller's callback unchanged; `caseOfLoading` is not passed
		// on.
		mirabexHttpUtils.getCommonCells(url, controller.getHandler(),
				new DataCallback<CommonCellMaster>() {

					@Override
					public void onTimeout(SocketTimeoutException e) {
						callback.onTimeout(e);
					}

					@Override
					public void onReady(CommonCellMaster data) {
						callback.onReady(data);
					}

					@Override
					public void onError(Exception e) {
						callback.onError(e);
					}
				});

	}

	@Override
	public boolean isUpdated(CommonCellMaster oldValue, CommonCellMaster newValue) {
		// null to null counts as unchanged and null to a value as changed; otherwise
		// `CommonCellMaster.equals` decides, including a change to null.
		boolean updated = true;
		if(oldValue == null) {
			if(newValue == null) {
				updated = false;
			}
		} else {
			updated = !oldValue.equals(newValue);
		}
		return updated;
	}

	@Override
	public void updateUI(CommonCellMaster data, Runnable callback) {
		// do nothing
	}

	@Override
	public void loadAdditionalContent(CommonCellMaster data, final int caseOfLoading,
			Runnable callback) {
		// The flag is set before the callback runs, so code run by the callback already sees the
		// block as complete.
		isComplete = true;
		callback.run();
	}

	@Override
	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	@Override
	public boolean hasMetadata() {
		return hasMetadata;
	}

	@Override
	public void setHasMetadata(boolean hasMetadata) {
		this.hasMetadata = hasMetadata;
	}

	@Override
	public String getMetadata() {
		return metadata;
	}

	@Override
	public void onResume(Activity activity) {
		if (initialized)
			pollingController.start(this, this, true, controller.getMainActivity()
					.getBroadcastGroupAdapter());
	}

	@Override
	public void onPause(Activity activity) {
		if (initialized)
			pollingController.finish();
	}

	@Override
	public void clear() {
		// The `state` check turns a repeated `clear` into a no-op.
		if (initialized && state != 15) {
			state = 15;
			isComplete = false;
			blockPostions.clear();
		}
	}

	@Override
	public void stopLoadData() {
		// Unlike `onPause`, this also detaches from activity events, so a later resume does not
		// restart polling.
		pollingController.finish();
		controller.unregisterActivityListener(this);
	}
}
