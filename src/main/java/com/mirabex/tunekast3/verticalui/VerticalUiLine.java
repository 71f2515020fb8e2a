package com.mirabex.tunekast3.verticalui;

/**
 * One row of the vertical list: the adapter item bound by MainScreenRecyclerAdapter. It points at
 * its block data and controller, and tells which model items (from dataIndex, lineStyle of them)
 * the row shows.
 */
public class VerticalUiLine {
    /**
     * Free slot for the controller; ad lines keep their per-cell ad status array here.
     */
    public Object tag;

    private int dataIndex;
    private int lineStyle;
    private VereticalUiBlockData data;
    private int type;
    private BlockItemController controller;
    private int lineHeight;
    private boolean blockStart = false;
    private VerticalUiViewHolder viewHolder;
    private int position;
    /**
     * 0 means no id has been given yet.
     */
    private int id = 0;

    public VerticalUiLine() {
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
    }

    public VereticalUiBlockData getData() {
        return data;
    }

    public void setData(VereticalUiBlockData data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public BlockItemController getController() {
        return controller;
    }

    public void setController(BlockItemController controller) {
        this.controller = controller;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public boolean isBlockStart() {
        return blockStart;
    }

    public void setBlockStart(boolean blockStart) {
        this.blockStart = blockStart;
    }

    public VerticalUiViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(VerticalUiViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
