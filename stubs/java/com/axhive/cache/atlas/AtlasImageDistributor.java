/*
 * Stand-in for com.axhive.cache.atlas.AtlasImageDistributor (axhive image cache library, not served
 * by any registry): how an AtlasCache lays out its images: the size of one cell and how many cells
 * it holds at once.
 */
package com.axhive.cache.atlas;

public interface AtlasImageDistributor {

	int getCellWidth();

	int getCellHeight();

	int getCellsCount();
}
