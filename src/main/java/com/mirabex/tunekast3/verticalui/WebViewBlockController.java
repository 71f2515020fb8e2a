/*
 * Builds and renders a page block of image tiles backed by polled WebViewCellMaster data.
 * newBlockDataData creates and registers the block's WebViewBlockData, preloadData starts its
 * polling, and createBlockData puts an optional title or share line in front of the content lines
 * the base class builds. createHolder inflates an empty view for each line type, and updateUi
 * later fills it according to the block data's state: 0 leaves it alone, 1 clears it, and 2 binds
 * it to the loaded model. For tiles, calcBlockSizeByImageSize turns an item's image size strings
 * into the pixel size that both setupCell and the row height use.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.WebViewCellItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;

public class WebViewBlockController extends BlockItemController {

    /**
     * Creates the polling-capable block data for a page item and registers it with this controller
     * before handing it back.
     */
    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        WebViewBlockData blockData = new WebViewBlockData(this, pageItem);
        registerBlock(blockData);
        return blockData;
    }

    /**
     * The cast relies on the data having come from newBlockDataData. Starting polling moves a
     * fresh block from state 0 to 1, so updateUi clears its views until data arrives.
     */
    @Override
    public void preloadData(VereticalUiBlockData data) {
        ((WebViewBlockData)data).startPolling();
    }

    /**
     * The lines built by the base class are the content rows. At most one extra line is placed in
     * front of them: a share line when the page item is a share layout of Facebook or Twitter
     * type, otherwise a title line when a title text or title image URL is set. A block with no
     * content lines gets neither.
     */
    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {

        final VereticalUiBlockData blockData = super.createBlockData(pageItem);
        VerticalUiLine titleLine = null;
        final String title = pageItem.getLayoutTitle();
        final String titleImageUrl = pageItem.getLayoutTitleImageUrl();
        final int blockType = factory.getContentBlockTypeByName(pageItem.getLayoutContent());
        boolean isProcessTitle = true;

        if(pageItem.isLayoutShare()){

            final int type = BlockFactory.LayoutContentTypes.fromString(pageItem.getLayoutContentType());

            // 10 shares with Facebook, 20 with Twitter
            if(type == BlockFactory.LayoutContentTypes.TYPE_FACEBOOK || type == BlockFactory.LayoutContentTypes.TYPE_TWITTER){
                // A share layout of these two types uses the share line as its heading and
                // suppresses the ordinary title, even when a title is set.
                isProcessTitle = false;

                final VerticalUiLine line = new VerticalUiLine();
                line.setController(this);
                line.setData(blockData);

                line.setLineStyle(1);
                // Style 1 makes this a screen-width height, but it is only a placeholder: the
                // share cell's calculated height replaces it below.
                line.setLineHeight(factory.getUiCalculations().getScreenWidth() / line.getLineStyle());
                final int shareLineType = type == BlockFactory.LayoutContentTypes.TYPE_FACEBOOK ? BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK : BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
                // The local id packs the heading flag, style, block content type and line type
                // together; updateUi reads the line type back with getLineTypeFromLocalId.
                final int localType = BlockFactory.getLocalId(true, line.getLineStyle(), blockType, shareLineType);
                line.setType( localType );
                line.setLineHeight( getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height) );
                titleLine = line;
            }

        }


        // Reached only when no share line was made. Either a title text or a title image alone is
        // enough to add the title line.
        if(isProcessTitle && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleImageUrl))) {

                final VerticalUiLine line = new VerticalUiLine();
                line.setController(this);
                line.setData(blockData);
                line.setLineStyle(1);
                line.setLineHeight(factory.getUiCalculations().getScreenWidth() / line.getLineStyle());
                line.setType( BlockFactory.getLocalId(true, line.getLineStyle(), blockType, BlockFactory.LineTypes.TYPE_COMMON_TITLE) );
                line.setLineHeight( getFactory().getUiCalculations().get(R.id.block_id_title_cell, CalculationTypes.Height) );
                titleLine = line;

        }

            // Growing rows and inserting the heading line both happen only when the base class
            // produced content lines.
            if(blockData.getLines().size() > 0) {

                // With display text 1, each content row grows by the title-and-subtitle height.
                // This runs before the heading line is inserted, so that line keeps its own
                // height. Example: a 300 px row with an 80 px text allowance becomes 380 px.
                if(pageItem.getLayoutDisplayText() == 1) {
                    int maxTitleAndSubTitleHeight = factory.getUiCalculations().get(R.id.ui_common_cell_title_and_subtitle_height, CalculationTypes.Height);
                    for (VerticalUiLine line : blockData.getLines())
                        line.setLineHeight(line.getLineHeight() + maxTitleAndSubTitleHeight);
                }


                if (titleLine != null)
                    blockData.getLines().add(0, titleLine);

            }

            // The first line is flagged as the block's start, whether or not it is a heading line.
            if(blockData.getLines().size() > 0){
                ((VerticalUiLine)blockData.getLines().get(0)).setBlockStart(true);
            }

        return blockData;
    }

    /**
     * Views are built empty here and filled later by updateUi. lineType picks the view, and a tile
     * is wrapped in an outer row view whose first child is the tile cell.
     */
    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parentView, int type, int lineType, int style, boolean visible) {
        VerticalItemView result = null;

        if(lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE){
            final VerticalViewMoreCell view = (VerticalViewMoreCell)factory.getInflater().inflate(R.layout.vertical_view_more, null);
            view.initialize();
            final RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(params);
            // Starts blank; updateUi sets the real title from the page item once data is loaded.
            view.setNextScreenTitle( "" );
            factory.getUiCalculations().setup( R.id.block_id_more_cell, view); // button params
            result = view;
        } else
        if(lineType == BlockFactory.LineTypes.TYPE_WEBVIEW_CELL){

            // The outer row is what the holder keeps as its block view. updateUi resizes it and
            // reaches the tile through getChildAt(0), so the tile must stay its first child.
            final VerticalItemView lineRootView = new VerticalItemView(factory.getContext());
            lineRootView.setBackgroundColor(Color.WHITE);
            // This right padding pairs with the left and top padding that setupCell puts on the
            // inner tile.
            lineRootView.setPadding(0, 0, factory.getUiCalculations().getVerticalUiViewPaddingWidth(), 0);

            RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            // Height stays zero until updateUi computes it from the item's image size in state 2,
            // so a tile without data takes no space.
            params.height = 0;
            lineRootView.setLayoutParams(params);
            lineRootView.initialize();

            final VerticalItemView view = (VerticalItemView)factory.getInflater().inflate(R.layout.vertical_view_webview_cell , null);
            lineRootView.addView(view);
            view.initialize();

            result = lineRootView;

        } else
        if(lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE){
            final VerticalViewTitleCell view = (VerticalViewTitleCell)factory.getInflater().inflate(R.layout.vertical_view_title, null);
            view.initialize();
            final RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(params);
            factory.getUiCalculations().setup( R.id.block_id_title_cell, view);
            result = view;
        } else
        if(lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER || lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK ){
            VerticalViewShareCell view = null;
            // Only the matching share type inflates a view, and the shared setup below runs only
            // when one was inflated.
            if(lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER)
                view = (VerticalViewShareWithTwitterCell)factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
            else
            if(lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK)
                view = (VerticalViewShareWithFacebookCell)factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);

            if(view != null) {
                view.initialize();
                final RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
                factory.getUiCalculations().setup( R.id.block_id_share_cell, view);
            }
            result = view;
        }

        final VerticalUiViewHolder holder = new VerticalUiViewHolder( result );
        holder.setController(this);
        holder.setAdapter(adapter);
        holder.setBlockView(result);
        return holder;
    }

    /**
     * Binds a line's view to its block data's state. State 0, before polling starts, leaves the
     * view untouched. State 1, polling without data, clears tile and title views. State 2, data
     * loaded, fills tile, more and title views.
     */
    @Override
    public void updateUi(VerticalUiLine line) {

        final VerticalItemView view = line.getViewHolder().getBlockView();
        final int lineType = BlockFactory.getLineTypeFromLocalId( line.getType() );
        if(line.getData() != null && line.getData().getState() == 0) {
            // nothing
        }else
        if(line.getData() != null && line.getData().getState() == 1) {
            if(lineType == BlockFactory.LineTypes.TYPE_WEBVIEW_CELL){
                if(view != null) {
                    final VerticalViewWebViewCell cellView = (VerticalViewWebViewCell) view.getChildAt(0);
                    cellView.clearBlockData();
                }
            }else
            if(lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE){
                view.clearBlockData();
            }
        }else
        if(line.getData() != null && line.getData().getState() == 2) {

            if(lineType == BlockFactory.LineTypes.TYPE_WEBVIEW_CELL){
                final WebViewCellMaster   model =   (WebViewCellMaster) line.getData().getModel();
                // A negative data index or a missing model leaves the view as createHolder made
                // it, which for a tile means zero height.
                if(line.getDataIndex() >= 0 && model != null) {
                    final WebViewCellItem  webviewCell     = model.getItem(line.getDataIndex());
                    final Pair<Integer, Integer> sizes = calcBlockSizeByImageSize(webviewCell.getCellImageWidth(), webviewCell.getCellImageHeight());

                    // Row height is the scaled image height plus the vertical padding, which
                    // covers the tile's top padding from setupCell, raised to the atlas minimum
                    // when smaller. Example: a 720 px image with 16 px padding gives 736 px, and
                    // an 800 px minimum turns that into 800 px.
                    int layoutHeight = sizes.second + factory.getUiCalculations().getVerticalUiViewPaddingHeight();
                    if(layoutHeight < factory.getUiCalculations().getMinimalHeightForLargeImagesFromAtlas())
                        layoutHeight = factory.getUiCalculations().getMinimalHeightForLargeImagesFromAtlas();


                    final RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.height = layoutHeight;
                    view.setLayoutParams(params);

                    final VerticalViewWebViewCell cellView = (VerticalViewWebViewCell) view.getChildAt(0);

                    final int     cellStyle        = line.getLineStyle();
                    // Example: layout content "news" and data index 3 give "web_view_news_x0_y3".
                    // The column part is always 0, so the name varies only with the page's layout
                    // content and the row index.
                    final String  logicalName      = "web_view_" + line.getData().getPageItem().getLayoutContent() + "_x" + 0 + "_y" + line.getDataIndex();
                    // The block type (9, 15 or 16) lets setupCell fall back to the page's layout
                    // content for external and media tiles.
                    final int cellType = BlockFactory.getItemTypeFromLocalId(line.getType());
                    cellView.setData(line);

                    setupCell(logicalName, cellView, webviewCell, sizes.first, sizes.second, cellStyle, line.getData().pageItem, cellType);

                    // Computed the same way as the layout height above, so the line's recorded
                    // height matches its view. It replaces any earlier height, including a text
                    // allowance that createBlockData may have added.
                    int lineHeight = sizes.second + factory.getUiCalculations().getVerticalUiViewPaddingHeight();
                    if(lineHeight < factory.getUiCalculations().getMinimalHeightForLargeImagesFromAtlas())
                        lineHeight = factory.getUiCalculations().getMinimalHeightForLargeImagesFromAtlas();
                    line.setLineHeight( lineHeight );
                }
            }else
            if(lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE){
                // The more cell takes its link, its destination and both title texts from the page
                // item, not from the loaded model.
                final PageMasterItem pageMasterItem = line.getData().getPageItem();
                final VerticalViewMoreCell moreView = (VerticalViewMoreCell) view;
                moreView.setUrl( pageMasterItem.getLayoutMoreUrl() );
                moreView.setDestType( pageMasterItem.getLayoutMoreDest() );
                moreView.setNextScreenTitle( pageMasterItem.getLayoutNxtScrnTitle() );
                moreView.setLine1( pageMasterItem.getLayoutNxtScrnTitle() );
                factory.getUiCalculations().setup(R.id.block_id_more_cell, moreView); // button params
            }else
            if(lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE){
                setupTitle(view, line);
            }
        }
    }

    /**
     * Turns a tile's image size strings into the pixel size at which its image is shown. Parsed
     * sizes are never enlarged; they are only scaled down when wider than the screen.
     */
    private Pair<Integer, Integer> calcBlockSizeByImageSize(final String imgWidth, final String imgHeight) {

        final  int scrWidth = factory.getUiCalculations().getScreenWidth();

        // A width that fails to parse, null included, falls back to the screen width. A failed
        // height also falls back to the screen width, so an item with neither size becomes a
        // screen-wide square.
        int w = scrWidth, h;
        try {
            w = Integer.valueOf(imgWidth);
        }catch(Exception exc)
        { }

        try {
            h = Integer.valueOf(imgHeight);
        }catch(Exception exc)
        {   h = scrWidth; }

        // scale down to the screen width, keeping the aspect ratio
        if(w > scrWidth) {
            // Example: on a 1080 px screen a 2160 x 1440 image has ratio 1.5 and becomes 1080 x
            // 720.
            float ratio = (float)w/h;
            w = scrWidth;
            h = (int)((float)w / ratio);
        }
        return new Pair<>( w, h );
    }

    /**
     * Copies one cell item and its page item into the tile view and requests the image. width and
     * height are the scaled sizes from calcBlockSizeByImageSize, and blockType is the item type
     * read from the line's local id.
     */
    protected void setupCell(final String logicalName, final VerticalViewWebViewCell cellView, final WebViewCellItem item, int width, int height, final int viewStyle, final PageMasterItem pageItem, final int blockType) {
        cellView.setController(this);
        cellView.setTitleText( item.getCellText() );
        cellView.setImageSize( width, height);

        cellView.setUrl( item.getCellAtnUrl() );
        // For item types 15 and 16, an empty item destination falls back to the page's layout
        // content. Every other type uses the item's destination as it is, even when empty.
        if(15 == blockType) {
            if (TextUtils.isEmpty(item.getCellAtnDest()))
                cellView.setDestType( pageItem.getLayoutContent() );
            else
                cellView.setDestType( item.getCellAtnDest() );
        }else
        if(16 == blockType){
            if (TextUtils.isEmpty(item.getCellAtnDest()))
                cellView.setDestType( pageItem.getLayoutContent() );
            else
                cellView.setDestType(item.getCellAtnDest());
        }
        else
            cellView.setDestType( item.getCellAtnDest() );

        cellView.setLine1( item.getCellText() );
        cellView.setImgWidth( item.getCellImageWidth() );
        cellView.setImgHeight( item.getCellImageHeight() );
        cellView.setImgUrl( item.getCellImg() );
        cellView.setImgMd5( item.getCellImgMd5() );
        cellView.setNextScreenTitle( pageItem.getLayoutNxtScrnTitle() );
        cellView.setPauseAudio( pageItem.isLayoutPauseRadio() );

        // Only display text 0 hides the cell's text.
        if(pageItem.getLayoutDisplayText() == 0)
            cellView.hideText();

        // The image is loaded under the logical name from updateUi, at the scaled size, using the
        // atlas chosen for the line style.
        getFactory().verticalUi().checkAndLoadImage(
                logicalName,
                item.getCellImg(),
                item.getCellImgMd5(),
                cellView.getImageView(),
                factory.verticalUi().getAtlasForViewStyle(viewStyle),
                width, height,
                true);

        // set padding
        cellView.setPadding(
                factory.getUiCalculations().getVerticalUiViewPaddingWidth(),
                factory.getUiCalculations().getVerticalUiViewPaddingHeight(),
                0,0);
    }

    /**
     * Reports the tile line type whatever the page item is; the item is not read.
     */
    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_WEBVIEW_CELL;
    }

}
