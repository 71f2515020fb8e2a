/*
 * Turns a page item into a column of vertical UI lines for an RSS feed whose entries are shown as
 * text-and-image cells. createBlockData takes the content rows built by the superclass and sizes
 * them. It may put a share or title header in front of them and a "more" footer after them.
 * createHolder builds the view tree for each line type. updateUi later fills those views from the
 * RssChannel held by the block data, branching on that data's state. The RssTextImageBlockData
 * registered here does the polling, and preloadData starts it.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

public class RssTextImageBlockController extends BlockItemController {
    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        // The block data is registered with this controller before it is returned, so the
        // controller knows every block it creates.
        RssTextImageBlockData data = new RssTextImageBlockData(this, pageItem);
        registerBlock(data);
        return data;
    }

    @Override
    public void preloadData (VereticalUiBlockData data) {
        ((RssTextImageBlockData)data).startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        // The superclass supplies the content rows; this method adds header and footer lines
        // around them.
        VereticalUiBlockData data = super.createBlockData(pageItem);
        boolean lineCreated = false;
        boolean lastLineCreated = false;
        String title = pageItem.getLayoutTitle ();
        String titleImageUrl = pageItem.getLayoutTitleImageUrl();
        int style;
        style = factory.getContentBlockTypeByName(pageItem.getLayoutContent());

        // Holds at most one header line: a share line or a title line, never both.
        VerticalUiLine preparettlingLine = null;
        if(pageItem.isLayoutShare()) {
            // The share header is only built when the content type parses to Facebook or Twitter;
            // any other share type falls through to the title check.
            int socNetworkType = BlockFactory.LayoutContentTypes.fromString(pageItem.getLayoutContentType());

            // 10: Facebook, 20: Twitter
            if(socNetworkType == BlockFactory.LayoutContentTypes.TYPE_FACEBOOK
                    || socNetworkType == BlockFactory.LayoutContentTypes.TYPE_TWITTER) {
                VerticalUiLine preparingShareLine = new VerticalUiLine();
                preparingShareLine.setController(this);
                preparingShareLine.setData(data);
                preparingShareLine.setLineStyle(1);
                preparingShareLine.setLineHeight(factory.getUiCalculations().getScreenWidth() / preparingShareLine.getLineStyle());

                int type = 0;

                if(socNetworkType == BlockFactory.LayoutContentTypes.TYPE_FACEBOOK) {
                    type = BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK;

                } else {
                    type = BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;

                }

                // The local id packs the header flag, the row style, the block's content style and
                // the line type into one int. updateUi reads the line type back with
                // getLineTypeFromLocalId.
                preparingShareLine.setType(BlockFactory.getLocalId(true, preparingShareLine.getLineStyle (), style, type));
                // The share cell's computed height replaces the screen-width height set just
                // above.
                preparingShareLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height));
                preparettlingLine = preparingShareLine;
                lastLineCreated = true;
            }
        }
        // A share line takes precedence, so a title line is only made when no share line exists
        // and there is a title text or a title image URL.
        if(!lastLineCreated && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleImageUrl))) {
            preparettlingLine = new VerticalUiLine();
            preparettlingLine.setController(this);
            preparettlingLine.setData(data);
            preparettlingLine.setLineStyle(1);
            preparettlingLine.setLineHeight(factory.getUiCalculations().getScreenWidth() / preparettlingLine.getLineStyle());
            preparettlingLine.setType(BlockFactory.getLocalId(true, preparettlingLine.getLineStyle(), style, BlockFactory.LineTypes.TYPE_COMMON_TITLE));
            preparettlingLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_title_cell, CalculationTypes.Height));

        }

        // Headers and the footer depend on there being content rows. With no rows from the
        // superclass the block stays empty, and even a prepared header is dropped.
        if(data.getLines().size() > 0) {
            if(pageItem.getLayoutDisplayText() == 1) {
                TypedUiCalculation calculation = (TypedUiCalculation) factory.getUiCalculations()
                        .getCalculation(R.id.ui_cell_line_height_for_styles);
                // Each content row's height is looked up by its style.
                // Entry 0 is the fallback when that style has no entry.
                for (VerticalUiLine line : data.getLines()) {
                    // For example, a row of style 2 with no style-2 entry falls back to entry 0's
                    // height; the float is truncated to int.
                    Float theSize = calculation.getRaw(line.getLineStyle());
                    if(theSize == null) {
                        theSize = calculation.getRaw(0);
                    }
                    line.setLineHeight(theSize.intValue());
                }
            }
            if(preparettlingLine != null) {
                // The header is inserted only after the height loop, so its own share or title
                // height is not overwritten by a style height.
                data.getLines().add(0, preparettlingLine);
            }
            lineCreated = true;
        }

        if(data.getLines().size() > 0) {
            // Whichever line ends up first, the header or the first content row, marks the start
            // of the block.
            data.getLines().get(0).setBlockStart(true);
        }
        if(lineCreated) {
            // A footer is added when there is a single more URL or a non-empty list of them;
            // updateUi later joins both into one string.
            if(!TextUtils.isEmpty(pageItem.getLayoutMoreUrl()) || (pageItem.getLayoutMoreUrls().size() > 0)) {
                VerticalUiLine line1 = new VerticalUiLine();
                line1.setController(this);
                line1.setData(data);
                line1.setLineStyle(1);
                line1.setLineHeight(factory.getUiCalculations().getScreenWidth() / line1.getLineStyle());
                int typeId = BlockFactory.getLocalId(true,
                        line1.getLineStyle(),
                        style,
                        BlockFactory.LineTypes.TYPE_COMMON_MORE);
                line1.setType(typeId);
                line1.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));
                data.getLines().add(line1);
            }
        }
        return data;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter,
                                             ViewGroup parent,
                                             int lineId,
                                             int type,
                                             int lineStyle,
                                             boolean align) {
        VerticalItemView view = null;
        // The type compared here is the plain line type, not the packed local id stored on lines.
        if (type == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            VerticalViewMoreCell moreCell = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
            moreCell.initialize();
            RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            moreCell.setLayoutParams(layoutParams);
            moreCell.setNextScreenTitle("");
            // The freshly built more cell is handed to the UI calculations under the same id that
            // createBlockData used for the more line's height.
            factory.getUiCalculations().setup(R.id.block_id_more_cell, moreCell);
            view = moreCell;
        } else if (type == BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL) {
            UiCalculations warehouse = factory.getUiCalculations();
            // The RSS row is a VerticalItemView wrapping one horizontal LinearLayout; updateUi
            // relies on that layout being child 0.
            VerticalItemView itemView  =new VerticalItemView(factory.getContext());
            itemView.setBackgroundColor(Color.WHITE);
            itemView.setPadding(0, 0, factory.getUiCalculations().getVerticalUiViewPaddingWidth (), 0);
            RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setLayoutParams(layoutParams);
            itemView.initialize();

            LinearLayout contentLayout = new LinearLayout(factory.getContext());
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemView.addView(contentLayout);
            int height = warehouse.get(R.id.vertical_view_rss_text_image_layout, CalculationTypes.Height);
            // One cell is added per column of the row style, each with weight 1 so the columns
            // share the width equally. For example, lineStyle 3 gives three cells each a third
            // wide, all at the same computed height.
            for (int i = 0; i < lineStyle; i++) {
                VerticalViewRssTextImageCell cell = (VerticalViewRssTextImageCell) factory.getInflater().inflate(R.layout.vertical_view_rss_image_layout, null);
                LinearLayout.LayoutParams lparms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lparms.weight = 1;
                lparms.height = height;
                cell.setLayoutParams(lparms);
                contentLayout.addView(cell);
                // Cells are initialized only after they are attached to the horizontal layout.
                cell.initialize();
            }

            // horizontal block
            view = itemView;
        } else if (type == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
            VerticalViewTitleCell moreCell = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
            moreCell.initialize();
            RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            moreCell.setLayoutParams(layoutParams);
            factory.getUiCalculations().setup(R.id.block_id_title_cell, moreCell);
            view = moreCell;

        } else if (type == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER || type == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
            VerticalViewShareCell moreCell = null;
            if(type == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER)
                moreCell = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
            else if(type == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK)
                moreCell = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
            if(moreCell != null) {
                moreCell.initialize();
                RecyclerView.LayoutParams layoutParams = factory.getLayoutManager().generateDefaultLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                moreCell.setLayoutParams(layoutParams);
                factory.getUiCalculations().setup(R.id.block_id_share_cell, moreCell);
            }
            // Both share types set a cell above, so moreCell is non-null here. For a type matched
            // by no branch, view stays null and the holder is built around null.
            view = moreCell;

        }

        VerticalUiViewHolder holder = new VerticalUiViewHolder(view);
        holder.setController(this);
        holder.setAdapter(adapter);
        holder.setBlockView(view);
        return holder;
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        VerticalItemView view = (VerticalItemView) line.getViewHolder().itemView;
        int type = BlockFactory.getLineTypeFromLocalId(line.getType());

        // With no block data attached, the views are left as they are.
        if (line.getData() == null) {
            // nothing to do

        } else if (line.getData().getState() == 1) {
            if (type == BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL) {
                if (view != null) {
                    LinearLayout layout = (LinearLayout) view.getChildAt(0);
                    int height = 0;
                    // While loading (state 1), the row height becomes the tallest cell measured
                    // with unspecified specs, so the placeholder row keeps a sensible size.
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        VerticalViewRssTextImageCell cell = (VerticalViewRssTextImageCell) layout.getChildAt(i);
                        // A measure spec of 0 is UNSPECIFIED with size 0, letting each cell report
                        // its natural height.
                        cell.measure(0, 0);
                        height = Math.max(cell.getMeasuredHeight(), height);
                    }
                    line.setLineHeight(height);
                }
                // RSS cells
            } else if(type == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                view.clearBlockData();
            }

        } else if (line.getData().getState() == 2) {
            if (type == BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL) {
                RssChannel data = (RssChannel) line.getData().getModel();
                // dataIndex is the feed index of this row's first column; column i shows item
                // dataIndex + i. A negative index or a missing channel leaves the row untouched.
                if (line.getDataIndex () >= 0 && data != null) {
                    LinearLayout layout = (LinearLayout) view.getChildAt(0);
                    int maxHeight = 0;
                    for (int i = 0; i < line.getLineStyle (); i++) {
                        int index = line.getDataIndex() + i;
                        // For example, with dataIndex 4, lineStyle 2 and a channel of 5 items,
                        // column 0 shows item 4. Column 1 would need item 5, so it is cleared and
                        // shown with the no-image placeholder.
                        if (index < data.getItems().size()) {
                            RssItem rssItem = data.getItem(index);
                            VerticalViewRssTextImageCell cell = (VerticalViewRssTextImageCell) layout.getChildAt(i);
                            // The id combines the layout content with column and item index, e.g.
                            // column 1 of item 5 ends in "_x1_y5". It is passed with the image URL
                            // and md5 to the cell.
                            String localId = "rss_text_image_"
                                    + line.getData().getPageItem().getLayoutContent()
                                    + "_x" + i
                                    + "_y" + index;
                            setupCell(cell, localId, rssItem, line.getLineStyle(), line.getData().getPageItem().getParsedLayoutAlign(), line);
                            cell.measure(0, 0);
                            int height = cell.getMeasuredHeight();
                            maxHeight = Math.max(height, maxHeight);
                        } else { // no element
                            VerticalViewRssTextImageCell cell = (VerticalViewRssTextImageCell) layout.getChildAt(i);
                            cell.clearBlockData();
                            factory.verticalUi().setImageToNoImage(cell.getImageView());
                        }
                    }
                    // Only filled columns count toward the height, so a row with no items left
                    // gets height 0.
                    line.setLineHeight(maxHeight);
                }
                // RSS cells
            } else if(type == BlockFactory.LineTypes.TYPE_COMMON_MORE) {

                VerticalViewMoreCell moreCell = (VerticalViewMoreCell) view;
                // The more URLs are joined one per line, each followed by a newline, with the
                // single URL first and empty entries skipped.
                StringBuilder sb = new StringBuilder();
                if(!TextUtils.isEmpty(line.getData().getPageItem().getLayoutMoreUrl())) {
                    sb.append(line.getData().getPageItem().getLayoutMoreUrl ())
                            .append('\n');
                }
                for (int i = 0; i < line.getData().getPageItem().getLayoutMoreUrls().size(); i++) {
                    if(!TextUtils.isEmpty(line.getData().getPageItem().getLayoutMoreUrls().get(i))) {
                        sb.append(line.getData().getPageItem().getLayoutMoreUrls().get(i))
                                .append('\n');
                    }
                }
                moreCell.setUrl(sb.toString());
                moreCell.setData(line);
                moreCell.setDestType(line.getData().getPageItem().getLayoutMoreDest());
                moreCell.setLine1(line.getData().getPageItem().getLayoutNxtScrnTitle ());
                // The last-elements style is set to 2 before the page item's parsed style is
                // copied in.
                RssBlock.RssBlockStyle style = new RssBlock.RssBlockStyle();
                style.setLastElementsStyle((short) 2);
                style.copyStyleFrom(line.getData().getPageItem().getParsedLayoutStyle());
                moreCell.setExtendedData(style);

                // The more cell is passed to the UI calculations again after its content is set.
                factory.getUiCalculations().setup(R.id.block_id_more_cell, view);
            } else if(type == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                setupTitle(view, line);
            }
        }
    }

    /**
     * Binds one feed item to one cell: title text, first image, style, source, guid, link and
     * next-screen title.
     */
    private void setupCell(VerticalViewRssTextImageCell cell, String localId, RssItem item, int lineStyle, int color, VerticalUiLine line) {
        cell.setData(line);
        cell.setContentText(item.getTitle());
        // Only the first image of an item is shown; an item without images gets null id, URL and
        // md5.
        if(item.getImages().size() > 0) {
            RssItem.ImageInfo info = item.getImages().get(0);
            cell.setContentImage(localId, info.url, info.md5);

        } else {
            cell.setContentImage(null, null, null);
        }
        cell.setContentStyle(lineStyle);
        cell.setSource(item.getSource());
        cell.setGuid(item.getGuid());
        cell.setNextScreenTitle(line.getData().getPageItem ().getLayoutNxtScrnTitle ());
        cell.setUrl(item.getLink());
        // Padding goes on the left and top only; the right padding sits on the enclosing row view.
        cell.setPadding(factory.getUiCalculations().getVerticalUiViewPaddingWidth(),
                factory.getUiCalculations().getVerticalUiViewPaddingHeight(),
                0, 0);
    }

    @Override
    protected int getLineType(PageMasterItem item) {
        // Every content row the superclass creates for this block uses the RSS text-image cell
        // type.
        return BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL;
    }
}
