/*
 * Builds and fills the list rows for a block that shows RSS items as text-and-image cells, and
 * keeps the feed behind them polled. createBlockPositions lays out an optional share or title row,
 * the rows from the base class and an optional more row. createView inflates a view for each row,
 * and setupCompleteView fills it from the polling controller's current RssChannel model. The
 * polling controller calls back through getPollingUrl, load, isUpdated, loadAdditionalContent and
 * updateUI, and load picks one URL out of a newline-joined list. updateContent starts polling and
 * marks the block initialized; after that, onResume and onPause restart and stop polling with the
 * activity.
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

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class RssTextImageBlock extends BlockItem implements UIAdapter<RssChannel>, MetadataDrivenModelAdapter<RssChannel>, VerticalUiController.ActivityListener {

	@Inject
	private MetaDataDrivenPollingController<RssChannel> pollingController;
	/**
	 * Set by loadAdditionalContent once a channel has arrived; isComplete also requires state to
	 * differ from 15.
	 */
	private boolean isComplete = false;
	/**
	 * Rows built by createBlockPositions; clear empties this list, so createBlockPositions must
	 * have run before clear takes that branch.
	 */
	private ArrayList<BlockLine> blockPostions;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	private String metadata = "";
	private boolean hasMetadata = false;
	/**
	 * Set by updateContent; onResume and onPause touch polling only after this is true.
	 */
	private boolean initialized = false;
	/**
	 * Index into the newline-split URL list that load fetches; it persists across loads so polling
	 * can rotate feeds.
	 */
	private int lastLoadedRssIndex = 0;
	@Inject
	private VerticalUiController controller;

	@Override
	public int getType() {
		return -1;
	}

	@Override
	public boolean isComplete() {
		return isComplete && state != 15;
	}

	@Override
	public Object getContent() {
		// The polling controller's current model, which can be null before the first load
		// completes.
		return pollingController.getModel();
	}

	@Override
	public void initialize(Context context) {
		super.initialize(context);

		// Registering here is what makes onResume and onPause reach this block.
		controller.registerActivityListener(this);
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition) {

		VerticalItemView result = null;

		if (blockPosition.getViewContentType() == -1) {

			// Builds the more cell at full width with wrap-content height, then sizes it through
			// the calculations for block_id_more_cell.
			VerticalViewMoreCell view = (VerticalViewMoreCell) factory.getInflater().inflate(
					R.layout.vertical_view_more, null);
			view.initialize();

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);

			view.setLayoutParams(params);

			factory.getUiCalculations().setup(R.id.block_id_more_cell, view);

			result = view;
		}
		else if (blockPosition.getViewContentType() == -1) {
			// Builds a horizontal row of elementsInCell cells; setupLoadingView and
			// setupCompleteView later reach them as children of the row's first child.
			UiCalculations calculations = factory.getUiCalculations();
			int elementsInCell = blockPosition.getElementsInView();

			VerticalItemView lineRootView = new VerticalItemView(context);
			lineRootView.setBackgroundColor(Color.WHITE);
			// Only right padding is set here; setupCell gives each cell its own left and top
			// padding.
			lineRootView.setPadding(0, 0, controller.getCalculations().getVerticalUiViewPaddingWidth(), 0);

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			lineRootView.setLayoutParams( params );
			lineRootView.initialize();

			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			lineRootView.addView(linearLayout);

			int itemHeight = calculations.get(R.id.vertical_view_rss_text_image_layout, CalculationTypes.Height);

			for (int i = 0; i < elementsInCell; i++) {
				VerticalItemView view = (VerticalItemView) factory.getInflater().inflate(
						R.layout.vertical_view_rss_image_layout, null);

				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				// Weight 1 shares the row width equally among the cells, so three cells each get a
				// third; every cell takes the height computed for the rss text image layout.
				cellParams.weight = 1;
				cellParams.height = itemHeight;
				view.setLayoutParams( cellParams );

				linearLayout.addView(view);
				view.initialize();
			}

			result = lineRootView;
		}
		else if (blockPosition.getViewContentType() == -1) {

			VerticalViewTitleCell view = (VerticalViewTitleCell) factory.getInflater().inflate(
					R.layout.vertical_view_title, null);
			view.initialize();

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);

			view.setLayoutParams(params);
			factory.getUiCalculations().setup(R.id.block_id_title_cell, view);

			result = view;
		}
		else if (blockPosition.getViewContentType() == -1 || blockPosition.getViewContentType() == -1) {

			// Stays null when neither inner branch matches, and the method then returns null.
			VerticalViewShareCell view = null;

			if (blockPosition.getViewContentType() == -1) {
				view = (VerticalViewShareWithTwitterCell) factory
						.getInflater()
						.inflate(
								R.layout.vertical_view_share_twitter_cell,
								null);

			} else if (blockPosition.getViewContentType() == -1) {
				view = (VerticalViewShareWithFacebookCell) factory
						.getInflater()
						.inflate(
								R.layout.vertical_view_share_fb_cell,
								null);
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
		if (blockPosition != null) {
			int updatedLineHeight = 0;
			if (blockPosition.getViewContentType() == -1) {

				if (view != null) {

					LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);

					for (int i = 0; i < linearLayout.getChildCount(); i++) {
						VerticalViewTextRssCell cellView = (VerticalViewTextRssCell) linearLayout.getChildAt(i);
						cellView.setIsLoading(true);
						// The line height becomes the sum of the children's measured heights, so
						// two cells of 120 give 240.
						updatedLineHeight += cellView.getMeasuredHeight();
					}

					blockPosition.setLineHeight(updatedLineHeight);
				}
			}
			else if (blockPosition.getViewContentType() == -1) {
				((VerticalViewTitleCell) view).clearBlockData();
			}
		}
	}

	@Override
	protected void setupCompleteView(BlockLine blockLine, VerticalItemView view) {

		if (blockLine.getViewContentType() == -1) {

			// Needs both data indexes and a loaded model; otherwise the row is left as it is.
			if (blockLine.getDataModelIndex().length > 0 && pollingController.getModel() != null) {

				int[] rssIndexes = blockLine.getDataModelIndex();

				int align = blockLine.getElementAlign();

				LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);
				int updatedLineHeight = 0;

				for (int i = 0; i < rssIndexes.length; i++) {
					int index = rssIndexes[i];
					// An index past the loaded item count, for example index 5 when the channel
					// holds 4 items, puts that cell into its loading state instead.
					if (index < pollingController.getModel().getItems().size()) {
						RssItem rssItem = pollingController.getModel().getItem(index);

						VerticalViewRssTextImageCell cellView = (VerticalViewRssTextImageCell) linearLayout.getChildAt(i);

						int cellStyle = blockLine.getElementsInView();
						// With column 1 and row index 3, the name becomes "rss_text_image_" +
						// layout content + "_x1_y3", which setupCell passes with the image URL.
						String logicalName = "rss_text_image_" + page.getLayoutContent() + "_x" + i + "_y" + blockLine.getIndex();

						setupCell(cellView, logicalName, rssItem, cellStyle, align);

						updatedLineHeight += cellView.getMeasuredHeight();
					}
					else {
						VerticalViewTextRssCell cellView = (VerticalViewTextRssCell) linearLayout.getChildAt(i);
						cellView.setIsLoading(true);
						cellView.clearBlockData();

						updatedLineHeight += cellView.getMeasuredHeight();
					}
				}

				blockLine.setLineHeight(updatedLineHeight);
			}
		}
		else if (blockLine.getViewContentType() == -1) {

			VerticalViewMoreCell moreView = (VerticalViewMoreCell) view;

			// Joins the single more URL and each non-empty list entry, each followed by a newline,
			// in the same format getPollingUrl produces.
			StringBuilder moreUrl = new StringBuilder();
			if (!TextUtils.isEmpty(page.getLayoutMoreUrl())) {
				moreUrl.append(page.getLayoutMoreUrl());
				moreUrl.append('\n');
			}

			for (int i = 0; i < page.getLayoutMoreUrls().size(); i++) {
				if (!TextUtils.isEmpty((CharSequence) page.getLayoutMoreUrls().get(i))) {
					moreUrl.append((String) page.getLayoutMoreUrls().get(i));
					moreUrl.append('\n');
				}
			}

			moreView.setUrl(moreUrl.toString());
			moreView.setDestType(page.getLayoutMoreDest());
			moreView.setLine1(page.getLayoutNxtScrnTitle());

			TextRssBlock.RssBlockStyle blockStyle = new TextRssBlock.RssBlockStyle();
			blockStyle.setLastElementsStyle((short) 2);
			blockStyle.copyStyleFrom(blockLine.getBlock().getPage().getParsedLayoutStyle());
			moreView.setExtendedData(blockStyle);

			controller.getViewFactory().getUiCalculations().setup(R.id.block_id_more_cell, view);
		}
		else if (blockLine.getViewContentType() == -1) {
			setupTitle(view, controller, blockLine);
		}
	}

	private void setupCell(VerticalViewRssTextImageCell cellView, String logicalName, RssItem item, int viewStyle, int viewAlign) {
		cellView.setContentText(item.getTitle());
		// Only the first image is used; an item without images gets null for all three image
		// arguments.
		if (item.getImages().size() > 0) {
			RssItem.ImageInfo info = (RssItem.ImageInfo) item.getImages().get(0);
			cellView.setContentImage(logicalName, info.url, info.md5);
		}
		else {
			cellView.setContentImage(null, null, null);
		}
		cellView.setContentStyle(viewStyle);
		cellView.setSource(item.getSource());
		cellView.setGuid(item.getGuid());
		cellView.setNextScreenTitle(page.getLayoutNxtScrnTitle());
		cellView.setUrl(item.getLink());
		// Left and top padding come from the vertical UI calculations; right and bottom stay zero.
		cellView.setPadding(controller.getCalculations().getVerticalUiViewPaddingWidth(), controller.getCalculations().getVerticalUiViewPaddingHeight(), 0, 0);
	}

	@Override
	public void updateContent(HandlerWrapper handler) {
		// This block serves as both the model adapter and the UI adapter for the polling
		// controller.
		pollingController.start(this, this, true, controller.getMainActivity().getBroadcastGroupAdapter());
		initialized = true;

	}

	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {

		// The list is rebuilt from scratch on each call.
		blockPostions = new ArrayList<BlockLine>();

		String title = page.getLayoutTitle();
		String titleImageUrl = page.getLayoutTitleImageUrl();

		boolean hasTitle = false;
		boolean hasElements = false;

		boolean hasShare = false;

		if (page.isLayoutShare()) {

			// A share row of type 10 or 20 replaces the title row; it also sets hasTitle, so the
			// base rows are then not marked as the block start.
			int shareType = BlockFactory.LayoutContentTypes.fromString(page.getLayoutContentType());
			if (shareType == 10
					|| shareType == 20) {
				BlockLine moreBlockPosition = new BlockLine();
				hasTitle = true;
				moreBlockPosition.setBlockStart(true);
				moreBlockPosition.setBlock(this);
				moreBlockPosition.setDataModelIndex(null);
				moreBlockPosition.setElementsInView((short) 1);
				moreBlockPosition.setTextVisibility((byte) 1);
				moreBlockPosition.setViewContentType((short) (shareType == 10 ? -1
						: -1));
				moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_share_cell, CalculationTypes.Height));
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
			moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_title_cell, CalculationTypes.Height));
			blockPostions.add(moreBlockPosition);
		}

		// Element rows come from the base class and follow any share or title row.
		ArrayList<BlockLine> defaultBlocks = super.createBlockPositions(uiCalculations);

		if (defaultBlocks.size() > 0) {
			blockPostions.addAll(defaultBlocks);
			hasElements = true;

			if(!hasTitle) {
				// When no share or title row precedes them, the first element row is marked as the
				// start of the block.
				blockPostions.get(0).setBlockStart(true);
			}
		}

		if (hasElements) {
			String moreUrl = page.getLayoutMoreUrl();
			// A more row is added only after element rows, and only when at least one more URL is
			// configured.
			if (!TextUtils.isEmpty(moreUrl) || page.getLayoutMoreUrls().size() > 0) {
				BlockLine moreBlockPosition = new BlockLine();

				moreBlockPosition.setBlock(this);
				moreBlockPosition.setDataModelIndex(null);
				moreBlockPosition.setElementsInView((short) 1);
				moreBlockPosition.setTextVisibility(getTextVisibility());

				moreBlockPosition.setViewContentType((short) -1);
				moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_more_cell, CalculationTypes.Height));
				blockPostions.add(moreBlockPosition);
			}
		}

		return blockPostions;
	}

	@Override
	public int getPollingTime(RssChannel data) {
		// The layout poll value is in seconds and is converted to milliseconds, so 30 gives 30000.
		return page.getLayoutPoll() * 1000;
	}

	@Override
	public String getPollingUrl(RssChannel data) {
		StringBuilder url = new StringBuilder();
		// Produces newline-terminated entries, such as "a\nb\n", which load later splits apart.
		if (!TextUtils.isEmpty(page.getLayoutPollUrl())) {
			url.append(page.getLayoutPollUrl());
			url.append('\n');
		}

		for (int i = 0; i < page.getLayoutPollUrls().size(); i++) {
			if (!TextUtils.isEmpty((CharSequence) page.getLayoutPollUrls().get(i))) {
				url.append((String) page.getLayoutPollUrls().get(i));
				url.append('\n');
			}
		}

		return url.toString();
	}

	@Override
	public void load(String url, int caseOfLoading, final DataCallback<RssChannel> callback) {

		String finalUrl;
		// Splitting "a\nb\n" drops the trailing empty string, which gives two URLs; with one entry
		// or fewer, the whole string is used.
		String[] urls = url.split("\n");
		if (urls != null && urls.length > 1) {
			// Rotate through the configured feeds on each polling load
			if(caseOfLoading == 1){
				// Only caseOfLoading 1 advances the index; with three URLs, index 2 wraps back to
				// 0, and other cases reload the same feed.
				lastLoadedRssIndex++;
				if (lastLoadedRssIndex >= urls.length)
					lastLoadedRssIndex = 0;
			}

			finalUrl = urls[lastLoadedRssIndex];
		}
		else{
			finalUrl = url;
		}

		// Each outcome of the fetch is relayed unchanged to the polling controller's callback.
		mirabexHttpUtils.getRssChannel(finalUrl, controller.getHandler(), new DataCallback<RssChannel>() {

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				callback.onTimeout(exception);
			}

			@Override
			public void onReady(RssChannel data) {
				callback.onReady(data);
			}

			@Override
			public void onError(Exception exception) {
				callback.onError(exception);
			}
		}, controller.getRssHeadlines());

	}

	@Override
	public boolean isUpdated(RssChannel oldValue, RssChannel newValue) {

		// Reports an update unless both values are null or RssChannel.equals matches them, so a
		// null old value with a new channel counts as updated.
		boolean updated = true;

		if (oldValue == null) {
			if (newValue == null) {
				updated = false;
			}
		}
		else if (oldValue.equals(newValue)) {
			updated = false;
		}

		return updated;
	}

	@Override
	public void loadAdditionalContent(RssChannel data, int caseOfLoading, Runnable callback) {

		// The block is marked complete before the callback runs, so the callback sees isComplete
		// set.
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

		// The callback is posted to the controller's handler instead of running on the caller's
		// thread.
		controller.getHandler().post(new Runnable() {

			@Override
			public void run() {
				callback.run();
			}
		});

	}

	@Override
	public void onResume(Activity activity) {

		// Polling restarts only if updateContent has started it before.
		if (initialized) {

			pollingController.start(this, this, true, controller.getMainActivity().getBroadcastGroupAdapter());
		}

	}

	@Override
	public void onPause(Activity activity) {
		// Stop polling
		if (initialized) {
			// Polling stops on pause only if it was started; onResume starts it again.
			pollingController.finish();
		}

	}

	@Override
	public void clear() {

		// The reset runs only while polling has never started and state is 15.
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
