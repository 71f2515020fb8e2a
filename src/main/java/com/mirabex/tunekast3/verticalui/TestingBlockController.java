/*
 * Puts the testing block into the main screen list as a single line. createBlockData builds that
 * one line. createHolder makes a full-width, empty VerticalItemView holder. On its first call it
 * also builds the TestingBlock and registers the testers listener that tells the factory the
 * adapter data changed. updateUi replaces the holder's content with a newly built block view each
 * time it binds, so it relies on createHolder having run first, since block is created there.
 */
package com.mirabex.tunekast3.verticalui;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;

import roboguice.RoboGuice;

/**
 * Shows the testing block in the main screen's list: one line holding the buttons that
 * TestingBlock builds. They are built again on each bind, and a started tester binds the list
 * again, so that the items the active testers add (point 5411) show.
 */
public class TestingBlockController extends BlockItemController {

	private TestingBlock block;
	private final BlockLine blockLine = new BlockLine();

	@Override
	public VereticalUiBlockData createBlockData(PageMasterItem item) {
		VereticalUiBlockData blockData = new VereticalUiBlockData(this, item);
		VerticalUiLine line = new VerticalUiLine();
		line.setBlockStart(true);
		line.setController(this);
		line.setData(blockData);
		// lineStyle is the number of model items a line shows; here it is one.
		line.setLineStyle(1);
		line.setType(BlockFactory.getLocalId(false, 1, type, BlockFactory.LineTypes.TYPE_TESTING_BLOCK));
		blockData.getLines().add(line);
		return blockData;
	}

	@Override
	public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int viewType,
			int lineType, int lineStyle, boolean textEnabled) {
		// Only the first holder creates the block and registers the listener; later holders reuse
		// both.
		if (block == null) {
			block = new TestingBlock();
			block.initialize(factory.getContext());
			// blockLine is passed to createView on every bind, so it must carry the block's
			// content type.
			blockLine.setViewContentType((short) block.getType());
			RoboGuice.getInjector(factory.getContext()).getInstance(TestingHelper.class).setTestersListener(new Runnable() {
				@Override
				public void run() {
					factory.notifyAdapterDataChanged();
				}
			});
		}
		VerticalItemView view = new VerticalItemView(factory.getContext());
		RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		view.setLayoutParams(params);
		VerticalUiViewHolder viewHolder = new VerticalUiViewHolder(view);
		viewHolder.setController(this);
		viewHolder.setAdapter(adapter);
		viewHolder.setBlockView(view);
		return viewHolder;
	}

	@Override
	public void updateUi(VerticalUiLine line) {
		VerticalItemView view = line.getViewHolder().getBlockView();
		VerticalItemView items = block.createView(factory, blockLine);
		view.removeAllViews();
		view.addView(items);
		// The row takes the height of the newly built view, so it grows or shrinks with the
		// buttons it now holds.
		view.getLayoutParams().height = items.getLayoutParams().height;
	}
}
