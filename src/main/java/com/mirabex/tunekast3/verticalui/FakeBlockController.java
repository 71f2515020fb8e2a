/*
 * Produces a one-line spacer block whose height matches the main player's ad area. createBlockData
 * computes that height from the ad calculation for the page given to setPageMaster, so
 * setPageMaster must come first. createHolder makes a full-width view of zero height, and updateUi
 * applies the line's stored height each time the line is bound.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

public class FakeBlockController extends BlockItemController {

  private PageMaster pageMaster;

  public FakeBlockController() {
  }

  public void setPageMaster(PageMaster pageMaster) {
    this.pageMaster = pageMaster;
  }

  @Override
  public VereticalUiBlockData createBlockData(PageMasterItem item) {
    // The data has no page item, and its single line is built here instead of by the base class.
    VereticalUiBlockData blockData = new VereticalUiBlockData(this, null);
    VerticalUiLine line = null;

    line = new VerticalUiLine();
    line.setBlockStart(true);
    line.setController(this);
    line.setData(blockData);

    int lineHeight = 0;
    int lineStyle = 1;
    line.setLineStyle(lineStyle);

    int lineType = BlockFactory.LineTypes.TYPE_FAKE;
    int blockId = 17;
    UiCalculations.MainPlayerAdsCalculation adsCalculation = (UiCalculations.MainPlayerAdsCalculation) factory.getUiCalculations().getCalculation(R.id.admarvel_view_layout_background);
    adsCalculation.cache(factory.getUiCalculations(), pageMaster);
    // Height is the cached ad height plus its bottom margin, cut to an int, e.g. 90.0 plus 8.5
    // gives 98.
    lineHeight = (int) (adsCalculation.getCached(CalculationTypes.Height) +  adsCalculation.getCached(CalculationTypes.BottomMargin));

    line.setLineHeight(lineHeight);
    // The packed view type carries the flag, style 1, block id 17 and the fake line type, which
    // MainScreenRecyclerAdapter decodes with the BlockFactory getters to choose the controller and
    // holder.
    line.setType(BlockFactory.getLocalId(true, lineStyle, blockId, lineType));
    blockData.getLines().add(line);
    return blockData;
  }

  @Override
  public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int viewType, int lineType, int lineStyle, boolean textEnabled) {
    VerticalItemView line = new VerticalItemView(factory.getContext());
    line.setBackgroundColor(Color.WHITE);
    RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    // Height starts at 0 and is replaced by the line's height in updateUi.
    layoutParams.height = 0;
    line.setLayoutParams(layoutParams);
    line.initialize();
    VerticalUiViewHolder viewHolder = new VerticalUiViewHolder(line);
    viewHolder.setController(this);
    viewHolder.setAdapter(adapter);
    viewHolder.setBlockView(line);
    return viewHolder;
  }

  @Override
  public void updateUi(VerticalUiLine line) {
    final VerticalItemView view = line.getViewHolder().getBlockView();

    ViewGroup.LayoutParams layoutParams =  view.getLayoutParams();
    layoutParams.height = line.getLineHeight();
    view.setLayoutParams(layoutParams);
  }

  @Override
  protected int getLineType(PageMasterItem item) {
    return BlockFactory.LineTypes.TYPE_FAKE;
  }

}
