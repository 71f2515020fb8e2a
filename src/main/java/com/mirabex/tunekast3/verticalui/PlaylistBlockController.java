/*
 * Builds and binds the vertical-list rows for a playlist block. createBlockData takes the lines
 * already in the block data as playlist rows and frames them with an optional share or title row
 * on top and an optional "more" row at the bottom. createHolder builds a view for each row type,
 * and updateUi fills those views from the block's loaded model. The playlist row's root view
 * carries a (width, height) pair as a tag: createHolder sets it and updateUi reads it to size
 * image loads. Rows are cleared while the block data is in state 1 and filled in state 2.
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
import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

public class PlaylistBlockController extends BlockItemController {

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageMasterItem) {
        // Each block data made here goes through registerBlock before it is returned, and it keeps
        // the page item that later drives its polling and row contents.
        PlaylistBlockData res = new PlaylistBlockData(this, pageMasterItem);
        registerBlock(res);
        return res;
    }

    /**
     * The cast holds for data from newBlockDataData, which always creates a PlaylistBlockData.
     */
    @Override
    public void preloadData(VereticalUiBlockData data) {
        ((PlaylistBlockData) data).startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        // Whatever lines the data holds after this call are treated as playlist rows; a non-empty
        // list is what marks the playlist as present below.
        VereticalUiBlockData data = super.createBlockData(pageItem);
        String title = pageItem.getLayoutTitle();
        String titleImageUrl = pageItem.getLayoutTitleImageUrl();
        // blockSubtype is folded into every local id built here, together with the line style and
        // the row type.
        int blockSubtype = factory.getContentBlockTypeByName(pageItem.getLayoutContent());
        boolean isNormalPlaylistPresent = false;

        boolean share_on = false;
        // Only a display-text value of exactly 1 adds the text height to playlist rows below.
        boolean display_text = pageItem.getLayoutDisplayText() == 1;
        VerticalUiLine titleLine = null;

        //share line replaces the title line
        if (pageItem.isLayoutShare()) {
            int layoutContentType = BlockFactory.LayoutContentTypes.fromString(pageItem.getLayoutContentType());
            if (layoutContentType == BlockFactory.LayoutContentTypes.TYPE_FACEBOOK || layoutContentType == BlockFactory.LayoutContentTypes.TYPE_TWITTER) {
                VerticalUiLine line = new VerticalUiLine();
                line.setController(this);
                line.setData(data);
                line.setLineStyle(1);
                // This screen-width height is provisional; the share-cell height calculated next
                // replaces it.
                line.setLineHeight(factory.getUiCalculations().getScreenWidth() / line.getLineStyle());
                int lineSubtype = layoutContentType == BlockFactory.LayoutContentTypes.TYPE_FACEBOOK ? BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK : BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
                // The local id packs the flag, line style, block subtype and row subtype, and
                // updateUi recovers the row type from it through getLineTypeFromLocalId.
                line.setType(BlockFactory.getLocalId(true, line.getLineStyle(), blockSubtype, lineSubtype));
                line.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height));
                share_on = true;
                titleLine = line;
            }
        }
        if (!share_on) {
            //block title
            {
                // A title row is made when either the text or the image is set, so an empty title
                // with a title image still gets a row.
                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleImageUrl)) {
                    VerticalUiLine line = new VerticalUiLine();
                    line.setController(this);
                    line.setData(data);
                    line.setLineStyle(1);
                    line.setLineHeight(factory.getUiCalculations().getScreenWidth() / line.getLineStyle());
                    line.setType(BlockFactory.getLocalId(true, line.getLineStyle(), blockSubtype, BlockFactory.LineTypes.TYPE_COMMON_TITLE));
                    line.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_title_cell, CalculationTypes.Height));
                    titleLine = line;
                }
            }
        }
        //playlist cells
        if(data.getLines().size() > 0){
            // The share or title row is only inserted when playlist rows exist, so a block with no
            // lines shows neither it nor the more row.
            isNormalPlaylistPresent = true;
            if (display_text) {
                // With text on, each playlist row grows by the title-and-subtitle height; for
                // example, a 360px row with a 90px text area becomes 450px, which matches the
                // viewHeight that createHolder computes for the same case.
                int itemHeight = factory.getUiCalculations().get(R.id.ui_common_cell_title_and_subtitle_height, CalculationTypes.Height);
                for (VerticalUiLine line : data.getLines()) {
                    line.setLineHeight(line.getLineHeight() + itemHeight);
                }
            }
            if(titleLine!=null) {
                // The title row is inserted after the height loop, so its own height is not
                // increased.
                data.getLines().add(0, titleLine);
            }

        }
        // This flags whichever row ends up first: the title or share row when present, otherwise
        // the first playlist row.
        if (data.getLines().size()>0) {
            ((VerticalUiLine) data.getLines().get(0)).setBlockStart(true);
        }
        //more button
        if (isNormalPlaylistPresent && (!TextUtils.isEmpty(pageItem.getLayoutMoreUrl()) || pageItem.getLayoutMoreUrls().size() > 0)) {
            //add line
            VerticalUiLine line = new VerticalUiLine();
            // The more row needs playlist rows and either a single more URL or a non-empty URL
            // list, and it is appended last so it sits at the bottom of the block.
            line.setController(this);
            line.setData(data);
            line.setLineStyle(1);
            line.setLineHeight(factory.getUiCalculations().getScreenWidth() / line.getLineStyle());
            line.setType(
                    BlockFactory.getLocalId(
                            true, line.getLineStyle(), blockSubtype, BlockFactory.LineTypes.TYPE_COMMON_MORE));
            line.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));
            data.getLines().add(line);
        }
        return data;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int localId, int lineType, int lineStyle, boolean display_text) {
        VerticalItemView view = null;
        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            //inflate view
            VerticalViewMoreCell cell = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
            // The more cell's title is left blank here; updateUi sets the real next-screen title
            // and reruns the calculations once data is loaded.
            cell.initialize();
            //setup layout params
            RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = RecyclerView.LayoutParams.MATCH_PARENT;
            params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            cell.setLayoutParams(params);
            //setup text
            cell.setNextScreenTitle("");
            //setup calculations
            factory.getUiCalculations().setup(R.id.block_id_more_cell, cell);
            view = cell;
        } else if (lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
            //calculations
            UiCalculations calc = factory.getUiCalculations();
            //values
            int imageSize = calc.getScreenWidth() / lineStyle;
            // Each column gets an equal share of the screen width, so imageSize = screenWidth /
            // lineStyle; for example, 1080 / 3 = 360. The image height is that size minus the cell
            // padding dimension (a padding of 16 gives 344). With text shown, the row is 360 plus
            // the text height tall and the tag width is 344. Without text, the tag is 360 by 360.
            int viewHeight;
            int viewWidth;
            int imageHeight;
            if(display_text) {
                final int itemTextHeight = calc.get(R.id.ui_common_cell_title_and_subtitle_height, CalculationTypes.Height);
                imageHeight = imageSize - getFactory().getContext().getResources().getDimensionPixelSize(R.dimen.vertical_ui_cell_padding_width);
                viewHeight = imageSize + itemTextHeight;
                viewWidth = imageHeight;
            }else {
                imageHeight = imageSize - getFactory().getContext().getResources().getDimensionPixelSize(R.dimen.vertical_ui_cell_padding_width);
                viewHeight = imageSize;
                viewWidth = imageSize;
            }
            //create line root view
            Pair<Integer, Integer> tag = new Pair<>(viewWidth, viewHeight);
            VerticalItemView lineRootView = new VerticalItemView(getFactory().getContext());
            //use tag to take new pair[width,height] from view
            lineRootView.setTag(R.id.block_view_size_id_tag, tag);
            lineRootView.setBackgroundColor(Color.WHITE);
            // The row adds one padding width on the right, and setupCell adds the left and top
            // padding to each cell.
            lineRootView.setPadding(0, 0, getFactory().getUiCalculations().getVerticalUiViewPaddingWidth(), 0);
            //setup layout params
            RecyclerView.LayoutParams lp = factory.getLayoutManager().generateDefaultLayoutParams();
            lp.width = RecyclerView.LayoutParams.MATCH_PARENT;
            // The row height is fixed to viewHeight, while the width fills the list.
            lp.height = viewHeight;
            lineRootView.setLayoutParams(lp);
            lineRootView.initialize();
            //create line container
            LinearLayout cellContainer = new LinearLayout(getFactory().getContext());
            cellContainer.setOrientation(LinearLayout.HORIZONTAL);
            // updateUi reads this container back as child 0 of the root view, so it must stay the
            // first child added.
            lineRootView.addView(cellContainer);
            //fill cells
            for (int i = 0; i < lineStyle; i++) {
                VerticalViewPlaylistCell cell = (VerticalViewPlaylistCell)
                        factory.getInflater().inflate(R.layout.vertical_view_playlist_cell, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                cell.setLayoutParams(params);
                cellContainer.addView(cell);
                cell.initialize();
                // The image view's height is forced to imageHeight after initialize, and its width
                // is left to the cell.
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) cell.getImageView().getLayoutParams();
                imageParams.height = imageHeight;
                cell.getImageView().setLayoutParams(imageParams);
            }
            view = lineRootView;
        } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
            //inflate view
            VerticalViewTitleCell cell = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
            cell.initialize();
            //setup layout params
            RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = RecyclerView.LayoutParams.MATCH_PARENT;
            params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            cell.setLayoutParams(params);
            //setup calculations
            factory.getUiCalculations().setup(R.id.block_id_title_cell, cell);
            view = cell;
        } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER || lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
            // The enclosing condition ensures that one of the two inflations below runs.
            VerticalViewShareCell cell = null;
            if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
                cell = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
            } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                cell = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
            }
            if (cell != null) {
                cell.initialize();
                //setup layout params
                RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
                params.width = RecyclerView.LayoutParams.MATCH_PARENT;
                params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                cell.setLayoutParams(params);
                //setup calculations
                factory.getUiCalculations().setup(R.id.block_id_share_cell, cell);
            }
            view = cell;
        }
        // The holder keeps the same view as its block view, and updateUi reaches it through
        // getBlockView.
        VerticalUiViewHolder holder = new VerticalUiViewHolder(view);
        holder.setController(this);
        holder.setAdapter(adapter);
        holder.setBlockView(view);
        return holder;
    }

    @Override
    public void updateUi(VerticalUiLine item) {
        VerticalUiViewHolder holder = item.getViewHolder();
        VerticalItemView blockView = holder.getBlockView();
        int itemType = BlockFactory.getLineTypeFromLocalId(item.getType());
        // A line without data is left untouched.
        if(item.getData()==null) return;
        //state 1: loading, state 2: data loaded
        if (item.getData().getState() == 1) {
            //clear and hide everything
            if (itemType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
                if(blockView!=null) {
                    // Child 0 is the horizontal container built in createHolder, and each playlist
                    // cell inside it is cleared.
                    LinearLayout layout = (LinearLayout) blockView.getChildAt(0);
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        VerticalViewPlaylistCell cell = ((VerticalViewPlaylistCell) layout.getChildAt(i));
                        cell.clearBlockData();
                    }
                }
            } else if (itemType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                // Only playlist and title rows are cleared while loading; more and share rows keep
                // their content.
                blockView.clearBlockData();
            }
        } else if (item.getData().getState() == 2) {
            if (itemType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
                CommonCellMaster commonCellMaster = (CommonCellMaster) item.getData().getModel();
                // A negative data index or a missing model leaves the row as it was.
                if (item.getDataIndex() < 0 || commonCellMaster == null) return;
                //setup playlist
                LinearLayout layout = (LinearLayout) blockView.getChildAt(0);
                Pair<Integer,Integer> tag = (Pair<Integer,Integer>) blockView.getTag(R.id.block_view_size_id_tag);
                for (int cell = 0; cell < item.getLineStyle(); cell++) {
                    // Cell c of a row shows model item dataIndex + c; for example, a row with
                    // dataIndex 6 and line style 3 shows items 6, 7 and 8.
                    CommonCellItem model = commonCellMaster.getItem(item.getDataIndex() + cell);
                    VerticalViewPlaylistCell view = ((VerticalViewPlaylistCell) layout.getChildAt(cell));
                    // The name combines item type, column and data index, for example
                    // "playlist_<type>_x1_y6" for the second cell of the row at index 6, so each
                    // cell slot gets its own name.
                    String imgInternalName = "playlist_" + BlockFactory.getItemTypeFromLocalId(item.getType()) + "_x" + cell + "_y" + item.getDataIndex();
                    // tag.first and tag.second are the width and height that createHolder stored
                    // for this row.
                    setupCell(
                            imgInternalName,
                            view,
                            model,
                            tag.first,
                            tag.second,
                            item.getLineStyle(),
                            item.getData().getPageItem(),
                            BlockFactory.getItemTypeFromLocalId(item.getType())
                    );
                }
            } else if (itemType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                PageMasterItem page = item.getData().getPageItem();
                VerticalViewMoreCell cell = ((VerticalViewMoreCell) blockView);
                cell.setUrl(page.getLayoutMoreUrl());
                cell.setDestType(page.getLayoutMoreDest());
                cell.setNextScreenTitle(page.getLayoutNxtScrnTitle());
                cell.setLine1(page.getLayoutNxtScrnTitle());
                // The calculations are run again after the texts change, as createHolder does when
                // it first builds the cell.
                factory.getUiCalculations().setup(R.id.block_id_more_cell, cell);
            } else if (itemType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                setupTitle(blockView, item);
            }
        }
    }


    /**
     * Shows the cell title with its subtitle; when the title is empty, it shows the cell text as
     * the title with an empty subtitle. Text is hidden when the page's display-text value is 0.
     * The view stores the action URL, destination, next-screen title, content type, image URL and
     * image hash. The image is then checked and loaded at the given size, using the atlas for this
     * line style, and the left and top padding comes from the UI calculations.
     */
    protected void setupCell(String imgInternalName, VerticalViewPlaylistCell view, CommonCellItem commonCellItem, int cellWidth, int cellHeight, int lineStyle, PageMasterItem page, int blockStubType) {

        if (TextUtils.isEmpty(commonCellItem.getCellTitle())) {
            view.setTitleText(commonCellItem.getCellText());
            view.setSubtitleText("");
        } else {
            view.setTitleText(commonCellItem.getCellTitle());
            view.setSubtitleText(commonCellItem.getCellSubtitle());
        }

        if(page.getLayoutDisplayText()==0) {
            view.hideText();
        }

        view.setUrl(commonCellItem.getCellAtnUrl());
        view.setDestType(commonCellItem.getCellAtnDest());
        view.setNextScreenTitle(page.getLayoutNxtScrnTitle());
        view.setContentType(blockStubType);

        view.setImgUrl(commonCellItem.getCellImg());
        view.setImgMd5(commonCellItem.getCellImgMd5());

        //header image
        {
            getFactory().verticalUi().checkAndLoadImage(
                    imgInternalName,
                    commonCellItem.getCellImg(),
                    commonCellItem.getCellImgMd5(),
                    view.getImageView(),
                    factory.verticalUi().getAtlasForViewStyle(lineStyle),
                    cellWidth,
                    cellHeight,
                    true);
        }

        view.setPadding(
                factory.getUiCalculations().getVerticalUiViewPaddingWidth(),
                factory.getUiCalculations().getVerticalUiViewPaddingHeight(),
                0, 0);
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_PLAYLIST_CELL;
    }
}
