/*
 * Builds a white, full-width VerticalItemView spacer for AbsListView-based lists, with the height
 * given to setHeight, which defaults to 0.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Fake block item
 */
public class FakeBlockItem extends BlockItem {
  private int height;

  public FakeBlockItem() {
  }

  @Override
  public int getType() {
    return -1;
  }

  @Override
  public VerticalItemView createView(VerticalViewFactory viewFactory, BlockLine blockPosition) {
    VerticalItemView line = new VerticalItemView(context);
    line.setBackgroundColor(Color.WHITE);

    // The height is read only when the view is created, so a later setHeight does not resize an
    // existing view.
    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getHeight());
    line.setLayoutParams(layoutParams);
    line.initialize();
    return line;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }
}
