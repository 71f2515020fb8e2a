/*
 * Shows RSS headlines from one or more feed URLs as a block of lines in the vertical list.
 * createBlockPositions lays out either a share line or a title line, then the element lines from
 * BlockItem, and last a more line when elements exist and more-URLs are set. updateContent starts
 * the metadata-driven polling controller, with this object as both its model adapter and its UI
 * adapter. In those roles it supplies newline-joined poll URLs, loads one feed per request and
 * marks itself complete in loadAdditionalContent. setupLoadingView and setupCompleteView fill line
 * views from the polled model, and pausing or resuming the activity stops or restarts polling once
 * the block is initialized.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class TextRssBlock extends BlockItem implements UIAdapter<RssChannel>,
		MetadataDrivenModelAdapter<RssChannel>, VerticalUiController.ActivityListener {
	@Inject private VerticalUiController controller;
	@Inject private MetaDataDrivenPollingController<RssChannel> pollingController;
	@Inject private MirabexHttpUtils mirabexHttpUtils;

	/**
	 * Filled by createBlockPositions and emptied by clear.
	 */
	private ArrayList<BlockLine> blockPostions;
	/**
	 * Set to true once loadAdditionalContent runs and reset by clear; isComplete() also depends on
	 * state.
	 */
	private boolean isComplete = false;

	// fields for metadata-driven polling
	private String metadata = "";
	private boolean hasMetadata = false;
	/**
	 * Set by updateContent; until then onResume and onPause leave the polling controller alone.
	 */
	private boolean initialized = false;
	/**
	 * Position in the newline-separated feed list that load reads from; it advances only on load
	 * case 1.
	 */
	private int lastLoadedRssIndex = 0;

	/**
	 * Serializable style data handed to the more cell as extended data in setupCompleteView.
	 */
	public static class RssBlockStyle implements Serializable {
		private static final long serialVersionUID = -2457695522431030214L;

		private short lastElementsStyle;
		/**
		 * Starts as an empty array, so getStyle returns a non-null value unless setStyle is given
		 * null.
		 */
		private short[] style = new short[0];

		public short getLastElementsStyle() {
			return lastElementsStyle;
		}

		/**
		 * A null argument keeps the previous style. Each value is narrowed to short, so 40000
		 * becomes -25536, and a null element throws NullPointerException when it is unboxed.
		 */
		public void copyStyleFrom(Integer[] parsedLayoutStyle) {
			if (parsedLayoutStyle != null) {
				style = new short[parsedLayoutStyle.length];

				for (int i = 0; i < parsedLayoutStyle.length; i++) {
					style[i] = (short) parsedLayoutStyle[i].shortValue();
				}
			}
		}

		public void setLastElementsStyle(short lastElementsStyle) {
			this.lastElementsStyle = lastElementsStyle;
		}

		public short[] getStyle() {
			return style;
		}

		public void setStyle(short[] style) {
			this.style = style;
		}
	}

	@Override
	public int getType() {
		return -1;
	}

	@Override
	public boolean isComplete() {
		// Needs loaded content and a state other than 15.
		return isComplete && (state != 15);
	}

	@Override
	public Object getContent() {
		return pollingController.getModel();
	}

	@Override
	public void initialize(Context context) {
		super.initialize(context);

		controller.registerActivityListener(this);
	}

	@Override
	public VerticalItemView createView(final VerticalViewFactory factory, BlockLine blockPosition) {
		VerticalItemView result = null;

		if (blockPosition.getViewContentType() == -1) {
			// The more cell wraps its content height and then receives the sizing registered for
			// block_id_more_cell.
			VerticalViewMoreCell view = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
			view.initialize();

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);

			factory.getUiCalculations().setup(R.id.block_id_more_cell, view);

			result = view;
		} else if (blockPosition.getViewContentType() == -1) {
			UiCalculations calculations = factory.getUiCalculations();
			// Each row holds this many text cells. All of them get weight 1.0, so they split the
			// row width evenly.
			int elementsInCell = blockPosition.getElementsInView();

			VerticalItemView lineRootView = new VerticalItemView(context);
			lineRootView.setBackgroundColor(Color.WHITE);
			// Only right padding is set on the row; each cell gets its left and top padding in
			// setupCell.
			lineRootView.setPadding(0, 0, controller.getCalculations().getVerticalUiViewPaddingWidth(), 0);

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			lineRootView.setLayoutParams(params);
			lineRootView.initialize();

			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			lineRootView.addView(linearLayout);

			for (int i = 0; i < elementsInCell; i++) {
				VerticalItemView view = (VerticalItemView) factory.getInflater()
						.inflate(R.layout.vertical_view_text_rss_cell, null);

				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				cellParams.weight = 1.0f;

				view.setLayoutParams(cellParams);

				linearLayout.addView(view);
				view.initialize();
			}

			result = lineRootView;
		} else if (blockPosition.getViewContentType() == -1) {
			VerticalViewTitleCell view = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
			view.initialize();

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);

			factory.getUiCalculations().setup(R.id.block_id_title_cell, view);

			result = view;
		} else if (blockPosition.getViewContentType() == -1 || blockPosition.getViewContentType() == -1) {
			// If neither share type matches, view stays null and createView returns null for this
			// line.
			VerticalViewShareCell view = null;
			if (blockPosition.getViewContentType() == -1) {
				view = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
			} else if (blockPosition.getViewContentType() == -1){
				view = (VerticalViewShareWithFacebookCell)  factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
			}

			if(view != null) {
				view.initialize();
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(params);
				factory.getUiCalculations().setup(R.id.block_id_share_cell, view);
			}

			result = view;
		}

		return result;
	}

	@Override
	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
		// A null line is ignored. For an element line, every cell is switched to loading and the
		// line height becomes the sum of the cells' last measured heights.
		if (blockPosition != null) {
			if (blockPosition.getViewContentType() == -1) {
				if (view != null) {
					int updatedLineHeight = 0;
					LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);

					for (int i = 0; i < linearLayout.getChildCount(); i++) {
						VerticalViewTextRssCell cellView = (VerticalViewTextRssCell) linearLayout.getChildAt(i);

						cellView.setIsLoading(true);
						updatedLineHeight += cellView.getMeasuredHeight();
					}

					blockPosition.setLineHeight(updatedLineHeight);
				}
			} else if (blockPosition.getViewContentType() == -1) {
				((VerticalViewTitleCell) view).clearBlockData();
			}
		}
	}

	@Override
	protected void setupCompleteView(BlockLine blockLine, VerticalItemView view) {
		// Runs only when the line has model indexes and the polling model exists. The i-th index
		// fills the i-th child cell.
		if (blockLine.getViewContentType() == -1) {
			if (blockLine.getDataModelIndex().length > 0
					&& pollingController.getModel() != null) {
				int[] dataModelIndexes = blockLine.getDataModelIndex();
				int align = blockLine.getElementAlign();

				int updatedLineHeight = 0;
				LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);

				for (int i = 0; i < dataModelIndexes.length; i++) {
					int index = dataModelIndexes[i];

					// An index past the end of the model, such as 4 in a 4-item channel, leaves
					// that cell loading and cleared, though it still counts toward the line
					// height.
					if (index < pollingController.getModel().getItems().size()) {
						RssItem rssItem = pollingController.getModel().getItem(index);
						VerticalViewTextRssCell cellView = (VerticalViewTextRssCell) linearLayout.getChildAt(i);

						cellView.setIsLoading(false);

						// The cell style is the line's element count, so a two-cell line styles
						// each cell with 2.
						int cellStyle = blockLine.getElementsInView();
						setupCell(cellView, rssItem, cellStyle, align);

						updatedLineHeight += cellView.getMeasuredHeight();
					} else {
						VerticalViewTextRssCell cellView = (VerticalViewTextRssCell) linearLayout.getChildAt(i);

						cellView.setIsLoading(true);
						cellView.clearBlockData();
						updatedLineHeight += cellView.getMeasuredHeight();
					}
				}

				blockLine.setLineHeight(updatedLineHeight);
			}
		} else if (blockLine.getViewContentType() == -1) {
			VerticalViewMoreCell moreView = (VerticalViewMoreCell) view;

			// The single more URL and every non-empty list entry are joined, each followed by a
			// newline; "a" with ["", "b"] gives "a\nb\n".
			StringBuilder moreUrl = new StringBuilder();
			if (!TextUtils.isEmpty(page.getLayoutMoreUrl())) {
				moreUrl.append(page.getLayoutMoreUrl());
				moreUrl.append('\n');
			}
			for (int i = 0; i < page.getLayoutMoreUrls().size(); i++) {
				if (!TextUtils.isEmpty(page.getLayoutMoreUrls().get(i))) {
					moreUrl.append(page.getLayoutMoreUrls().get(i));
					moreUrl.append('\n');
				}
			}

			moreView.setUrl(moreUrl.toString());
			moreView.setDestType(page.getLayoutMoreDest());
			moreView.setLine1(page.getLayoutNxtScrnTitle());

			// The more cell receives a style whose last-elements value is 2 together with the
			// page's parsed layout style.
			RssBlockStyle blockStyle = new RssBlockStyle();
			blockStyle.setLastElementsStyle((short) 2);
			blockStyle.copyStyleFrom(blockLine.getBlock().getPage().getParsedLayoutStyle());

			moreView.setExtendedData(blockStyle);

			controller.getViewFactory().getUiCalculations().setup(R.id.block_id_more_cell, view);
		} else if (blockLine.getViewContentType() == -1) {
			setupTitle(view, controller, blockLine);
		}
	}

	/**
	 * The item title is used both as content text and as displayed text; the link becomes the cell
	 * URL.
	 */
	private void setupCell(VerticalViewTextRssCell cellView, RssItem item, int viewStyle, int viewAlign) {
		cellView.setContentText(item.getTitle());
		cellView.setContentStyle(viewStyle);
		cellView.setSource(item.getSource());
		cellView.setGuid(item.getGuid());
		cellView.setNextScreenTitle(page.getLayoutNxtScrnTitle());
		cellView.setUrl(item.getLink());

		cellView.setText(item.getTitle());
		cellView.setTextAlign(viewAlign);

		cellView.setPadding(controller.getCalculations().getVerticalUiViewPaddingWidth(),
				controller.getCalculations().getVerticalUiViewPaddingHeight(), 0, 0);
	}

	@Override
	public void updateContent(HandlerWrapper handler) {
		// This and onResume pass the same four arguments to start; initialized is set afterwards
		// so that later resumes restart polling.
		pollingController.start(this, this, true, controller.getMainActivity().getBroadcastGroupAdapter());

		initialized = true;
	}

	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		// A new list is built on each call; the share line and the title line are mutually
		// exclusive because the title check requires !hasShare.
		blockPostions = new ArrayList<BlockLine>();
		String title = page.getLayoutTitle();
		String titleImageUrl = page.getLayoutTitleImageUrl();
		boolean hasTitle = false;
		boolean hasElements = false;
		boolean hasShare = false;

		if(page.isLayoutShare()) {
			int type = BlockFactory.LayoutContentTypes.fromString(page.getLayoutContentType());
			// A share line is added only for layout content types 10 and 20; other types fall
			// through to the title check.
			if (type == 10 || type == 20) {
				BlockLine moreBlockPosition = new BlockLine();
				hasTitle = true;
				moreBlockPosition.setBlockStart(true);
				moreBlockPosition.setBlock(this);
				moreBlockPosition.setDataModelIndex(null);
				moreBlockPosition.setElementsInView((short) 1);
				moreBlockPosition.setTextVisibility((byte) 1);
				moreBlockPosition.setViewContentType((short) (type == 10 ? -1 : -1));
				moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_share_cell,
						CalculationTypes.Height));
				blockPostions.add(moreBlockPosition);

				hasShare = true;
			}
		}

		if (!hasShare && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleImageUrl))) {
			BlockLine moreBlockPosition = new BlockLine();
			hasTitle = true;
			moreBlockPosition.setBlockStart(true);
			moreBlockPosition.setBlock(this);
			moreBlockPosition.setDataModelIndex(null);
			moreBlockPosition.setElementsInView((short) 1);
			moreBlockPosition.setTextVisibility(getTextVisibility());
			moreBlockPosition.setViewContentType((short) -1);
			moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_title_cell,
					CalculationTypes.Height));
			blockPostions.add(moreBlockPosition);
		}

		// The base class supplies the element lines. If no share or title line came first, the
		// first element line is marked as the block start.
		ArrayList<BlockLine> defaultBlocks = super.createBlockPositions(uiCalculations);

		if (defaultBlocks.size() > 0) {
			blockPostions.addAll(defaultBlocks);
			hasElements = true;
			if (!hasTitle) {
				blockPostions.get(0).setBlockStart(true);
			}
		}

		if (hasElements) {
			String moreUrl = page.getLayoutMoreUrl();
			// A more line is added only after element lines, and only when a more URL is set or
			// the URL list is non-empty, even if its entries are blank.
			if (!TextUtils.isEmpty(moreUrl) || page.getLayoutMoreUrls().size() > 0) {
				BlockLine moreBlockPosition = new BlockLine();
				moreBlockPosition.setBlock(this);
				moreBlockPosition.setDataModelIndex(null);
				moreBlockPosition.setElementsInView((short) 1);
				moreBlockPosition.setTextVisibility(getTextVisibility());
				moreBlockPosition.setViewContentType((short) -1);
				moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_more_cell,
						CalculationTypes.Height));
				blockPostions.add(moreBlockPosition);
			}
		}

		return blockPostions;
	}

	@Override
	public int getPollingTime(RssChannel data) {
		// The layout poll value is in seconds; 30 becomes 30000 ms.
		return page.getLayoutPoll() * 1000;
	}

	@Override
	public String getPollingUrl(RssChannel data) {
		// Uses the same joining as the more URLs: the single poll URL first, then each non-empty
		// list entry, each followed by a newline.
		StringBuilder url = new StringBuilder();
		if (!TextUtils.isEmpty(page.getLayoutPollUrl())) {
			url.append(page.getLayoutPollUrl());
			url.append('\n');
		}
		for (int i = 0; i < page.getLayoutPollUrls().size(); i++) {
			if (!TextUtils.isEmpty(page.getLayoutPollUrls().get(i))) {
				url.append(page.getLayoutPollUrls().get(i));
				url.append('\n');
			}
		}

		return url.toString();
	}

	@Override
	public void load(String url, int caseOfLoading, final DataCallback<RssChannel> callback) {
		// With several URLs, load case 1 moves to the next feed and wraps around; for example,
		// index 2 of 3 URLs goes to 3 and then to 0. Other cases reload the current feed. With one
		// URL, the string is used as given.
		String[] urls = url.split("\n");
		String finalUrl;

		// several feeds: rotate through them
		if (urls != null && urls.length > 1) {
			if (caseOfLoading == 1) {
				lastLoadedRssIndex++;
				if (lastLoadedRssIndex >= urls.length) {
					lastLoadedRssIndex = 0;
				}
			}

			finalUrl = urls[lastLoadedRssIndex];
		} else {
			finalUrl = url;
		}

		// All three outcomes are forwarded unchanged to the caller's callback; the controller's
		// RSS headlines value is passed along to the HTTP helper.
		mirabexHttpUtils.getRssChannel(finalUrl, controller.getHandler(), new DataCallback<RssChannel>() {
			@Override
			public void onTimeout(SocketTimeoutException e) {
				callback.onTimeout(e);
			}

			@Override
			public void onReady(RssChannel data) {
				callback.onReady(data);
			}

			@Override
			public void onError(Exception e) {
				callback.onError(e);
			}
		}, controller.getRssHeadlines());
	}

	@Override
	public boolean isUpdated(RssChannel oldValue, RssChannel newValue) {
		// With no old value, any non-null new value counts as an update; otherwise the result
		// follows RssChannel.equals.
		return oldValue == null ? (newValue != null) : !oldValue.equals(newValue);
	}

	@Override
	public void loadAdditionalContent(RssChannel data, int caseOfLoading, Runnable callback) {
		// No extra content is fetched; the block is marked complete and the callback runs at once
		// on the calling thread.
		isComplete = true;
		callback.run();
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
	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	@Override
	public void updateUI(RssChannel data, final Runnable callback) {
		// The data is not applied here; only the callback is posted to the controller's handler.
		controller.getHandler().post(new Runnable() {
			@Override
			public void run() {
				callback.run();
			}
		});
	}

	@Override
	public void onResume(Activity activity) {
		if (initialized) {
			pollingController.start(this, this, true,
					controller.getMainActivity().getBroadcastGroupAdapter());
		}
	}

	@Override
	public void onPause(Activity activity) {
		if (initialized) {
			pollingController.finish();
		}
	}

	@Override
	public void clear() {
		// Lines are discarded only while polling was never started and the state is 15.
		if (!initialized && state == 15) {
			state = 15;
			isComplete = false;

			blockPostions.clear();
		}
	}

	@Override
	public void stopLoadData() {
		// Unlike onPause, this stops polling whether or not updateContent has run.
		pollingController.finish();
	}

}
