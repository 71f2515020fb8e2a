/*
 * Holds a recycler list row and links it back to its block controller and the list adapter. The
 * adapter reference lets block data such as TextRssBlockData notify just its own row range. The
 * block view is the same cell that createHolder passes in as the item view.
 */
package com.mirabex.tunekast3.verticalui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VerticalUiViewHolder extends RecyclerView.ViewHolder {

    private MainScreenRecyclerAdapter adapter;
    private BlockItemController controller;
    private VerticalItemView blockView;

    public VerticalUiViewHolder(View itemView) {
        super(itemView);
        // Drawing caches are turned off for the whole item view as soon as the holder is created.
        VerticalViewAdapter.disableDrawingCaches(itemView);
        setIsRecyclable(true);
    }


    public void setAdapter(MainScreenRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    public void setController(BlockItemController controller) {
        this.controller = controller;
    }

    public MainScreenRecyclerAdapter getAdapter() {
        return adapter;
    }

    public BlockItemController getController() {
        return controller;
    }

    public VerticalItemView getBlockView() {
        return blockView;
    }

    public void setBlockView(VerticalItemView blockView) {
        this.blockView = blockView;
    }

}
