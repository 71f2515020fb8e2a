/*
 * Builds and fills the rows of an RSS block in a vertical recycler list. newBlockDataData creates
 * and registers an RssBlockData, and preloadData starts its polling. createBlockData takes the
 * lines produced by the base controller, may put a share or title line in front of them and a
 * "more" line after them, and adjusts row heights. createHolder builds the view for each line
 * type, sized from the screen width and the column count. updateUi then reads the block data's
 * state: state 1 clears the views and state 2 binds the loaded RssChannel items, more-URLs and
 * title.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;

public class RssBlockController extends BlockItemController {
    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageMasterItem) {
        RssBlockData blockData = new RssBlockData(this, pageMasterItem);
        registerBlock(blockData);
        return blockData;
    }

    @Override
    public void preloadData(VereticalUiBlockData data) {
        ((RssBlockData)data).startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        boolean blockHaveElements = false;
        boolean haveShareLine = false;
        VereticalUiBlockData blockData = super.createBlockData(pageItem);

        String title = pageItem.getLayoutTitle();
        String titleImageUrl = pageItem.getLayoutTitleImageUrl();

        int blockType = factory.getContentBlockTypeByName(pageItem.getLayoutContent());
        VerticalUiLine titleLine = null;


        // When a share line is built, haveShareLine stops the title branch below even if a title
        // or title image is set.
        if (pageItem.isLayoutShare()) {
            int layoutContentTypeInt = BlockFactory.LayoutContentTypes.fromString(pageItem.getLayoutContentType());
            // 10 - share with facebook, 20 - share with twitter
            if ( layoutContentTypeInt == BlockFactory.LayoutContentTypes.TYPE_FACEBOOK ||
                layoutContentTypeInt == BlockFactory.LayoutContentTypes.TYPE_TWITTER) {

                VerticalUiLine shareLine = new VerticalUiLine();
                shareLine.setController(this);
                shareLine.setData(blockData);
                shareLine.setLineStyle(1); //share button always is full width
                shareLine.setLineHeight(factory.getUiCalculations().getScreenWidth() / shareLine.getLineStyle());
                // Facebook is the default line type; only the Twitter content type switches it.
                int lineType = BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK;

                if (layoutContentTypeInt == BlockFactory.LayoutContentTypes.TYPE_TWITTER) {
                    lineType = BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
                }

                int localId = BlockFactory.getLocalId(true, shareLine.getLineStyle(), blockType, lineType);
                shareLine.setType(localId);
                // The height kept for the share line is the one from the share cell's height
                // calculation.
                int cellHeight = (int) getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height);
                shareLine.setLineHeight(cellHeight);
                titleLine = shareLine;
                haveShareLine = true;
            }
        }

        // A title text or a title image URL is enough on its own to add the title line.
        if (!haveShareLine && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleImageUrl))) {
            //add title line to block data
            VerticalUiLine commonTitleLine = new VerticalUiLine();
            commonTitleLine.setController(this);
            commonTitleLine.setData(blockData);
            commonTitleLine.setLineStyle(1); //title always is full width
            commonTitleLine.setLineHeight(factory.getUiCalculations().getScreenWidth() / commonTitleLine.getLineStyle());
            int localId = BlockFactory.getLocalId(true, commonTitleLine.getLineStyle(), blockType, BlockFactory.LineTypes.TYPE_COMMON_TITLE);
            commonTitleLine.setType(localId);
            int titleCellHeight = (int) getFactory().getUiCalculations().get(R.id.block_id_title_cell, CalculationTypes.Height);
            commonTitleLine.setLineHeight(titleCellHeight);
            titleLine = commonTitleLine;
        }


        // Only the base controller's content lines are in the list here, so only they get the
        // extra text height; the title or share line is inserted after this loop and keeps its own
        // height.
        if (blockData.getLines().size() > 0) {

            // A display-text value of 1 reserves room under each row for the item text.
            if (pageItem.getLayoutDisplayText() == 1) {
                TypedUiCalculation cal = (TypedUiCalculation) factory.getUiCalculations().getCalculation(R.id.ui_cell_line_height_for_styles);
                // The extra text height is looked up by each line's column style; when that key
                // has no value, the entry under key 0 is used.
                for (VerticalUiLine line : blockData.getLines()) {
                    Float result = cal.getRaw(line.getLineStyle());
                    if (result == null) {
                        result = cal.getRaw(0);
                    }
                    // Example: a line height of 360 whose style maps to 40.5 becomes 400, because
                    // intValue drops the fraction.
                    line.setLineHeight(line.getLineHeight() + result.intValue());
                }
            }

            blockHaveElements = true;

            if (titleLine != null) {
                blockData.getLines().add(0, titleLine);
            }
        }

        // Whichever line ends up first (title, share or content) is flagged as the start of the
        // block.
        if (blockData.getLines().size() > 0) {
            blockData.getLines().get(0).setBlockStart(true);
        }


        if (blockHaveElements) {
            // Either a non-empty single more-URL or a non-empty more-URL list adds the line; the
            // list counts by size alone, even if its entries are empty strings.
            if ((!TextUtils.isEmpty(pageItem.getLayoutMoreUrl()) ||
                    pageItem.getLayoutMoreUrls().size() > 0)){
                VerticalUiLine moreLine = new VerticalUiLine();
                moreLine.setController(this);
                moreLine.setData(blockData);
                moreLine.setLineStyle(1); //more line always is full width
                moreLine.setLineHeight(factory.getUiCalculations().getScreenWidth() / moreLine.getLineStyle());
                int localId = BlockFactory.getLocalId(true, moreLine.getLineStyle(), blockType, BlockFactory.LineTypes.TYPE_COMMON_MORE);
                moreLine.setType(localId);
                int moreCellHeight = (int) getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height);
                moreLine.setLineHeight(moreCellHeight);
                // Appended at the end, so it follows every content row.
                blockData.getLines().add(moreLine);
            }
        }

        return blockData;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int viewType, int lineType, int lineStyle, boolean showText) {
        VerticalItemView view = null;

        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {

            VerticalViewMoreCell moreLine = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
            moreLine.initialize();
            RecyclerView.LayoutParams cellLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
            cellLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            cellLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            moreLine.setLayoutParams(cellLayoutParams);
            moreLine.setNextScreenTitle("");
            // Registers the cell with the more-cell calculation, the same id whose height
            // createBlockData reads for the more line.
            factory.getUiCalculations().setup(R.id.block_id_more_cell, moreLine);

            view = moreLine;
        } else
        if (lineType == BlockFactory.LineTypes.TYPE_RSS_CELL) {
            // Each column is a square slice of the screen width: with a width of 1080 and a
            // lineStyle of 3, sizeByStyle is 360.
            int sizeByStyle = factory.getUiCalculations().getScreenWidth() / lineStyle;

            //set min size
            int cellWidth = sizeByStyle;
            int cellHeight = sizeByStyle;
            int imgHeight = sizeByStyle;

            // Without text, the row stays square and the image shrinks by the cell padding, so 360
            // with a 10 px padding gives 350. With text, the image keeps 360 and the row grows by
            // the style's extra height, so 360 + 40 gives 400.
            if (!showText) {
                //take into an account paddings
                //subtract them from the image height
                imgHeight -= factory.getContext().getResources().getDimensionPixelSize(R.dimen.vertical_ui_cell_padding_width);
            } else {
                //increase the overall size
                TypedUiCalculation cal = (TypedUiCalculation) factory.getUiCalculations().getCalculation(R.id.ui_cell_line_height_for_styles);
                Float result = cal.getRaw(lineStyle);
                if (result == null) {
                    result = cal.getRaw(0);
                }
                cellHeight = sizeByStyle + result.intValue();
            }

            // Stored on the row as a tag so that updateUi can read the cell size back when it
            // binds images.
            Pair<Integer, Integer> viewParams = new Pair<Integer, Integer>(cellWidth, cellHeight);

            VerticalItemView linel = new VerticalItemView(factory.getContext());
            linel.setTag(R.id.block_view_size_id_tag, viewParams);
            linel.setBackgroundColor(Color.WHITE);
            // Right padding on the row pairs with the left padding that setupCell puts on each
            // cell.
            linel.setPadding(0, 0, factory.getUiCalculations().getVerticalUiViewPaddingWidth(), 0);
            RecyclerView.LayoutParams cellLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
            cellLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            cellLayoutParams.height = cellHeight;

            linel.setLayoutParams(cellLayoutParams);
            linel.initialize();

            LinearLayout subll = new LinearLayout(factory.getContext());

            subll.setOrientation(LinearLayout.HORIZONTAL);
            linel.addView(subll);

            // Adds one cell per column, each with weight 1, so lineStyle cells share the row width
            // equally; updateUi relies on this child count and order.
            for (int i = 0; i < lineStyle; i++) {
                VerticalViewRssCell viewItem = (VerticalViewRssCell) factory.getInflater().inflate(R.layout.vertical_view_rss_cell, null);
                LinearLayout.LayoutParams subViewLayoutParams = new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                subViewLayoutParams.weight = 1.f;
                viewItem.setLayoutParams(subViewLayoutParams);
                subll.addView(viewItem);
                viewItem.initialize();

                // Only the image height is forced; it is the value chosen above, so with text
                // shown the extra row height stays free for the text.
                RelativeLayout.LayoutParams imageViewLayoutParams = (RelativeLayout.LayoutParams) viewItem.getImageView().getLayoutParams();
                imageViewLayoutParams.height = imgHeight;
                viewItem.getImageView().setLayoutParams(imageViewLayoutParams);
            }

            view = linel;

        } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {

            VerticalViewTitleCell titleLine = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
            titleLine.initialize();
            RecyclerView.LayoutParams cellLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
            cellLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            cellLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            titleLine.setLayoutParams(cellLayoutParams);
            factory.getUiCalculations().setup(R.id.block_id_title_cell, titleLine);

            view = titleLine;
        } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER ||
                lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
            VerticalViewShareCell shareLine = null;
            if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
                shareLine = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
            } else
            if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                shareLine = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
            }

            if (shareLine != null) {
                shareLine.initialize();
                RecyclerView.LayoutParams cellLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
                cellLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                cellLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                shareLine.setLayoutParams(cellLayoutParams);
                factory.getUiCalculations().setup(R.id.block_id_share_cell, shareLine);
            }

            view = shareLine;
        }


        // The holder keeps the controller and the adapter; RssBlockData later uses the adapter to
        // refresh this block's rows.
        VerticalUiViewHolder viewHolder = new VerticalUiViewHolder(view);
        viewHolder.setController(this);
        viewHolder.setAdapter(adapter);
        return viewHolder;
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        VerticalItemView itemView = (VerticalItemView) line.getViewHolder().itemView;
        // The line type is packed into the local id by BlockFactory.getLocalId in createBlockData
        // and is decoded here.
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());

        if (line.getData() != null && line.getData().getState() != 0) {

            if (line.getData().getState() == 1) {
                if (lineType == BlockFactory.LineTypes.TYPE_RSS_CELL) {
                    if (itemView != null) {
                        // The row's first child is the horizontal LinearLayout built in
                        // createHolder; its children are the column cells.
                        LinearLayout subll = (LinearLayout) itemView.getChildAt(0);

                        for (int i = 0; i < subll.getChildCount(); i++) {
                            VerticalViewRssCell cellItemView = (VerticalViewRssCell) subll.getChildAt(i);
                            cellItemView.clearBlockData();
                        }
                    }
                } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                    itemView.clearBlockData();
                }
            } else if (line.getData().getState() == 2) {
                if (lineType == BlockFactory.LineTypes.TYPE_RSS_CELL) {
                    RssChannel adapterData = ((RssChannel) line.getData().getModel());

                    // A negative data index or a channel that has not loaded yet leaves the row
                    // unchanged.
                    if (line.getDataIndex() >= 0 &&
                            adapterData != null) {
                        LinearLayout subll = (LinearLayout) itemView.getChildAt(0);

                        Pair<Integer, Integer> size = (Pair<Integer, Integer>) itemView.getTag(R.id.block_view_size_id_tag);

                        // Parsing data and assign to View
                        for (int i = 0; i < line.getLineStyle(); i++) {
                            // A row shows consecutive items from its data index: with a data index
                            // of 6 and a lineStyle of 3, it binds items 6, 7 and 8.
                            int wholeItemIndex = line.getDataIndex() + i;

                            if (wholeItemIndex < adapterData.getItems().size()) {
                                // Gives each slot its own name for the image loader, such as
                                // "rss_<itemType>_x1_y6" for column 1 of the row starting at item
                                // 6.
                                String logicalName = "rss_" + BlockFactory.getItemTypeFromLocalId(line.getType()) + "_x" + i + "_y" + line.getDataIndex();

                                RssItem rssItem = adapterData.getItem(wholeItemIndex);

                                VerticalViewRssCell cellItemView = (VerticalViewRssCell) subll.getChildAt(i);

                                setupCell(logicalName, cellItemView, rssItem, size.first, size.second, line.getLineStyle(), line.getData().getPageItem());

                                cellItemView.setData(line);
                            } else {
                                //Clear cells, which haven't data
                                VerticalViewRssCell cellItemView = (VerticalViewRssCell) subll.getChildAt(i);
                                // If the channel has only 7 items, columns 1 and 2 of the row
                                // starting at 6 reach this branch, are cleared and show the
                                // no-image placeholder.
                                cellItemView.clearBlockData();


                                factory.verticalUi().setImageToNoImage(cellItemView.getImageView());
                            }
                        }
                    }


                } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                    VerticalViewMoreCell moreLine = (VerticalViewMoreCell) itemView;
                    // Joins the single more-URL and each non-empty list URL, each followed by a
                    // newline: "a" with the list ["", "b"] gives "a\nb\n".
                    StringBuilder sb = new StringBuilder();

                    if (!TextUtils.isEmpty(line.getData().getPageItem().getLayoutMoreUrl())) {
                        sb.append(line.getData().getPageItem().getLayoutMoreUrl());
                        sb.append('\n');
                    }

                    for (int i = 0 ; i < line.getData().getPageItem().getLayoutMoreUrls().size(); i++) {
                        if (!TextUtils.isEmpty(line.getData().getPageItem().getLayoutMoreUrls().get(i))) {
                            sb.append(line.getData().getPageItem().getLayoutMoreUrls().get(i));
                            sb.append('\n');
                        }
                    }

                    moreLine.setUrl(sb.toString());
                    moreLine.setData(line);
                    moreLine.setDestType(line.getData().getPageItem().getLayoutMoreDest());
                    moreLine.setLine1(line.getData().getPageItem().getLayoutNxtScrnTitle());
                    RssBlock.RssBlockStyle extendedData = new RssBlock.RssBlockStyle();
                    // The last-elements style of 2 is set before the page's parsed style is copied
                    // in.
                    extendedData.setLastElementsStyle((short) 2);

                    extendedData.copyStyleFrom(line.getData().getPageItem().getParsedLayoutStyle());
                    moreLine.setExtendedData(extendedData);

                    // Applies the more-cell calculation again after the cell is bound.
                    factory.getUiCalculations().setup(R.id.block_id_more_cell, itemView);
                } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                    setupTitle(itemView, line);
                }
            }
        }
    }


    /**
     * Fills one column cell from an RSS item: title, source, guid, link and next-screen title,
     * then the first image if there is one. Text is hidden when the page's display-text value is
     * 0. The image URL and MD5 reach the loader only when the URL is non-empty, and the image
     * width and height only when both are positive; otherwise null is passed in their place.
     */
    private void setupCell(String logicalName, VerticalViewRssCell itemView, RssItem rssItem, int width, int height, int contentStyle, PageMasterItem pageItem) {
        itemView.setContentText(rssItem.getTitle());
        if (pageItem.getLayoutDisplayText() == 0) {
            itemView.hideText();
        }
        itemView.setContentStyle(contentStyle);
        itemView.setSource(rssItem.getSource());
        itemView.setGuid(rssItem.getGuid());
        itemView.setNextScreenTitle(pageItem.getLayoutNxtScrnTitle());

        RssItem.ImageInfo imgInfo = null;

        // Only the first image of an item is used.
        if (rssItem.getImages().size() > 0) {
            // just getting first item
            imgInfo = rssItem.getImages().get(0);
        }

        itemView.setUrl(rssItem.getLink());

        if (imgInfo != null) {
            itemView.setImgUrl(imgInfo.url);
            itemView.setImgMd5(imgInfo.md5);
        }

        String imgUrl = null;
        String imgMd5 = null;
        Integer imgWidth = null;
        Integer imgHeight = null;

        if (imgInfo != null) {
            if (!TextUtils.isEmpty(imgInfo.url)) {
                imgUrl = imgInfo.url;
                imgMd5 = imgInfo.md5;
            }

            if (imgInfo.width > 0 && imgInfo.height > 0) {
                imgWidth = imgInfo.width;
                imgHeight = imgInfo.height;
            }
        }

        // The loader is called even when there is no image URL, with the atlas chosen for this
        // column count.
        getFactory().verticalUi().checkAndLoadImage(logicalName,
                imgUrl,
                imgMd5,
                itemView.getImageView(),
                factory.verticalUi().getAtlasForViewStyle(contentStyle), imgWidth, imgHeight, true);

        // Left and top padding on each cell, together with the row's right padding from
        // createHolder, spaces the columns apart.
        itemView.setPadding(factory.getUiCalculations().getVerticalUiViewPaddingWidth(), factory.getUiCalculations().getVerticalUiViewPaddingHeight(),
                0, 0);
    }


    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_RSS_CELL;
    }
}
