/*
 * Builds and binds the rows of an RSS headline block in a vertical recycler list. createBlockData
 * wraps the content lines produced by the base controller with an optional share or title row at
 * the top and an optional "more" row at the bottom. Each row's type is packed into a local id that
 * createHolder and updateUi decode to pick a cell layout. createHolder inflates the matching cell,
 * and for headline rows it creates one horizontal slot per element. updateUi fills the cells
 * according to the block data's loading state, and the rows have no content until polling has
 * produced a channel.
 */
package com.mirabex.tunekast3.verticalui;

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

public class TextRssBlockController extends BlockItemController {

    /**
     * Creates the polling-backed data object for a page item and registers it with the controller
     * before returning it.
     */
    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        TextRssBlockData model = new TextRssBlockData(this, pageItem);
        registerBlock(model);

        return model;
    }

    /**
     * Starting the poll here moves a fresh block from NOT_INITIALIZED to LOAD_DATA, so updateUi
     * shows loading cells until the first channel arrives.
     */
    @Override
    public void preloadData(VereticalUiBlockData model) {
        ((TextRssBlockData) model).startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {

        // The base call fills model lines with the content rows; everything below only decorates
        // those rows.
        VereticalUiBlockData model = super.createBlockData(pageItem);

        String title = pageItem.getLayoutTitle();
        String titleImageUrl = pageItem.getLayoutTitleImageUrl();

        // The block style number is folded into every local id built here, and createHolder
        // receives it as the number of headline slots per row.
        int style = factory.getContentBlockTypeByName(pageItem.getLayoutContent());

        // ui title cell
        VerticalUiLine titleLine = null;

        // hasShare makes a share row take precedence over a plain title row; isElements records
        // whether any content rows existed.
        boolean hasShare = false;
        boolean isElements = false;
        // A share row is produced only for facebook or twitter content types; any other type with
        // sharing enabled falls through to the title check.
        if (pageItem.isLayoutShare()) {
            // here we need to understand what type of sharing we'll need. fb or twitter.
            int lineType = BlockFactory.LayoutContentTypes.fromString(pageItem.getLayoutContentType());
            // we will support only facebook and twitter at the moment

            if (lineType == BlockFactory.LayoutContentTypes.TYPE_FACEBOOK || lineType == BlockFactory.LayoutContentTypes.TYPE_TWITTER) {

                VerticalUiLine shareLine = new VerticalUiLine();
                shareLine.setController(this);
                shareLine.setData(model);
                shareLine.setLineStyle(1);
                shareLine.setLineHeight(factory.getUiCalculations().getScreenWidth() / shareLine.getLineStyle());
                // The layout content type is mapped to the matching share line type so
                // createHolder can choose the facebook or twitter cell.
                if (lineType == BlockFactory.LayoutContentTypes.TYPE_FACEBOOK) {
                    lineType = BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK;
                } else {
                    lineType = BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
                }
                // The share line type, style and single-column flag are combined into one local
                // id; updateUi later recovers the line type with getLineTypeFromLocalId.
                lineType = BlockFactory.getLocalId(true, shareLine.getLineStyle(), style, lineType);
                shareLine.setType(lineType);
                // The final height comes from the calculation registered under the share cell id,
                // which createHolder sets up when it inflates a share cell.
                shareLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height));

                titleLine = shareLine;
                hasShare = true;
            }
        }

        // A title row is built only when there is no share row and there is either a title text or
        // a title image URL.
        if (!hasShare && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleImageUrl))) {
            // lets create title item anyway.
            VerticalUiLine line = new VerticalUiLine();
            line.setController(this);
            line.setData(model);
            line.setLineStyle(1);
            line.setLineHeight(factory.getUiCalculations().getScreenWidth() / line.getLineStyle());
            line.setType(BlockFactory.getLocalId(true, line.getLineStyle(), style, BlockFactory.LineTypes.TYPE_COMMON_TITLE));
            // The final height is read from the title cell calculation that createHolder registers
            // under the same id.
            line.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_title_cell, CalculationTypes.Height));
            titleLine = line;
        }

        // Decorations are added only if the base call produced content rows, so an empty block
        // gets neither a title nor a more row.
        if (model.getLines().size() > 0) {
            UiCalculations calculations = factory.getUiCalculations();

            // here is the reason for additional offset for cell title from the text view
            TypedUiCalculation textViewLineHeightCalcalation = (TypedUiCalculation) calculations.getCalculation(R.id.ui_cell_line_height_for_styles);

            // Each content row gets extra height for its style. For example, a row 300 px high
            // with a raw value of 12.7 for its style becomes 312, because intValue truncates.
            // Styles without their own entry use the entry for style 0.
            for (VerticalUiLine line : model.getLines()) {
                // extract line height for the line's style. if we won't find calculation for known style we will use default.
                Float textViewLineHeight = textViewLineHeightCalcalation.getRaw(line.getLineStyle());
                if (textViewLineHeight == null) {
                    textViewLineHeight = textViewLineHeightCalcalation.getRaw(0);
                }
                line.setLineHeight(line.getLineHeight() + textViewLineHeight.intValue());
            }

            // insert ui title here
            if (titleLine != null) {
                // The title is inserted after the height loop, so it never receives the text line
                // offset, and it becomes the block's first row.
                model.getLines().add(0, titleLine);
            }


            isElements = true;
        }

        if (model.getLines().size() > 0) {
            // The first row, which is the title or share row when present and otherwise the first
            // content row, is flagged as the start of the block.
            model.getLines().get(0).setBlockStart(true);
        }

        // A more row is appended last, only when content rows exist and at least one more URL,
        // single or in the list, is set.
        if (isElements && (!TextUtils.isEmpty(pageItem.getLayoutMoreUrl()) || pageItem.getLayoutMoreUrls().size() > 0)) {
            VerticalUiLine line = new VerticalUiLine();
            line.setController(this);
            line.setData(model);
            line.setLineStyle(1);
            line.setLineHeight(factory.getUiCalculations().getScreenWidth() / line.getLineStyle());
            line.setType(BlockFactory.getLocalId(true, line.getLineStyle(), style, BlockFactory.LineTypes.TYPE_COMMON_MORE));
            line.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));
            model.getLines().add(line);
        }

        return model;
    }

    /**
     * Builds the view for one row type. The title, share and more cells are handed to the
     * calculations under the ids that createBlockData reads heights from. The holder records this
     * controller and the adapter so later updates can find them.
     */
    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup group, int type, int lineType, int style, boolean viewType) {
        VerticalItemView view = null;
        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            // The more cell starts with an empty next screen title; updateUi supplies the real
            // title when the block is ready.
            VerticalViewMoreCell verticalViewMoreCell = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
            verticalViewMoreCell.initialize();
            RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            verticalViewMoreCell.setLayoutParams(params);
            verticalViewMoreCell.setNextScreenTitle("");
            factory.getUiCalculations().setup(R.id.block_id_more_cell, verticalViewMoreCell);
            view = verticalViewMoreCell;
        } else if (lineType == BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL) {
            UiCalculations calculations = factory.getUiCalculations();

            // For headline rows the style argument is the number of side-by-side headline slots to
            // create.
            int elementsInCell = style;
            VerticalItemView verticalView = new VerticalItemView(factory.getContext());
            verticalView.setBackgroundColor(0xffffffff);
            // Only right padding is applied to the row; each headline cell gets its own left and
            // top padding in setupCell.
            verticalView.setPadding(0, 0, calculations.getVerticalUiViewPaddingWidth(), 0);
            RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            verticalView.setLayoutParams(params);
            verticalView.initialize();

            // The single horizontal LinearLayout child is what updateUi fetches with getChildAt(0)
            // to reach the slots.
            LinearLayout layout = new LinearLayout(factory.getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            verticalView.addView(layout);

            for (int i = 0; i < elementsInCell; i++) {

                VerticalItemView verticalViewTextRssCell = (VerticalItemView) factory.getInflater().inflate(R.layout.vertical_view_text_rss_cell, null);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Equal weight 1 on every slot splits the row width evenly, so with a style of 3
                // each slot gets a third of the width.
                params1.weight = 1.0f;
                verticalViewTextRssCell.setLayoutParams(params1);
                layout.addView(verticalViewTextRssCell);
                // initialize runs after the cell is attached, which injects its controller.
                verticalViewTextRssCell.initialize();

            }

            view = verticalView;
        } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
            VerticalViewTitleCell verticalViewTitleCell = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
            verticalViewTitleCell.initialize();
            RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            verticalViewTitleCell.setLayoutParams(params);
            factory.getUiCalculations().setup(R.id.block_id_title_cell, verticalViewTitleCell);
            view = verticalViewTitleCell;
        } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER || lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
            VerticalViewShareCell verticalViewShareCell = null;
            if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
                verticalViewShareCell = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
            } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                verticalViewShareCell = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
            }
            if (verticalViewShareCell != null) {
                verticalViewShareCell.initialize();
                RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                verticalViewShareCell.setLayoutParams(params);
                factory.getUiCalculations().setup(R.id.block_id_share_cell, verticalViewShareCell);
            }
            view = verticalViewShareCell;
        }

        VerticalUiViewHolder holder = new VerticalUiViewHolder(view);
        holder.setController(this);
        holder.setAdapter(adapter);
        holder.setBlockView(view);

        return holder;
    }

    /**
     * Refreshes a bound row from its block state. Nothing happens while the data is missing or not
     * initialized. LOAD_DATA clears the cells, and READY fills headline, more and title rows from
     * the polled channel and page item.
     */
    @Override
    public void updateUi(VerticalUiLine line) {
        VerticalItemView view = (VerticalItemView) line.getViewHolder().itemView;
        int type = BlockFactory.getLineTypeFromLocalId(line.getType());
        if (line.getData() != null && line.getData().getState() != VereticalUiBlockData.STATE_NOT_INITIALIZED) {
            if (line.getData().getState() == VereticalUiBlockData.STATE_LOAD_DATA) {
                if (type == BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL) {
                    if (view != null) {
                        LinearLayout layout = (LinearLayout) view.getChildAt(0);
                        // During loading, the row height becomes the tallest measured slot, with
                        // every slot in its loading, cleared state.
                        int viewHeight = 0;
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            VerticalViewTextRssCell cell = (VerticalViewTextRssCell) layout.getChildAt(i);
                            cell.setIsLoading(true);
                            cell.clearBlockData();
                            viewHeight = Math.max(viewHeight, cell.getMeasuredHeight());
                        }
                        line.setLineHeight(viewHeight);
                    }
                } else if (type == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                    view.clearBlockData();
                }
            } else if (line.getData().getState() == VereticalUiBlockData.STATE_READY) {
                if (type == BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL) {

                    // The model is the channel last stored by the polling controller, so it can be
                    // null before the first successful load.
                    RssChannel rssChannel = (RssChannel) line.getData().getModel();

                    if (line.getDataIndex() >= 0 && rssChannel != null) {
                        LinearLayout layout = (LinearLayout) view.getChildAt(0);
                        int viewHeight = 0;
                        // Slot i shows the item at dataIndex + i. For example, with dataIndex 4,
                        // three slots and a channel of 6 items, slots 0 and 1 show items 4 and 5,
                        // and slot 2 falls into the else branch as a loading placeholder.
                        for (int i = 0; i < line.getLineStyle(); i++) {
                            int dataIndex = line.getDataIndex() + i;
                            if (dataIndex < rssChannel.getItems().size()) {
                                RssItem rssItem = rssChannel.getItem(dataIndex);
                                VerticalViewTextRssCell cell = (VerticalViewTextRssCell) layout.getChildAt(i);
                                cell.setIsLoading(false);
                                setupCell(cell, rssItem, line.getLineStyle(), line.getData().getPageItem());
                                cell.setData(line);
                                viewHeight = Math.max(viewHeight, cell.getMeasuredHeight());
                            } else {
                                VerticalViewTextRssCell cell = (VerticalViewTextRssCell) layout.getChildAt(i);
                                cell.setIsLoading(true);
                                cell.clearBlockData();
                                viewHeight = Math.max(viewHeight, cell.getMeasuredHeight());
                            }
                        }
                        // The row height is set to the tallest slot, so slots of unequal text
                        // length share one row height.
                        line.setLineHeight(viewHeight);
                    }
                } else if (type == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                    VerticalViewMoreCell moreCell = (VerticalViewMoreCell) view;

                    // The more URLs are joined with each non-empty entry followed by a newline,
                    // the same format TextRssBlockData builds for polling URLs.
                    StringBuilder concatenatedMoreUrl = new StringBuilder();

                    if (!TextUtils.isEmpty(line.getData().getPageItem().getLayoutMoreUrl())) {
                        concatenatedMoreUrl.append(line.getData().getPageItem().getLayoutMoreUrl());
                        concatenatedMoreUrl.append('\n');
                    }

                    for (int i = 0; i < line.getData().getPageItem().getLayoutMoreUrls().size(); i++) {
                        if (!TextUtils.isEmpty(line.getData().getPageItem().getLayoutMoreUrls().get(i))) {
                            concatenatedMoreUrl.append(line.getData().getPageItem().getLayoutMoreUrls().get(i));
                            concatenatedMoreUrl.append('\n');
                        }
                    }


                    moreCell.setUrl(concatenatedMoreUrl.toString());
                    moreCell.setData(line);
                    moreCell.setDestType(line.getData().getPageItem().getLayoutMoreDest());
                    moreCell.setLine1(line.getData().getPageItem().getLayoutNxtScrnTitle());
                    // The extended style starts with a last elements style of 2 and then takes the
                    // page item's parsed layout style.
                    RssBlock.RssBlockStyle extendedData = new RssBlock.RssBlockStyle();
                    extendedData.setLastElementsStyle((short) 2);
                    extendedData.copyStyleFrom(line.getData().getPageItem().getParsedLayoutStyle());
                    moreCell.setExtendedData(extendedData);
                    // The more cell is passed to the calculations again after its contents change,
                    // under the id that createBlockData reads its height from.
                    factory.getUiCalculations().setup(R.id.block_id_more_cell, view);

                } else if (type == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                    setupTitle(view, line);
                }

            }
        }
    }

    /**
     * Copies one RSS item into a headline cell. The item title is used both as content text and as
     * text, and the link becomes the cell URL. Left and top padding come from the shared
     * calculations, which complements the right padding set on the row in createHolder.
     */
    private void setupCell(VerticalViewTextRssCell cell, RssItem item, int viewStyle, PageMasterItem pageItem) {
        cell.setContentText(item.getTitle());
        cell.setContentStyle(viewStyle);

        cell.setSource(item.getSource());
        cell.setGuid(item.getGuid());
        cell.setNextScreenTitle(pageItem.getLayoutNxtScrnTitle());
        cell.setTextAlign(pageItem.getParsedLayoutAlign());
        cell.setText(item.getTitle());
        cell.setUrl(item.getLink());
        cell.setPadding(factory.getUiCalculations().getVerticalUiViewPaddingWidth(),factory.getUiCalculations().getVerticalUiViewPaddingHeight(), 0 , 0);
    }

    /**
     * Every content row the base controller creates for this block is a headline row.
     */
    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL;
    }
}
