/*
 * Plain holder for one display line of a block: its owning BlockItem, alignment, element count,
 * text visibility flag, content type, data model indexes and height. equals looks at only three of
 * these fields, so lines that hold different data or blocks still count as equal when their layout
 * matches.
 */
package com.mirabex.tunekast3.verticalui;

/**
 * Logical structure for line in view
 */
public class BlockLine {
	/**
	 * Position of the line; BlockItem uses it in a title image's logical name.
	 */
	private int index = 0;
	private BlockItem block = null;
	private Object data = null;
	private short elementAlign;
	private short elementsInView = 0;
	private byte textVisibility = 1;
	private short viewContentType = 0;
	private int localViewId = 0;
	/**
	 * Starts as an empty array, so getDataModelIndex returns null only if a caller sets null.
	 */
	private int[] dataModelIndexes = new int[0];
	private boolean visible = true;
	private boolean blockStart = false;
	/**
	 * Zero until set; BlockItem sets it to the screen width divided by the element count.
	 */
	private int lineHeight;

	public BlockLine() {
	}

	public boolean isBlockStart() {
		return blockStart;
	}

	public void setBlockStart(boolean blockStart) {
		this.blockStart = blockStart;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int[] getDataModelIndex() {
		return dataModelIndexes;
	}

	public void setDataModelIndex(int[] dataModelIndex) {
		this.dataModelIndexes = dataModelIndex;
	}

	public BlockItem getBlock() {
		return block;
	}

	public void setBlock(BlockItem block) {
		this.block = block;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public short getElementAlign() {
		return elementAlign;
	}

	public void setElementAlign(short elementAlign) {
		this.elementAlign = elementAlign;
	}

	public short getElementsInView() {
		return elementsInView;
	}

	public void setElementsInView(short elementsInView) {
		this.elementsInView = elementsInView;
	}

	public byte getTextVisibility() {
		return textVisibility;
	}

	public void setTextVisibility(byte textVisibility) {
		this.textVisibility = textVisibility;
	}

	public int getLocalViewId() {
		return localViewId;
	}

	public void setLocalViewId(int localViewId) {
		this.localViewId = localViewId;
	}

	public short getViewContentType() {
		return viewContentType;
	}

	public void setViewContentType(short viewContentType) {
		this.viewContentType = viewContentType;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		// A null argument goes to Object.equals and returns false; any other non-BlockLine falls
		// back to identity.
		if (o != null && (o instanceof BlockLine)) {
			BlockLine another = (BlockLine) o;

			// Example: two lines with content type 2, three elements and text visibility 1 are
			// equal even if their data, indexes or heights differ.
			result = another.getViewContentType() == getViewContentType() && another.getElementsInView() == getElementsInView()
					&& another.getTextVisibility() == getTextVisibility();
		} else {
			result = super.equals(o);
		}

		return result;
	}
}
