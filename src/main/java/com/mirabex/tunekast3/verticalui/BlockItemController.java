/*
 * Builds the data for one page block and its display lines, keeps every built block in a map, and
 * passes activity resume and pause on to each of them. createBlockData registers a new
 * VereticalUiBlockData through newBlockDataData, then turns each entry of the page's parsed layout
 * style into a VerticalUiLine, giving it a data index and a height. Subclasses hook in through
 * getLineType, createHolder, updateUi and preloadData; the base versions return a fake error type
 * or null, or do nothing. clear stops listening to the vertical UI controller, clears each block
 * and empties the map.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;

import java.util.HashMap;

import roboguice.RoboGuice;

public class BlockItemController implements VerticalUiController.ActivityListener {
	protected BlockFactory factory;
	protected int type;

	/**
	 * Blocks keyed by the id that registerBlock takes from the factory; a repeated id would
	 * replace the earlier entry. Only clear() empties the map.
	 */
	protected HashMap<Integer, VereticalUiBlockData> dataMap = new HashMap<Integer, VereticalUiBlockData>();

	/**
	 * Guards registration with the vertical UI controller, so repeated register or unregister
	 * calls do nothing after the first.
	 */
	protected boolean activityListenerRegistered = false;

	public void initialize(BlockFactory factory, int type) {
		this.type = type;
		this.factory = factory;

		// Injection uses the factory's context, so initialize must run with a non-null factory
		// before any method that reads factory.
		RoboGuice.injectMembers(factory.getContext(), this);
	}

	public BlockFactory getFactory() {
		return factory;
	}

	protected VereticalUiBlockData newBlockDataData(PageMasterItem pageMasterItem) {
		VereticalUiBlockData blockData = new VereticalUiBlockData(this, pageMasterItem);

		registerBlock(blockData);

		return blockData;
	}

	protected void registerBlock(VereticalUiBlockData blockData) {
		// The id must be set before the put, because the map key is read back from the block.
		blockData.setId(factory.getNextBlockDataId());
		dataMap.put(blockData.getId(), blockData);
	}

	public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
		VereticalUiBlockData blockData = newBlockDataData(pageItem);
		blockData.pageItem = pageItem;

		// Running sum of the styles seen so far. For styles {3, 2, 4} the lines get data indexes
		// 0, 3 and 5 and heights width/3, width/2 and width/4; a style of 0 would divide by zero
		// when the height is set.
		int dataModelIndex = 0;
		for (int i = 0; i < pageItem.getParsedLayoutStyle().length; i++) {
			VerticalUiLine line = new VerticalUiLine();

			line.setController(this);
			line.setData(blockData);

			line.setBlockStart(false);
			line.setViewHolder(null);

			line.setLineStyle(pageItem.getParsedLayoutStyle()[i]);
			line.setDataIndex(dataModelIndex);
			// The local type packs the line style, the page's content block type and the subclass
			// line type, so lines with the same values share a type.
			line.setType(BlockFactory.getLocalId(true, pageItem.getParsedLayoutStyle()[i],
					factory.getContentBlockTypeByName(pageItem.getLayoutContent()), getLineType(pageItem)));

			dataModelIndex += line.getLineStyle();

			line.setLineHeight(factory.getUiCalculations().getScreenWidth() / line.getLineStyle());

			blockData.getLines().add(line);
		}

		return blockData;
	}

	/**
	 * Prepare title cell
	 */
	protected void setupTitle(View view, VerticalUiLine line) {
		if (view instanceof VerticalViewTitleCell) {
			VerticalViewTitleCell titleView = (VerticalViewTitleCell) view;
			PageMasterItem pageMasterItem = line.getData().getPageItem();

			if (TextUtils.isEmpty(pageMasterItem.getLayoutTitle())) {
				String imageUrl = pageMasterItem.getLayoutTitleImageUrl();
				String imageMd5 = pageMasterItem.getLayoutTitleImageMd5();
				if (!TextUtils.isEmpty(imageUrl)) {
					titleView.getTitleTextView().setText("");
					titleView.getTitleImageView().setVisibility(View.VISIBLE);

					factory.getUiCalculations().setup(R.id.block_id_title_cell, view);
					// Unique per block line: for data index 3 the name is "title_" plus the item
					// type plus "_y3".
					String logicalName = "title_" + BlockFactory.getItemTypeFromLocalId(line.getType()) + "_y"
							+ line.getDataIndex();
					
					getFactory().verticalUi().newLoadImage(logicalName, imageUrl, imageMd5, titleView.getTitleImageView(),
							factory.verticalUi().getTitlesMasterAtlasCache(),
							factory.getUiCalculations().getScreenWidth(),
							factory.getUiCalculations().get(R.id.block_id_title_cell, CalculationTypes.Height));
				} else {
					// No title text and no image URL: hide the image, blank the text and collapse
					// the cell to zero height.
					titleView.getTitleImageView().setVisibility(View.GONE);
					titleView.getTitleTextView().setText("");

					titleView.getLayoutParams().height = 0;
					// TODO set to zero screen height
				}
			} else {
				// A text title takes priority over any image.
				titleView.getTitleImageView().setVisibility(View.GONE);
				titleView.getTitleTextView().setText(pageMasterItem.getLayoutTitle());
				factory.getUiCalculations().setup(R.id.block_id_title_cell, titleView);
			}
		}
	}

	protected int getLineType(PageMasterItem pageItem) {
		// Base default; subclasses override it to report their own line type.
		return BlockFactory.LineTypes.TYPE_ERROR_FAKE;
	}

	public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parentView, int type, int lineType,
			int style, boolean visible) {
		// The base controller makes no holder; subclasses must override this to show anything.
		return null;
	}

	public void updateUi(VerticalUiLine line) {

	}

	/**
	 * Method Where it should be possible to plan preloading and be sure that all things will be correctly cleared
	 */
	public void preloadData(VereticalUiBlockData data) {

	}

	@Override
	public void onResume(Activity activity) {
		// Resume and pause reach only blocks still in dataMap, so blocks removed by clear() get
		// neither.
		for (VereticalUiBlockData data : dataMap.values()) {
			data.resume();
		}
	}

	@Override
	public void onPause(Activity activity) {
		for (VereticalUiBlockData data : dataMap.values()) {
			data.pause();
		}
	}

	public void clear() {
		// Unregisters before clearing, so the controller stops sending resume or pause to blocks
		// that are being cleared.
		unregisterActivityListener(factory.verticalUi());

		for (VereticalUiBlockData data : dataMap.values()) {
			data.clear();
		}

		dataMap.clear();
	}

	public void registerActivityListener(VerticalUiController verticalUiController) {
		if (!activityListenerRegistered) {
			verticalUiController.registerActivityListener(this);
			activityListenerRegistered = true;
		}
	}

	public void unregisterActivityListener(VerticalUiController verticalUiController) {
		if (activityListenerRegistered) {
			verticalUiController.unregisterActivityListener(this);
			activityListenerRegistered = false;
		}
	}

}
