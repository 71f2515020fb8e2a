/*
 * Stand-in for com.axhive.cache.atlas.SimpleRectangleImageDistributor (axhive image cache library,
 * not served by any registry): a grid of columns x rows equal cells of cellWidth x cellHeight pixels.
 */
package com.axhive.cache.atlas;

public class SimpleRectangleImageDistributor implements AtlasImageDistributor {

	private final int columns;
	private final int rows;
	private final int cellWidth;
	private final int cellHeight;

	public SimpleRectangleImageDistributor(int columns, int rows, int cellWidth, int cellHeight) {
		this.columns = columns;
		this.rows = rows;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}

	@Override
	public int getCellWidth() {
		return cellWidth;
	}

	@Override
	public int getCellHeight() {
		return cellHeight;
	}

	@Override
	public int getCellsCount() {
		return columns * rows;
	}
}
