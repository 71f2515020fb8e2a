package com.mirabex.tunekast3.verticalui;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.mirabex.tunekast3.models.PageMasterItem;

/**
 * Shows the testing block in the main screen's list: one line holding the buttons that
 * TestingBlock builds.
 */
public class TestingBlockController extends BlockItemController {

	@Override
	public VereticalUiBlockData createBlockData(PageMasterItem item) {
		VereticalUiBlockData blockData = new VereticalUiBlockData(this, item);
		VerticalUiLine line = new VerticalUiLine();
		line.setBlockStart(true);
		line.setController(this);
		line.setData(blockData);
		line.setLineStyle(1);
		line.setType(BlockFactory.getLocalId(false, 1, type, BlockFactory.LineTypes.TYPE_TESTING_BLOCK));
		blockData.getLines().add(line);
		return blockData;
	}

	@Override
	public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int viewType,
			int lineType, int lineStyle, boolean textEnabled) {
		TestingBlock block = new TestingBlock();
		block.initialize(factory.getContext());
		BlockLine blockLine = new BlockLine();
		blockLine.setViewContentType((short) block.getType());
		VerticalItemView view = block.createView(factory, blockLine);
		RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = view.getLayoutParams().height;
		view.setLayoutParams(params);
		VerticalUiViewHolder viewHolder = new VerticalUiViewHolder(view);
		viewHolder.setController(this);
		viewHolder.setAdapter(adapter);
		viewHolder.setBlockView(view);
		return viewHolder;
	}

	@Override
	public void updateUi(VerticalUiLine line) {
	}
}
