/*
 * Builds and fills the RecyclerView rows for a podcast playlist block on the vertical screen.
 * createBlockData lays out the line list: the content rows from the base class, then an optional
 * share or title row in front and an optional "more" row at the end. createHolder inflates the
 * view for a row by its line type and sizes it from the screen width and UiCalculations. updateUi
 * fills those views from the PodcastBlockData state: it clears them while polling has no data and
 * binds the loaded PodcastCellMaster once data is loaded. preloadData starts polling.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.PodcastCellItem;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

public class PodcastBlockController extends BlockItemController {

    /**
     * Builds the PodcastBlockData for a page item and registers it with the controller before
     * returning it.
     */
    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem item) {
        PodcastBlockData result = new PodcastBlockData(this, item);

        registerBlock(result);

        return result;
    }

    /**
     * Starts the block's polling, which moves its state from 0 to 1; the cast assumes the data
     * came from newBlockDataData.
     */
    @Override
    public void preloadData(VereticalUiBlockData data) {
        ((PodcastBlockData)data).startPolling();

    }
    /**
     * Extends the base line list with header and footer rows; title, share and more rows are only
     * kept when the base produced at least one content line.
     */
    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        VereticalUiBlockData result = super.createBlockData(pageItem);

        String layoutTitle = pageItem.getLayoutTitle();
        String layoutTitleImageUrl = pageItem.getLayoutTitleImageUrl();
        // Content block type id from the factory, folded into each added line's unique type so
        // holders can be told apart per content type.
        int localId = getFactory().getContentBlockTypeByName(pageItem.getLayoutContent());
        boolean hasTitle = false;
        boolean hasShare = false;
        VerticalUiLine titleLine = null;
        // create title & subtitle block
        if (pageItem.isLayoutShare()) {
            // Layout content type string mapped to a number; only the Facebook and Twitter values
            // produce a share row.
            int contentType = BlockFactory.LayoutContentTypes.fromString(pageItem.getLayoutContentType());
            // 10 - share with Facebook, 20 - share with Twitter
            if (contentType == BlockFactory.LayoutContentTypes.TYPE_FACEBOOK || contentType == BlockFactory.LayoutContentTypes.TYPE_TWITTER) {
                VerticalUiLine line = new VerticalUiLine();
                line.setController(this);
                line.setData(result);
                line.setLineStyle(1);
                // With line style 1 this first height is the full screen width; it is overwritten
                // below by the measured share cell height.
                int screenWidth = getFactory().getUiCalculations().getScreenWidth();
                line.setLineHeight(screenWidth/ line.getLineStyle());
                int type = contentType == BlockFactory.LayoutContentTypes.TYPE_FACEBOOK ? BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK : BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
                // The unique type packs the block-start flag, line style, content block id and
                // line type, so updateUi can recover the line type with getLineTypeFromLocalId.
                int uniqueId = BlockFactory.getLocalId(true,line.getLineStyle(),localId, type);
                line.setType(uniqueId);
                line.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height));
                titleLine = line;

                hasShare = true;
            }
        }


        // A share row takes the header slot, so a title row is only built when no share row was
        // built and there is a title text or title image URL.
        if(!hasShare && (!TextUtils.isEmpty(layoutTitle) || !TextUtils.isEmpty(layoutTitleImageUrl))) {

            VerticalUiLine line = new VerticalUiLine();
            line.setController(this);
            line.setData(result);
            line.setLineStyle(1);
            int screenWidth = getFactory().getUiCalculations().getScreenWidth();
            line.setLineHeight(screenWidth/ line.getLineStyle());
            int type = BlockFactory.LineTypes.TYPE_COMMON_TITLE;
            int uniqueId = BlockFactory.getLocalId(true,line.getLineStyle(),localId, type);
            line.setType(uniqueId);
            line.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_title_cell, CalculationTypes.Height));

            titleLine = line;
        }

        // Header handling runs only when the base class produced content lines, so a block with no
        // content rows gets no title, share or more row.
        if(result.getLines().size() > 0) {
            if (pageItem.getLayoutDisplayText() == 1) {
                // When the page shows text under cells (display text 1), each content row grows by
                // the title-and-subtitle height, e.g. a 360 px row plus 80 px of text becomes 440
                // px.
                int bottomHeight = getFactory().getUiCalculations().get(R.id.ui_common_cell_title_and_subtitle_height, CalculationTypes.Height);
                for (VerticalUiLine line : result.getLines()) {
                    line.setLineHeight(line.getLineHeight() + bottomHeight);
                }
            }

            if(titleLine != null) {
                // The header goes in front after the heights are adjusted, so it keeps its own
                // measured height.
                result.getLines().add(0, titleLine);
            }

            // Set whenever content rows exist, even if no header row was added, and it gates the
            // more row below.
            hasTitle = true;
        }

        if(result.getLines().size() > 0) {
            // Marks the first row, the header if there is one, else the first content row, as the
            // start of the block.
            result.getLines().get(0).setBlockStart(true);
        }


        // A more row is appended last when there is a single more URL or a non-empty list of more
        // URLs.
        if(hasTitle && (!TextUtils.isEmpty(pageItem.getLayoutMoreUrl())|| pageItem.getLayoutMoreUrls().size() > 0)) {

            VerticalUiLine line = new VerticalUiLine();
            line.setController(this);
            line.setData(result);
            line.setLineStyle(1);
            int screenWidth = getFactory().getUiCalculations().getScreenWidth();
            line.setLineHeight(screenWidth/ line.getLineStyle());
            int type = BlockFactory.LineTypes.TYPE_COMMON_MORE;
            int uniqueId = BlockFactory.getLocalId(true,line.getLineStyle(),localId, type);
            line.setType(uniqueId);

            line.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));

            result.getLines().add(line);
        }

        return result;
    }

    /**
     * Inflates a row view for the line type; a line type that matches no branch leaves blockView
     * null and the holder is built around null.
     */
    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int type, int lineType, int lineStyle, boolean isBlockStart) {
        VerticalItemView blockView = null;
        if(lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            // The more cell takes the full width and its own content height; its title is left
            // blank until updateUi binds it.
            VerticalViewMoreCell moreCell = (VerticalViewMoreCell) getFactory().getInflater().inflate(R.layout.vertical_view_more, null);
            moreCell.initialize();
            android.support.v7.widget.RecyclerView.LayoutParams params = getFactory().getLayoutManager().generateDefaultLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            moreCell.setLayoutParams(params);

            moreCell.setNextScreenTitle("");

            // Passes the view to UiCalculations.setup under the same id whose height
            // createBlockData reads for more rows.
            getFactory().getUiCalculations().setup(R.id.block_id_more_cell, moreCell);
            blockView = moreCell;
        } else if(lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {

            UiCalculations uiCalculations = getFactory().getUiCalculations();

            int screenWidth = uiCalculations.getScreenWidth();
            // Each cell gets an equal share of the screen width, e.g. 1080 px with line style 3
            // gives 360 px cells and a 360 px row.
            int sch = screenWidth/ lineStyle;
            int cw = sch, ch = sch;
            int iw = 0;

            // For the first row of the block the row is taller by the text height and the cell
            // width drops by the padding, e.g. 360 - 20 = 340 wide and 360 + 80 = 440 high; other
            // rows keep the full share as width.
            if(isBlockStart) {
                int textHeight = uiCalculations.get(R.id.ui_common_cell_title_and_subtitle_height, CalculationTypes.Height);
                ch += textHeight;
                iw = sch - getFactory().getContext().getResources().getDimensionPixelSize(R.dimen.vertical_ui_cell_padding_width);
                cw = iw;
            } else {
                iw = sch - getFactory().getContext().getResources().getDimensionPixelSize(R.dimen.vertical_ui_cell_padding_width);
            }


            // Stored on the view so updateUi can pass the same width and height to image loading
            // without recomputing them.
            Pair<Integer,Integer> blockViewSize = new Pair<>(cw, ch);

            VerticalItemView linearLayout = new VerticalItemView(getFactory().getContext());
            linearLayout.setTag(R.id.block_view_size_id_tag,blockViewSize);
            linearLayout.setBackgroundColor(Color.WHITE);
            // Right padding on the row pairs with the left padding setupCell gives each cell.
            linearLayout.setPadding(0, 0, getFactory().getUiCalculations().getVerticalUiViewPaddingWidth(), 0);
            android.support.v7.widget.RecyclerView.LayoutParams params = getFactory().getLayoutManager().generateDefaultLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ch;
            linearLayout.setLayoutParams(params);
            linearLayout.initialize();
            LinearLayout layout = new LinearLayout(getFactory().getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.addView(layout);


            // One weighted playlist cell per column, so the count of child views equals lineStyle
            // and updateUi indexes them by column.
            for(int i = 0; i < lineStyle ; ++i) {
                VerticalViewPlaylistCell cell = (VerticalViewPlaylistCell) getFactory().getInflater().inflate(R.layout.vertical_view_playlist_cell,null);
                LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                innerParams.weight = 1.0f;
                cell.setLayoutParams(innerParams);
                layout.addView(cell);
                cell.initialize();

                RelativeLayout.LayoutParams imvParams = (RelativeLayout.LayoutParams) cell.getImageView().getLayoutParams();
                // The image height is the cell width minus padding, so images stay roughly square.
                imvParams.height = iw;
                cell.getImageView().setLayoutParams(imvParams);
            }

            blockView = linearLayout;

        } else if(lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
            VerticalViewTitleCell titleCell = (VerticalViewTitleCell) getFactory().getInflater().inflate(R.layout.vertical_view_title, null);
            titleCell.initialize();

            android.support.v7.widget.RecyclerView.LayoutParams params = getFactory().getLayoutManager().generateDefaultLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            titleCell.setLayoutParams(params);

            getFactory().getUiCalculations().setup(R.id.block_id_title_cell, titleCell);
            blockView = titleCell;
        } else if(lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER || lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
            VerticalViewShareCell shareCell = null;
            if(lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
                shareCell = (VerticalViewShareWithTwitterCell) getFactory().getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);

            } else if(lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                shareCell = (VerticalViewShareWithFacebookCell) getFactory().getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
            }
            if(shareCell != null) {
                shareCell.initialize();
                android.support.v7.widget.RecyclerView.LayoutParams params = getFactory().getLayoutManager().generateDefaultLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                shareCell.setLayoutParams(params);

                getFactory().getUiCalculations().setup(R.id.block_id_share_cell, shareCell);
            }
            // If neither share layout was inflated the view stays null.
            blockView = shareCell;
        }

        VerticalUiViewHolder viewHolder = new VerticalUiViewHolder(blockView);
        viewHolder.setController(this);
        viewHolder.setAdapter(adapter);
        viewHolder.setBlockView(blockView);

        return viewHolder;
    }

    /**
     * Binds a row's views to the block state: 0 does nothing, 1 (polling, no data) clears the
     * cells, 2 (data loaded) fills them from the model and page item.
     */
    @Override
    public void updateUi(VerticalUiLine line) {
        VerticalItemView blockView = line.getViewHolder().getBlockView();
        // Recovers the plain line type from the packed unique type set in createBlockData.
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());
        if(line.getData() != null && line.getData().getState() != 0) {

            // polling started, no data yet
            if(line.getData().getState() == 1) {
                // Clears every playlist cell in the row; the horizontal container is always child
                // 0 of the row view built in createHolder.
                if(lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {

                    if(blockView != null) {
                        LinearLayout layout = (LinearLayout) blockView.getChildAt(0);

                        for (int i = 0; i < layout.getChildCount(); ++i) {
                            VerticalViewPlaylistCell cell = (VerticalViewPlaylistCell) layout.getChildAt(i);
                            cell.clearBlockData();
                        }
                    }

                } else if(lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                    blockView.clearBlockData();

                }

            // data loaded
            } else if(line.getData().getState() == 2) {

                if(lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {

                    PodcastCellMaster playlist = (PodcastCellMaster) line.getData().getModel();

                    // A negative data index means the row has no item slice, so the row is left as
                    // it is.
                    if(line.getDataIndex() >= 0 && playlist != null) {
                        LinearLayout layout = (LinearLayout) blockView.getChildAt(0);
                        Pair<Integer,Integer> blockViewSize = (Pair<Integer,Integer>) blockView.getTag(R.id.block_view_size_id_tag);
                        for (int i = 0; i < line.getLineStyle(); ++i) {
                            // Row items are consecutive: column i shows item dataIndex + i, e.g.
                            // data index 6 with three columns shows items 6, 7 and 8.
                            PodcastCellItem cellItem = (PodcastCellItem) playlist.getItem(line.getDataIndex() + i);
                            VerticalViewPlaylistCell cell = (VerticalViewPlaylistCell) layout.getChildAt(i);
                            // Name of the form playlist_<item type>_x<column>_y<data index>, so
                            // each cell position gets a distinct name for image loading.
                            String name = "playlist_" + BlockFactory.getItemTypeFromLocalId(line.getType()) +"_x" + i + "_y" + line.getDataIndex();

                            setupCell(name, cell,cellItem, playlist, blockViewSize.first, blockViewSize.second, line.getLineStyle(), line.getData().getPageItem(), BlockFactory.getItemTypeFromLocalId(line.getType()));
                        }
                    }
                } else if(lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {

                    PageMasterItem pageItem = line.getData().getPageItem();
                    VerticalViewMoreCell moreCell = (VerticalViewMoreCell) blockView;
                    // The more cell opens the page's more URL, using the next screen title as both
                    // its screen title and its visible line.
                    moreCell.setUrl(pageItem.getLayoutMoreUrl());
                    moreCell.setDestType(pageItem.getLayoutMoreDest());
                    moreCell.setNextScreenTitle(pageItem.getLayoutNxtScrnTitle());
                    moreCell.setLine1(pageItem.getLayoutNxtScrnTitle());
                    // Passes the cell to UiCalculations.setup again now that its text is set.
                    getFactory().getUiCalculations().setup(R.id.block_id_more_cell, moreCell);

                } else if(lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                    setupTitle(blockView, line);

                }
            }
        }
    }
    /**
     * Fills one playlist cell from an episode item, with cell fields overriding episode fields,
     * and attaches intent extras for playback and pre-roll ads.
     */
    protected void setupCell(String name, VerticalViewPlaylistCell cell, PodcastCellItem cellItem, PodcastCellMaster playlist, int viewWidth, int viewHeight, int lineStyle, PageMasterItem pageItem, int blockType) {
        String text1 = "",  buttonUrl = "", destType = "", nextScreenTitle = "";
        String imgUrl = "", imgMd5 = "";

        // Cell text wins; an empty or null value falls back to the episode title.
        if(TextUtils.isEmpty(cellItem.getCellText())) {
            text1 = cellItem.getEpisodeTitle();
        } else {
            text1 = cellItem.getCellText();
        }
        if(TextUtils.isEmpty(cellItem.getCellAtnUrl())) {
            buttonUrl = cellItem.getEpisodeNextScreemUrl();
        } else {
            buttonUrl = cellItem.getCellAtnUrl();
        }
        // The destination type has no fallback and is taken from the cell item as is.
        destType = cellItem.getCellAtnDest();

        // A page-level next screen title applies to every cell; without one each cell uses its own
        // episode title.
        if(TextUtils.isEmpty(pageItem.getLayoutNxtScrnTitle())) {
            nextScreenTitle = cellItem.getEpisodeTitle();
        } else {
            nextScreenTitle = pageItem.getLayoutNxtScrnTitle();
        }

        // URL and MD5 are switched together, so the hash always belongs to the image actually
        // loaded.
        if(TextUtils.isEmpty(cellItem.getCellImg())) {
            imgUrl = cellItem.getEpisodeImageUrl();
            imgMd5 = cellItem.getEpisodeImageMd5();
        } else {
            imgUrl = cellItem.getCellImg();
            imgMd5 = cellItem.getCellImgMd5();
        }

        // Display text 0 hides the text; createBlockData only adds text height to rows when
        // display text is 1.
        if(pageItem.getLayoutDisplayText() == 0) {
            cell.hideText();
        }

        cell.setTitleText(text1);
        cell.setSubtitleText("");
        cell.showSubtitle();
        cell.setUrl(buttonUrl);
        cell.setDestType(destType);
        cell.setNextScreenTitle(nextScreenTitle);
        cell.setContentType(blockType);
        cell.setImgUrl(imgUrl);
        cell.setImgMd5(imgMd5);

        // Extras the cell passes on when it opens the next screen, keyed by the strings the
        // receiving screen reads.
        Bundle bundle = new Bundle();
        bundle.putString("item_id", cellItem.getEpisodeId());
        bundle.putString("podcast_id", cellItem.getEpisodePodcastId());
        bundle.putString("LINE_ADDITONAL_NAME", cellItem.getEpisodeSubtitle());

        if(playlist != null) {
            // Pre-roll video data, when the playlist has it, is serialized to JSON with the
            // registered parser because the Bundle only carries strings here.
            AdInterstitialData preroleVideoData = playlist.extractPreRollVideoData();

            if(preroleVideoData != null) {

                AdInterstitialDataParser adInterstitialDataParser = (AdInterstitialDataParser) getFactory().getParserFacory().getParser(AdInterstitialData.class);
                String json = adInterstitialDataParser.serialize(preroleVideoData,null).toString();

                bundle.putString("EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS", json);
            }

            // The audio URL, state and restart interval are added whenever a playlist is present,
            // even without video data.
            bundle.putString("EXTRA_PODCAST_PRE_ROLL_AUDIO_URL", playlist.getAdPreRollAudioUrl());
            bundle.putInt("EXTRA_PODCAST_PRE_ROLL_STATE", playlist.getPreRollAudioVideo());
            bundle.putInt("EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL", playlist.getPreRollAudioVideoRestartTimeout());

        }

        cell.setAdditionalIntentParameters(bundle);

        // Loads the image into the cell's image view using the atlas for this line style and the
        // row size stored on the row view.
        getFactory().verticalUi().checkAndLoadImage(name, imgUrl, imgMd5, cell.getImageView(), getFactory().verticalUi().getAtlasForViewStyle(lineStyle),viewWidth,viewHeight,  true);
        cell.setPadding(getFactory().getUiCalculations().getVerticalUiViewPaddingWidth(),
                getFactory().getUiCalculations().getVerticalUiViewPaddingHeight(), 0, 0);
    }

    /**
     * Every content line of this block is a playlist row, whatever the page item.
     */
    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_PLAYLIST_CELL;
    }
}
