/*
 * Lays out and fills one vertical-list block of RSS items that an injected polling controller
 * fetches and refreshes. createBlockPositions decides the block's lines: an optional share or
 * title line, item lines from the base class, and an optional more line. createView builds an
 * empty view for a line, and setupLoadingView or setupCompleteView fill it, the latter from the
 * polling controller's current RssChannel model. updateContent starts polling with this object as
 * both UI and model adapter, so the getPollingUrl, load, isUpdated, loadAdditionalContent and
 * updateUI methods below serve that controller. The initialized flag set there gates the resume,
 * pause and clear handling.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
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
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class RssBlock extends BlockItem implements UIAdapter<RssChannel>, MetadataDrivenModelAdapter<RssChannel>,
		VerticalUiController.ActivityListener {

	/**
	 * Serializable pair of a last-elements style and a per-position style array, given to the more
	 * cell as extended data in setupCompleteView.
	 */
	public static class RssBlockStyle implements Serializable {

		private static final long serialVersionUID = -2457695522431030214L;
		private short lastElementsStyle;
		private short[] style = new short[0];

		/**
		 * @return the lastElementsStyle
		 */
		public short getLastElementsStyle() {
			return lastElementsStyle;
		}

		/**
		 * A null argument leaves the current array untouched; otherwise the array is replaced, and
		 * each Integer is narrowed to short, so values outside the short range wrap.
		 */
		public void copyStyleFrom(Integer[] parsedLayoutStyle ) {
			if(parsedLayoutStyle != null){
				style = new short[parsedLayoutStyle.length];
				for(int i = 0; i < parsedLayoutStyle.length; i++){
					style[i] = parsedLayoutStyle[i].shortValue();
				}
			}
		}

		/**
		 * @param lastElementsStyle the lastElementsStyle to set
		 */
		public void setLastElementsStyle(short lastElementsStyle) {
			this.lastElementsStyle = lastElementsStyle;
		}


		/**
		 * @return the style
		 */
		public short[] getStyle() {
			return style;
		}

		/**
		 * @param style the style to set
		 */
		public void setStyle(short[] style) {
			this.style = style;
		}

	}

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private MetaDataDrivenPollingController<RssChannel> pollingController;
	@Inject
	private VerticalUiController controller;

	/**
	 * Lines built by the latest createBlockPositions call; each call replaces the list, and clear
	 * empties it.
	 */
	private ArrayList<BlockLine> blockPostions;
	/**
	 * Set to true only by loadAdditionalContent and reset by clear; isComplete combines it with
	 * state.
	 */
	private boolean isComplete = false;
	private String metadata = "";
	private boolean hasMetadata = false;
	private boolean initialized = false;
	/**
	 * Position in the newline-separated poll URL list used by load; it is kept between calls so
	 * that a cycling load can move on to the next feed.
	 */
	private int lastLoadedRssIndex = 0;

	@Override
	public int getType() {
		return -1;
	}

	@Override
	public boolean isComplete() {
		// A cleared block (state 15) reports incomplete even if a load finished earlier.
		return isComplete && state != 15;
	}

	@Override
	public Object getContent() {
		// The model can be null before the first load, which is why setupCompleteView checks it
		// before reading items.
		return pollingController.getModel();
	}

	@Override
	public void initialize(Context context) {
		super.initialize(context);
		// Registration is what lets onResume and onPause below restart and stop polling with the
		// activity.
		controller.registerActivityListener(this);
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition) {
		// If no branch matches, null is returned.
		VerticalItemView result = null;
		if (blockPosition.getViewContentType() == -1) {
			// More-cell branch: a full-width, wrap-content row whose sizes come from the
			// block_id_more_cell calculation.
			VerticalViewMoreCell view = (VerticalViewMoreCell) factory.getInflater().inflate(
					R.layout.vertical_view_more, null);
			view.initialize();
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			view.setNextScreenTitle(page.getLayoutNxtScrnTitle());
			factory.getUiCalculations().setup(R.id.block_id_more_cell, view);
			result = view;
		} else if (blockPosition.getViewContentType() == -1) {
			// Item-line branch: the screen width is split evenly among the line's cells, e.g. 1080
			// / 3 = 360 px per cell.
			UiCalculations calculations = factory.getUiCalculations();
			int elementsInCell = blockPosition.getElementsInView();

			int sizeByStyle = calculations.getScreenWidth() / elementsInCell;
			int imageHeight;
			int itemHeight;
			int itemWidth;
			// With text shown, the image is square and the text height is added below it: with a
			// text height of 48, a cell is 360 wide and 408 high.
			if (page.getLayoutDisplayText() == 1) {
				imageHeight = sizeByStyle;
				TypedUiCalculation calculation = (TypedUiCalculation) calculations
						.getCalculation(R.id.ui_cell_line_height_for_styles);
				Float textViewHeigth = calculation.getRaw(elementsInCell);
				if (textViewHeigth == null) {
					textViewHeigth = calculation.getRaw(0);
				}
				itemHeight = imageHeight + textViewHeigth.intValue();
				itemWidth = imageHeight;
			} else {
				// Without text, the cell is a 360 x 360 square and the image loses the cell
				// padding width, e.g. 360 - 16 = 344 px high.
				imageHeight = sizeByStyle - context.getResources().getDimensionPixelSize(
						R.dimen.vertical_ui_cell_padding_width);
				itemHeight = sizeByStyle;
				itemWidth = sizeByStyle;
			}
			Pair<Integer, Integer> sizePair = new Pair<Integer, Integer>(itemWidth, itemHeight);

			VerticalItemView lineRootView = new VerticalItemView(context);
			// setupCompleteView reads this width/height pair back from the tag.
			lineRootView.setTag(R.id.block_view_size_id_tag, sizePair);
			lineRootView.setBackgroundColor(0xFFFFFFFF);
			lineRootView.setPadding(0, 0, controller.getCalculations().getVerticalUiViewPaddingWidth(), 0);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					itemHeight);
			lineRootView.setLayoutParams(params);
			lineRootView.initialize();

			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			lineRootView.addView(linearLayout);

			// Each cell gets weight 1 in the horizontal layout, so all cells share the line width
			// equally.
			for (int i = 0; i < elementsInCell; i++) {
				VerticalViewRssCell view = (VerticalViewRssCell) factory.getInflater().inflate(
						R.layout.vertical_view_rss_cell, null);
				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				cellParams.weight = 1;
				view.setLayoutParams(cellParams);
				linearLayout.addView(view);
				
				view.initialize();
				
				// указываем для картинки её размер
				android.widget.RelativeLayout.LayoutParams imageParams = (android.widget.RelativeLayout.LayoutParams) view.getImageView().getLayoutParams();
				// Only the height is fixed here; the image width follows the cell's layout.
				imageParams.height = imageHeight;
				view.getImageView().setLayoutParams(imageParams);
			}
			result = lineRootView;
		} else if (blockPosition.getViewContentType() == -1) {
			// Title-cell branch, sized by the block_id_title_cell calculation.
			VerticalViewTitleCell view = (VerticalViewTitleCell) factory.getInflater().inflate(
					R.layout.vertical_view_title, null);
			view.initialize();
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			factory.getUiCalculations().setup(R.id.block_id_title_cell, view);
			result = view;
		} else if (blockPosition.getViewContentType() == -1
				|| blockPosition.getViewContentType() == -1) {
			// The share view stays null when neither inflate branch runs, and the method then
			// returns null.
			VerticalViewShareCell view = null;
			if (blockPosition.getViewContentType() == -1) {
				view = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(
						R.layout.vertical_view_share_twitter_cell, null);
			} else if (blockPosition.getViewContentType() == -1) {
				view = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(
						R.layout.vertical_view_share_fb_cell, null);
			}
			if (view != null) {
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
		if (blockPosition != null) {
			if (blockPosition.getViewContentType() == -1) {
				if (view != null) {
					// Expects the structure built by createView, with the horizontal layout as the
					// first child, and clears every cell in it.
					LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);
					for (int i = 0; i < linearLayout.getChildCount(); i++) {
						VerticalViewRssCell cellView = (VerticalViewRssCell) linearLayout.getChildAt(i);
						cellView.clearBlockData();
					}
				}
			} else if (blockPosition.getViewContentType() == -1) {
				VerticalViewTitleCell cellView = (VerticalViewTitleCell) view;
				cellView.clearBlockData();
			}
		}
	}

	@Override
	protected void setupCompleteView(BlockLine blockLine, VerticalItemView view) {
		if (blockLine.getViewContentType() == -1) {
			if (blockLine.getDataModelIndex().length > 0 && pollingController.getModel() != null) {
				int[] dataModelIndexes = blockLine.getDataModelIndex();

				LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);
				Pair<Integer, Integer> sizePair = (Pair<Integer, Integer>) view.getTag(R.id.block_view_size_id_tag);

				for (int i = 0; i < dataModelIndexes.length; i++) {
					int index = dataModelIndexes[i];
					// Slots whose model index is past the end of the loaded items are cleared and
					// shown with the no-image placeholder.
					if (index < pollingController.getModel().getItems().size()) {
						RssItem rssItem = pollingController.getModel().getItem(index);

						VerticalViewRssCell cellView = (VerticalViewRssCell) linearLayout.getChildAt(i);

						int cellStyle = blockLine.getElementsInView();
						// For example, layout content "news", slot 1 and line index 4 give
						// "rss_news_x1_y4", the name passed to loadImage.
						String logicalName = "rss_" + page.getLayoutContent() + "_x" + i + "_y"
								+ blockLine.getIndex();
						setupCell(logicalName, cellView, rssItem, sizePair.first, sizePair.second, cellStyle);
					} else {
						VerticalViewRssCell cellView = (VerticalViewRssCell) linearLayout.getChildAt(i);
						cellView.clearBlockData();
						controller.setImageToNoImage(cellView.getImageView());
					}
				}
			}
		} else if (blockLine.getViewContentType() == -1) {
			VerticalViewMoreCell moreView = (VerticalViewMoreCell) view;

			// Joins the primary more URL and any non-empty extra URLs, each followed by a newline,
			// into one string for the cell.
			StringBuilder moreUrl = new StringBuilder();
			if(!TextUtils.isEmpty(page.getLayoutMoreUrl())){
				moreUrl.append(page.getLayoutMoreUrl()).append('\n');
			}
			for (int i = 0; i < page.getLayoutMoreUrls().size(); i++) {
				if (!TextUtils.isEmpty(page.getLayoutMoreUrls().get(i)))
					moreUrl.append(page.getLayoutMoreUrls().get(i)).append('\n');
			}

			moreView.setUrl(moreUrl.toString());
			moreView.setDestType(page.getLayoutMoreDest());
			moreView.setLine1(page.getLayoutNxtScrnTitle());
			// The more cell gets last-elements style 2 together with the page's parsed
			// per-position styles.
			RssBlockStyle blockStyle = new RssBlockStyle();
			blockStyle.setLastElementsStyle((short) 2);
			blockStyle.copyStyleFrom(blockLine.getBlock().getPage().getParsedLayoutStyle());
			moreView.setExtendedData(blockStyle);

			controller.getViewFactory().getUiCalculations().setup(R.id.block_id_more_cell, view);
		} else if (blockLine.getViewContentType() == -1) {
			setupTitle(view, controller, blockLine);
		}
	}

	private void setupCell(String logicalName, VerticalViewRssCell cellView, RssItem item, int width, int height,
			int viewStyle) {
		cellView.setContentText(item.getTitle());
		// Display-text value 0 hides the title set just above.
		if(page.getLayoutDisplayText() == 0)
			cellView.hideText();
		cellView.setContentStyle(viewStyle);
		cellView.setSource(item.getSource());
		cellView.setGuid(item.getGuid());
		cellView.setNextScreenTitle(page.getLayoutNxtScrnTitle());
		RssItem.ImageInfo imageInfo = null;
		// Only the item's first image is used.
		if (item.getImages().size() > 0) {
			imageInfo = item.getImages().get(0);
		}
		cellView.setUrl(item.getLink());
		if (imageInfo != null) {
			cellView.setImgUrl(imageInfo.url);
			cellView.setImgMd5(imageInfo.md5);
		}

		AtlasCache atlasCache = controller.getAtlasForViewStyle(viewStyle);
		controller.refreshImageBackground(cellView.getImageView());
		String imageUrl = null;
		String imageMd5 = null;
		Integer imageWidth = null;
		Integer ImageHeight = null;
		if (imageInfo != null) {
			if(!TextUtils.isEmpty(imageInfo.url)){
				imageUrl = imageInfo.url;
				imageMd5 = imageInfo.md5;
			}
			// Image dimensions are passed to loadImage only when both are positive; otherwise both
			// stay null.
			if(imageInfo.width > 0 && imageInfo.height > 0){
				imageWidth = imageInfo.width;
				ImageHeight = imageInfo.height;
			}
		}

		// An item with no image URL shows the no-image placeholder instead of starting a load.
		if (TextUtils.isEmpty(imageUrl)) {
			controller.setImageToNoImage(cellView.getImageView());
		} else {
			controller.loadImage(logicalName, imageUrl, imageMd5, cellView.getImageView(), atlasCache,imageWidth, ImageHeight, true);
		}

		cellView.setPadding(controller.getCalculations().getVerticalUiViewPaddingWidth(), controller
				.getCalculations().getVerticalUiViewPaddingHeight(), 0, 0);
	}

	@Override
	public void updateContent(HandlerWrapper handler) {
		pollingController.start(this, this, true, controller.getMainActivity().getBroadcastGroupAdapter());
		// Marks that polling has started, which enables onResume, onPause and clear.
		initialized = true;
	}

	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		// Line order: one share or title line, then the item lines, then an optional more line.
		blockPostions = new ArrayList<BlockLine>();
		boolean hasTitle = false;
		boolean hasElements = false;
		boolean hasShare = false;
		String title = page.getLayoutTitle();

		String titleImageUrl = page.getLayoutTitleImageUrl();
		if (this.page.isLayoutShare()) {
			int type = BlockFactory.LayoutContentTypes.fromString(page.getLayoutContentType());
			// A share line is added only for layout content types 10 and 20; it also counts as the
			// title, so no separate title line follows.
			if (type == 10 || type == 20) {
				BlockLine moreBlockPosition = new BlockLine();
				hasTitle = true;
				moreBlockPosition.setBlockStart(true);
				moreBlockPosition.setBlock(this);
				moreBlockPosition.setDataModelIndex(null);
				moreBlockPosition.setElementsInView((short) 1);
				moreBlockPosition.setTextVisibility((byte) 1);
				moreBlockPosition.setViewContentType((short) (type == 10 ? -1 : -1));
				moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_share_cell, CalculationTypes.Height));
				blockPostions.add(moreBlockPosition);
				hasShare = true;
			}
		}

		// A title line needs title text or a title image URL and is skipped when a share line
		// exists.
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

		ArrayList<BlockLine> defaultBlocks = super.createBlockPositions(uiCalculations);

		// The text height lookup here is keyed by each line's cell count, with 0 as the
		// fallback, and is added to every item line.
		if (defaultBlocks.size() > 0) {
			if (page.getLayoutDisplayText() == 1) {
				TypedUiCalculation calculation = (TypedUiCalculation) uiCalculations
						.getCalculation(R.id.ui_cell_line_height_for_styles);
				for (BlockLine line : defaultBlocks) {
					int elementsInCell = line.getElementsInView();
					Float textViewHeigth = calculation.getRaw(elementsInCell);
					if (textViewHeigth == null) {
						textViewHeigth = calculation.getRaw(0);
					}
					// For example, a 300 px line with three cells, no entry for 3 and an entry of
					// 40 for 0 becomes 340 px high.
					line.setLineHeight(line.getLineHeight() + textViewHeigth.intValue());
				}
			}
			blockPostions.addAll(defaultBlocks);
			hasElements = true;
			// Without a share or title line, the first item line is the one marked as the start of
			// the block.
			if (!hasTitle) {
				blockPostions.get(0).setBlockStart(true);
			}
		}

		if (hasElements) {
			String moreUrl = page.getLayoutMoreUrl();
			// The more line is added only when there are item lines and at least a primary more
			// URL or a list of extra more URLs.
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
		// URLs are joined with newlines here and split apart again in load.
		StringBuilder url = new StringBuilder();
		if(!TextUtils.isEmpty(page.getLayoutPollUrl())){
			url.append(page.getLayoutPollUrl()).append('\n');
		}
		for (int i = 0; i < page.getLayoutPollUrls().size(); i++) {
			if (!TextUtils.isEmpty(page.getLayoutPollUrls().get(i)))
				url.append(page.getLayoutPollUrls().get(i)).append('\n');
		}
		return url.toString();
	}

	@Override
	public void load(String url, int caseOfLoading, final DataCallback<RssChannel> callback) {
		// String.split drops trailing empty strings, so "a\nb\n" gives two URLs; a single URL
		// keeps the whole string as passed in.
		String[] urls = url.split("\n");
		String finalUrl;
		if (urls != null && urls.length > 1) {
			// Load case 1 advances to the next feed and wraps around: with three URLs, index 2
			// becomes 3, which resets to 0. Other cases reload the same feed.
			if (caseOfLoading == 1) {
				lastLoadedRssIndex = lastLoadedRssIndex + 1;
				if (lastLoadedRssIndex >= urls.length) {
					lastLoadedRssIndex = 0;
				}
			}

			finalUrl = urls[lastLoadedRssIndex];
		} else {
			finalUrl = url;
		}

		// The wrapper forwards each outcome to the caller's callback unchanged.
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
		boolean updated;
		// A change from null to a channel counts as an update, null to null does not, and
		// otherwise equals decides.
		if (oldValue == null) {
			updated = newValue != null;
		} else {
			updated = !oldValue.equals(newValue);
		}
		return updated;
	}

	@Override
	public void loadAdditionalContent(RssChannel data, int caseOfLoading, Runnable callback) {
		// No extra content is fetched; the block is just marked complete before the callback runs.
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
		// The callback runs later on the controller's handler instead of on the calling thread.
		controller.getHandler().post(new Runnable() {

			@Override
			public void run() {
				callback.run();
			}
		});
	}

	@Override
	public void onResume(Activity activity) {
		// Before updateContent has run, resuming the activity does not start polling.
		if (initialized) {
			pollingController.start(this, this, true, controller.getMainActivity().getBroadcastGroupAdapter());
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
		if (initialized) {
			// Clearing happens once per transition to state 15; a repeated clear does nothing.
			if (state != 15) {
				isComplete = false;
				state = 15;
				blockPostions.clear();
				isComplete = false;
			}
		}
	}

	@Override
	public void stopLoadData() {
		// Unlike onPause, this stops polling whether or not updateContent has run.
		pollingController.finish();
	}

}
