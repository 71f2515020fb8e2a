package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.ArrayList;

import roboguice.RoboGuice;

/**
 * Base class for block, class responsible for all job with block
 */
public abstract class BlockItem {
	/**
	 * Lifecycle states for a block. Only STATE_CLEARED is checked here, by clear(), so that it
	 * runs its body once.
	 */
	public final static int STATE_NOT_INITIALIZED = 0;
	public final static int STATE_IN_WORK = 10;
	public final static int STATE_CLEARED = 15;

	/**
	 * One entry per line of the block, holding how many elements that line shows. It stays empty
	 * until setPage() replaces it.
	 */
	protected Integer[] blockStyleCount = new Integer[0];
	protected PageMasterItem page = null;

	protected Context context;
	protected int state = STATE_NOT_INITIALIZED;

	public void initialize(Context context) {
		this.context = context;

		RoboGuice.injectMembers(context, this);
	}

	/**
	 * Responsible for creating a new view for the block. Callers should use "getView" instead of this method.
	 * 
	 * @param factory view factory
	 * @param blockPosition current position of block
	 */
	public abstract VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition);

	/**
	 * Default text visibility is 1. Subclasses may override it.
	 */
	public byte getTextVisibility() {
		return 1;
	}

	/**
	 * Subclasses implement createView(). Callers go through this method.
	 */
	public VerticalItemView getView(VerticalViewFactory factory, BlockLine blockPosition) {
		return createView(factory, blockPosition);
	}

	/**
	 * Should be overrided if any additional information needed (that still not loaded) for calculation of view size
	 * 
	 * @param factory view factory
	 * @param blockPosition position of this view
	 */
	public void prepareView(VerticalViewFactory factory, BlockLine blockPosition) {

	}

	public void updateContent(HandlerWrapper handler) {

	}

	/**
	 * Prepare title cell
	 */
	protected void setupTitle(View view, VerticalUiController controller, BlockLine blockLine) {
		if (view instanceof VerticalViewTitleCell) {
			VerticalViewTitleCell titleView = (VerticalViewTitleCell) view;
			// page must already be set through setPage(). An empty title falls back to the title
			// image, and with no image the cell collapses.
			if (TextUtils.isEmpty(page.getLayoutTitle())) {
				String imageUrl = page.getLayoutTitleImageUrl();
				String imageMd5 = page.getLayoutTitleImageMd5();
				if (!TextUtils.isEmpty(imageUrl)) {
					controller.refreshImageBackground(titleView.getTitleImageView());
					titleView.getTitleTextView().setText("");
					titleView.getTitleImageView().setVisibility(View.VISIBLE);
					controller.getCalculations().setup(R.id.block_id_title_cell, view);
					int width = controller.getCalculations().getScreenWidth();
					int height = controller.getCalculations().get(R.id.block_id_title_cell, CalculationTypes.Height);
					String logicalName = "title_" + page.getLayoutContent() + "_y" + blockLine.getIndex();
					controller.loadImage(logicalName, imageUrl, imageMd5, titleView.getTitleImageView(),
							controller.getTitlesMasterAtlasCache(), width, height, true);
				} else {
					titleView.getTitleImageView().setVisibility(View.GONE);
					titleView.getTitleTextView().setText("");
					
					// A height of 0 keeps the cell in the layout but takes up no space.
					titleView.getLayoutParams().height = 0;
					// TODO set to zero screen height
				}
			} else {
				titleView.getTitleImageView().setVisibility(View.GONE);
				titleView.getTitleTextView().setText(page.getLayoutTitle());
				controller.getViewFactory().getUiCalculations().setup(R.id.block_id_title_cell, titleView);
			}
		}
	}

	/**
	 * Check if block contains all required information
	 * 
	 * @return {@code true} if block contains all required information
	 */
	public boolean isComplete() {
		// The default is false, so the base setupView() always takes the loading path until a
		// subclass overrides this.
		return false;
	}

	public void setPage(PageMasterItem page) {
		this.page = page;
		// page must not be null. The style array is taken from the page each time it is set.
		blockStyleCount = page.getParsedLayoutStyle();
	}

	public int getNearlyWidth(UiCalculations uiCalculations) {
		int screenWidth = uiCalculations.getScreenWidth();

		return screenWidth;
	}

	/**
	 * Each line is sized as square cells across the screen width. For example, width 1080 with
	 * styles {1, 3} gives 1080 + 360 = 1440. Integer division drops remainders, and a zero entry
	 * throws ArithmeticException.
	 */
	public int getNearlyHeight(UiCalculations uiCalculations) {
		int result = 0;
		int screenWidth = uiCalculations.getScreenWidth();

		for (int i = 0; i < blockStyleCount.length; i++) {
			int count = blockStyleCount[i];
			// TODO check divide
			int lineHeight = screenWidth / count;
			result += lineHeight;
		}

		return result;
	}

	/**
	 * Calculate as much accurate width of block as possible. Depend on block type and source size.
	 */
	public int getAccurateWidth(UiCalculations uiCalculations) {
		return getNearlyWidth(uiCalculations);
	}

	/**
	 * Calculate as much accurate height of block as possible. Depend on block type and source size.
	 */
	public int getAccurateHeight(UiCalculations uiCalculations) {
		return getNearlyHeight(uiCalculations);
	}

	public PageMasterItem getPage() {
		return page;
	}

	public int getStyleElementsCount() {
		int result = 0;

		// Returns 0 when there is no style array.
		if (blockStyleCount != null) {
			result = blockStyleCount.length;
		}

		return result;
	}

	public int getElementStyle(int elementIndex) {
		int result = 0;

		// A null array or an out-of-range index yields 0 instead of throwing.
		if (blockStyleCount != null && elementIndex >= 0 && elementIndex < blockStyleCount.length) {
			result = blockStyleCount[elementIndex];
		}

		return result;
	}

	public Object getElementAt(int position) {
		return null;
	}

	public Object getContent() {
		return null;
	}

	public abstract int getType();

	/**
	 * Responsible for setup view
	 * 
	 * @param blockPosition configuration object
	 * @param view view itself
	 */
	public void setupView(BlockLine blockPosition, VerticalItemView view) {
		if (isComplete()) {
			setupCompleteView(blockPosition, view);
		} else {
			setupLoadingView(blockPosition, view);
		}
	}

	protected void setupCompleteView(BlockLine blockPosition, VerticalItemView view) {

	}

	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {

	}

	/**
	 * Builds one BlockLine per style entry. Data model indexes run on across lines, so styles {2,
	 * 3} give [0, 1] and [2, 3, 4].
	 */
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		ArrayList<BlockLine> result = new ArrayList<BlockLine>();
		int dataModelIndex = 0;

		int linesAlign = page.getParsedLayoutAlign();

		for (int i = 0; i < getStyleElementsCount(); i++) {
			BlockLine position = new BlockLine();

			position.setBlock(this);
			position.setData(null);

			// The element count is narrowed to short and also sizes the index array.
			short elementsStyle = (short) getElementStyle(i);
			int[] dataModelIndexes = new int[elementsStyle];
			for (int j = 0; j < elementsStyle; j++) {
				dataModelIndexes[j] = dataModelIndex;
				dataModelIndex++;
			}

			position.setDataModelIndex(dataModelIndexes);
			position.setElementsInView(elementsStyle);
			position.setTextVisibility(page.getLayoutDisplayText());
			position.setElementAlign((short) linesAlign);
			position.setViewContentType((short) getType());
			// This matches the per-line height used in getNearlyHeight(), screen width / elements.
			position.setLineHeight(uiCalculations.getScreenWidth() / elementsStyle);

			result.add(position);
		}

		return result;
	}

	/**
	 * Only the first call stops loading. Nothing here resets state afterwards, so later calls do
	 * nothing.
	 */
	public void clear() {
		if (state != STATE_CLEARED) {
			state = STATE_CLEARED;
			stopLoadData();
		}
	}

	public void stopLoadData() {

	}
}
