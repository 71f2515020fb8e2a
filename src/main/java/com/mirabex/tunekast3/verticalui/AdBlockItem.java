/*
 * Shows a block of ad cells in the vertical list: it builds the block's lines (an optional share
 * or title line, one row per style element, and an optional "more" line), polls a remote ad model
 * and fills each cell from it. Each ad row keeps an int array of per-cell load states in its line
 * data. setupView reads these states to decide whether to request, show or wait for an ad, and the
 * ad-loaded callback and the refresh step write them back. Polling starts in updateContent, which
 * also sets the initialized flag that onResume, onPause, resetAdPooling and clear depend on. Views
 * made by prepareView wait in the controller's temp layout until getView moves them into the list.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.AdLoggerHelper;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

public class AdBlockItem extends com.mirabex.tunekast3.verticalui.BlockItem implements UIAdapter<AdCellMaster>, MetadataDrivenModelAdapter<AdCellMaster>, VerticalUiController.ActivityListener {

    /**
     * Rebuilt by createBlockPositions and emptied by clear. The ad-loaded callback and updateUI
     * iterate it while holding the AdBlockItem lock, and clear empties it under the same lock.
     */
    private ArrayList<BlockLine> blockPostions;
    /**
     * Set true by loadAdditionalContent once a model has loaded, and false by clear. Until it is
     * true, setupView shows loading placeholders instead of reading the ad states.
     */
    private boolean isComplete = false;

    private AdLoggerHelper logger;

    @Inject
    private VerticalUiController controller;

    @Inject
    private PollingController<AdCellMaster> pollingController;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    private AdSyncController adSyncController;

    /**
     * Passed to every pollingController.start call in this class.
     */
    public final static int POOL_STEP = 300;

    private boolean noVisibleAdCells = false;

    private String metadata = "";
    private boolean hasMetadata = false;

    /**
     * Per-cell states kept in each ad row's int array. createBlockPositions starts every cell at
     * AD_NOT_REQUESTED. setupView moves AD_NOT_REQUESTED and AD_REFRESH to AD_LOADING after
     * requesting. The ad-loaded callback writes AD_LOAD_SUCCESS or AD_LOAD_FAIL, and
     * markAllAsNotLoaded resets every cell to AD_REFRESH after each successful poll.
     */
    private static final int AD_LOADING = 0;
    private static final int AD_LOAD_SUCCESS = 1;
    private static final int AD_LOAD_FAIL = 2;
    private static final int AD_NOT_REQUESTED = 3;
    private static final int AD_REFRESH = 4;

    /**
     * Set only by updateContent. onResume, onPause, resetAdPooling and clear do nothing until it
     * is true.
     */
    private boolean initialized = false;

    /**
     * Reset to false before each ad request and in each ad-loaded callback. setupView sets it true
     * when a measured row height comes out below the stored line height, and after that it applies
     * the measured height exactly.
     */
    private boolean heightFound = false;

    /**
     * Holds every ad cell created by createView. setupView reattaches their ad views from here,
     * and stopLoadData unregisters them as activity listeners.
     */
    private ArrayList<VerticalViewAdCell> allAdView = new ArrayList<VerticalViewAdCell>();

    /**
     * Views built ahead of time by prepareView, keyed by their block line, so getView can return
     * the prepared instance instead of inflating a new one.
     */
    private HashMap<BlockLine, PreparedViewHolder> preparedViewByLine = new HashMap<BlockLine, AdBlockItem.PreparedViewHolder>();

    /**
     * inTemp stays true while the view is still a child of the controller's temp holder layout;
     * getOrUpdateView clears it when it moves the view into the list.
     */
    private static class PreparedViewHolder{
        public VerticalItemView view;
        public boolean inTemp;
        public BlockLine line;

        public PreparedViewHolder( VerticalItemView view , BlockLine line) {
            super();
            this.view = view;
            this.inTemp = true;
            this.line = line;
        }
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        // The logger is created here, so initialize must run before createBlockPositions, which
        // can log a warning.
        logger = new AdLoggerHelper(AdBlockItem.class);
        // Registers the block for activity callbacks, which is how onResume and onPause reach it.
        controller.registerActivityListener(this);
    }

    @Override
    public int getType() {
        return -1;
    }

    @Override
    public boolean isComplete() {
        return isComplete;
    }

    @Override
    public Object getContent() {
        // Returns the latest polled model, which is null until the first load succeeds; setupView
        // checks for that.
        return pollingController.getModel();
    }

    @Override
    public VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition) {

        VerticalItemView result;
        // The branch is chosen by the line's view content type. This one inflates the "more" cell
        // with wrap-content height and has UiCalculations size it under block_id_more_cell.
        if (blockPosition.getViewContentType() == -1) {
            VerticalViewMoreCell view = (VerticalViewMoreCell) 
                    factory.getInflater().inflate(R.layout.vertical_view_more, null);
            view.initialize();
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);

            view.setLayoutParams(params);
            factory.getUiCalculations().setup( R.id.block_id_more_cell, view);

            result = view;

        } else if (blockPosition.getViewContentType() == -1) {
            // Builds a title cell the same way, sized under block_id_title_cell.
            VerticalViewTitleCell view = (VerticalViewTitleCell)
                    factory.getInflater().inflate(R.layout.vertical_view_title, null);
            view.initialize();
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);

            view.setLayoutParams(params);
            factory.getUiCalculations().setup( R.id.block_id_title_cell, view);

            result = view;

        } else if ( blockPosition.getViewContentType() != -1 &&
                    blockPosition.getViewContentType() != -1) {

            // Ad row with square cells: on a 1080 px screen with 3 elements, each cell is 360 x
            // 360 and the row height starts at 360.
            UiCalculations calculations = factory.getUiCalculations();
            final int elementsInCell = blockPosition.getElementsInView();
            final int itemWidth = calculations.getScreenWidth() / elementsInCell;
            final int itemHeight = itemWidth;

            Pair<Integer, Integer> sizePair = new Pair<>(itemWidth, itemHeight);
            VerticalItemView lineRootView = new VerticalItemView(context);
            // Stores the cell size as a tag on the row root, where other code can read it back.
            lineRootView.setTag(R.id.block_view_size_id_tag, sizePair);
            lineRootView.setBackgroundColor(Color.WHITE);
            AbsListView.LayoutParams params =
                    new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            itemHeight);
            lineRootView.setLayoutParams(params);
            lineRootView.initialize();

            // The horizontal layout must be child 0 of the row root, because setupView and
            // setupViewWhileLoading fetch it with getChildAt(0) and cast it.
            final LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            lineRootView.addView(linearLayout);

            for (int i = 0; i < elementsInCell; i++) {
                VerticalViewAdCell view = ( VerticalViewAdCell )
                        factory.getInflater().inflate( R.layout.vertical_view_ad_cell, null );

                // The cell's slot index; the ad-loaded callback reads it to choose which entry of
                // a row's state array to update.
                view.setTag(R.id.block_view_cell_position_id_tag, i);

                final LinearLayout.LayoutParams cellParams =
                        new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                // Weight 1 on every cell splits the row width equally among the cells.
                cellParams.weight = 1;
                view.setLayoutParams(cellParams);
                linearLayout.addView( view );

                view.initialize();
                allAdView.add(view);
                // Each cell gets activity callbacks of its own; stopLoadData undoes this through
                // allAdView.
                controller.registerActivityListener(view);
            }

            result = lineRootView;

        } else {
            // Share line: inflates the Twitter or Facebook share layout. If neither type matches,
            // the view stays null and null is returned.
            VerticalViewShareCell view = null;
            if (blockPosition.getViewContentType() == -1) {
                view = (VerticalViewShareWithTwitterCell)
                        factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
            } else if (blockPosition.getViewContentType() == -1) {
                view = (VerticalViewShareWithFacebookCell)
                        factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
            }

            if (view != null) {
                view.initialize();
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);

                view.setLayoutParams(params);
                factory.getUiCalculations().setup(R.id.block_id_share_cell, view);
            }

            result = view;
        }
        return result;
    }

    /**
     * Used before the block is complete or has a model. The ad view stays visible, and the
     * placeholder image is hidden only when the ad view is tagged as having an ad to show;
     * otherwise the placeholder is shown and its background refreshed.
     */
    private void setupViewWhileLoading(BlockLine blockPosition, VerticalItemView view) {
        LinearLayout linearLayout = (LinearLayout) view.getChildAt( 0 );

        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            VerticalViewAdCell cellView = (VerticalViewAdCell) linearLayout.getChildAt(i);
            cellView.getAdMarvelView().setVisibility(View.VISIBLE);

            // A missing tag reads as null and is treated the same as having no ad.
            Boolean hasAdToShow = (Boolean ) cellView.getAdMarvelView().getTag( R.id.ad_marvel_view_has_ad_to_show );
            if (hasAdToShow != null && hasAdToShow) {
                cellView.getAdLoadingImage().setVisibility(View.GONE);
            } else {
              cellView.getAdLoadingImage().setVisibility(View.VISIBLE);
              controller.refreshImageBackground(cellView.getAdLoadingImage());
            }
        }
    }


    @Override
    public void setupView(BlockLine blockLine, VerticalItemView view) {
        // Calls with a null line or view are ignored.
        if (blockLine != null && view != null) {

            if (blockLine.getViewContentType() == -1) {

                VerticalViewMoreCell moreView = (VerticalViewMoreCell) view;
                // Collapses the row to zero height rather than removing it, so line positions in
                // the list stay the same.
                if (noVisibleAdCells) {
                    moreView.getLayoutParams().height = 0;
                } else {
                    // The "more" cell takes its URL, destination type and caption from the page
                    // layout.
                    moreView.setUrl( page.getLayoutMoreUrl() );
                    moreView.setDestType( page.getLayoutMoreDest() );
                    moreView.setLine1( page.getLayoutNxtScrnTitle() );

                    controller.getViewFactory().getUiCalculations().setup( R.id.block_id_more_cell , moreView);
                }

            } else if (blockLine.getViewContentType() != -1 &&
                       blockLine.getViewContentType() != -1) {

                if (blockLine.getViewContentType() == -1) {
                    VerticalViewTitleCell titleView = (VerticalViewTitleCell ) view;

                    if (noVisibleAdCells) {
                        titleView.getTitleTextView().setText("hided ad block");
                        titleView.getLayoutParams().height = 0;
                    } else {
                        setupTitle(view, controller, blockLine);
                    }

                } else {

                    // Stays -1 unless at least one cell in this row is in AD_LOAD_SUCCESS, so the
                    // row height is only adjusted after an ad has actually loaded.
                    int maxCellHeight = -1;

                    if ( isComplete && pollingController.getModel() != null) {

                        // This is the same array object stored in the line, so state changes made
                        // below persist into later calls and are seen by the ad-loaded callback.
                        int[] adStates = (int[]) blockLine.getData();

                        LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);
                        int[] dataModelIndexes = blockLine.getDataModelIndex();

                        if ( adStates != null && adStates.length > 0 ) {

                            // An ad view parked in the controller's hidden layout is moved back
                            // into its own cell before the row is filled. A view can have only one
                            // parent, so it is removed first and then added.
                            for (VerticalViewAdCell adView : allAdView) {
                                if (adView.getAdMarvelView().getParent() == controller.getAdMarvelHidedLayout()) {
                                    controller.getAdMarvelHidedLayout().removeView(adView.getAdMarvelView());
                                    adView.addView(adView.getAdMarvelView());
                                }
                            }

                            // The element count equals the length of the state and index arrays
                            // made in createBlockPositions. dataModelIndexes[i] picks the model
                            // item for slot i.
                            for (int i = 0; i < blockLine.getElementsInView(); i++) {
                                VerticalViewAdCell cellView = (VerticalViewAdCell) linearLayout
                                        .getChildAt(i);
                                AdCellItem adItemCell = pollingController.getModel().getItem(
                                        dataModelIndexes[i]);

                                switch (adStates[i]) {

                                    case AD_LOAD_SUCCESS:
                                        displayAd( cellView );
                                        int cellHeight = cellView.getViewHeight();
                                        if (cellHeight > maxCellHeight) {
                                            maxCellHeight = cellHeight;
                                        }
                                        break;
                                    // Requests the ad, then marks the slot AD_LOADING so the next
                                    // setupView pass does not request it again; the placeholder
                                    // shows meanwhile.
                                    case AD_NOT_REQUESTED:
                                        setupAndRequestAd( cellView ,
                                                           adItemCell , "setup-view-state:not requested" );
                                        adStates[i] = AD_LOADING;
                                        displayLoadingRequestAd( cellView );
                                        break;
                                    // Re-requests into the existing cell without calling the
                                    // placeholder logic, so the cell's current visibility is kept
                                    // until the new result arrives.
                                    case AD_REFRESH:
                                        setupAndRequestAd( cellView ,
                                                            adItemCell , "setup-view-state:refrash" );
                                        adStates[i] = AD_LOADING;
                                        break;
                                    case AD_LOADING:
                                    case AD_LOAD_FAIL:
                                    default:
                                        displayLoadingRequestAd(cellView);
                                        break;
                                  }

                                // Runs for every slot after its state has been handled, whatever
                                // that state was.
                                cellView.setViewJsutCreated(false);
                            }
                        }
                    } else {
                        setupViewWhileLoading( blockLine , view );
                    }


                    // Example with padding 16: a 400 px tallest cell gives 416. If heightFound is
                    // set, the row becomes exactly 416. Otherwise, with a stored height of 360,
                    // 416 is not smaller, so 436 is stored. With a stored 500, heightFound becomes
                    // true and 500 is kept, and the next pass sets exactly 416.
                    if ( maxCellHeight > 0 ) {
                        int topMargin = controller.getCalculations().dimenInPixels( R.dimen.vertical_ui_cell_padding_width );
                        int resultHeigt = maxCellHeight + topMargin;

                        if (heightFound) {
                            view.getLayoutParams().height = resultHeigt;
                            blockLine.setLineHeight(resultHeigt);
                        } else {
                            int currentHeight = blockLine.getLineHeight();

                            if (resultHeigt < currentHeight) {
                                heightFound = true;
                                view.getLayoutParams().height = currentHeight;
                                blockLine.setLineHeight(currentHeight);
                            } else {
                                resultHeigt += 20;
                                view.getLayoutParams().height = resultHeigt;
                                blockLine.setLineHeight(resultHeigt);
                            }
                        }
                    }

                    if (noVisibleAdCells) {
                        noVisibleAdCells = false;
                    }
                }

            } else {

                   // Share lines need no work on update; the view is left as it was created.
                   VerticalViewShareCell cell = (VerticalViewShareCell ) view;

            }
        }
    }

    private void displayAd(VerticalViewAdCell cellView) {
        cellView.getAdMarvelView().setVisibility(View.VISIBLE);
        cellView.getAdLoadingImage().setVisibility(View.GONE);
    }

    private void hideAd(VerticalViewAdCell cellView) {
        cellView.getAdLoadingImage().setVisibility(View.GONE);
    }

    /**
     * Same decision as setupViewWhileLoading, except the placeholder image is set from the
     * controller's current master atlas cache instead of having its background refreshed.
     */
    private void displayLoadingRequestAd(VerticalViewAdCell cellView) {
        cellView.getAdMarvelView().setVisibility(View.VISIBLE);

        Boolean hasAdToShow = (Boolean ) cellView.getAdMarvelView().getTag( R.id.ad_marvel_view_has_ad_to_show );
        if (hasAdToShow != null && hasAdToShow) {
            cellView.getAdLoadingImage().setVisibility(View.GONE);
        } else {
            cellView.getAdLoadingImage().setVisibility(View.VISIBLE);
            controller.setImageNoCover(controller.getCurrentMasterAtlasCache(),
                                       cellView.getAdLoadingImage());
        }
    }

    /**
     * Binds the item, ad factory, sync controller and load callback to the cell before calling
     * requestAd, so a result can never arrive without a callback in place. The label string is
     * passed through to requestAd.
     */
    private void setupAndRequestAd(final VerticalViewAdCell cellView,
                                   final AdCellItem adItemCell , String tag) {

        cellView.setAdCellItem(adItemCell);
        cellView.getAdMarvelView().notifyAddedToListView();
        cellView.setAdMarvelFactory(controller.getMainActivity().getAdMarvelFactory());
        cellView.setAdSyncController(adSyncController);
        cellView.setOnAdLoaded(new RunnableWithParams<VerticalViewAdCell>() {

            @Override
            public void run() {
                // The callback does nothing once clear has set state to 15; clear has also emptied
                // the lines at that point.
                if ( state != 15) {
                    VerticalViewAdCell localView = getParam();

                    // The ad-sync tag is cleared once a load finishes.
                    Boolean isAdSync =
                            (Boolean) localView.getTag(R.id.block_view_cell_ad_sync_tag);
                    if (isAdSync != null) {
                        localView.setTag(R.id.block_view_cell_ad_sync_tag, null);
                    }

                    Integer tag = (Integer) localView
                            .getTag(R.id.block_view_cell_position_id_tag);

                    AdCellMaster model = pollingController.getModel();
                    if (tag != null && model != null) {
                        // Takes the same lock as clear and updateUI, so the line list cannot be
                        // cleared during this scan.
                        synchronized (AdBlockItem.this) {
                            for (BlockLine line : blockPostions) {
                                int[] adStates = (int[]) line.getData();
                                int[] indexes = line.getDataModelIndex();
                                // Example: slot 1 of a row with indexes [2, 3] refers to model
                                // item 3. The slot is updated only if that item is the same
                                // object, by reference, as the one the request was made for, so
                                // the scan updates only rows whose slot still holds the requested
                                // item.
                                if (adStates != null && indexes != null && tag < adStates.length
                                        && tag < indexes.length
                                        && model.getItem(indexes[tag]) == adItemCell) {
                                    adStates[tag] = localView.isAdLoaded() ? AD_LOAD_SUCCESS : AD_LOAD_FAIL;
                                }
                            }
                        }
                    }

                    // Lets the next setupView pass measure the row height again after this load.
                    heightFound = false;
                }
            }
        });

        // Cleared before requesting so the height is measured again once the new ad lands.
        heightFound = false;
        cellView.requestAd(
                controller.getMainActivity(), false, tag);
    }

    @Override
    public void updateContent(HandlerWrapper handler) {
        // Starts polling with this block acting as both adapters. Setting initialized afterwards
        // enables the lifecycle hooks.
        pollingController.start(this, this, true, POOL_STEP, controller.getMainActivity().getBroadcastGroupAdapter());
        initialized = true;
    }

    @Override
    public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
        // Lines are added in this order: a share line or a title line, one row per style element,
        // then an optional "more" line.
        blockPostions = new ArrayList<BlockLine>();
        BlockLine moreBlockPosition;

        String title = page.getLayoutTitle();
        String titleImageUrl = page.getLayoutTitleImageUrl();

        boolean hasTitle = false;
        boolean hasElements = false;
        boolean hasShare = false;

        int dataModelIndex = 0;

        // first we add line for share cell
        if (page.isLayoutShare()) {
            // A share line is added only when the page's content type maps to 10 or 20. It also
            // sets hasTitle, so no element row is marked as the block start.
            int type = BlockFactory.LayoutContentTypes.fromString(page.getLayoutContentType());
            if (type == 10 ||
                type == 20 ) {

                moreBlockPosition = new BlockLine();

                hasTitle = true;
                moreBlockPosition.setBlockStart(true);
                moreBlockPosition.setBlock(this);
                moreBlockPosition.setDataModelIndex(null);
                moreBlockPosition.setElementsInView((short)1);
                moreBlockPosition.setTextVisibility((byte) 1);
                moreBlockPosition.setViewContentType(
                        (short) (type == 10 ? -1 : -1) );
                moreBlockPosition.setLineHeight( uiCalculations.get(R.id.block_id_share_cell, CalculationTypes.Height) );

                blockPostions.add(moreBlockPosition);
                hasShare = true;
            }
        }


        // A title line is added only when there is no share line and the page has title text or a
        // title image URL.
        if (!hasShare && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleImageUrl))) {
            moreBlockPosition = new BlockLine();

            hasTitle = true;
            moreBlockPosition.setBlockStart(true);
            moreBlockPosition.setBlock(this);
            moreBlockPosition.setDataModelIndex(null);
            moreBlockPosition.setElementsInView((short)1);
            moreBlockPosition.setTextVisibility((byte) 1);
            moreBlockPosition.setViewContentType( (short) -1 );
            moreBlockPosition.setLineHeight( uiCalculations.get(R.id.block_id_title_cell, CalculationTypes.Height) );

            blockPostions.add(moreBlockPosition);
        }


        // Model indexes keep counting across rows: style counts 2 and 3 give rows with indexes [0,
        // 1] and [2, 3, 4].
        for (int i = 0; i < getStyleElementsCount(); i++) {
            BlockLine position = new BlockLine();

            hasElements = true;
            position.setBlock(this);
            position.setData(null);

            short elementsStyle = (short)getElementStyle(i);
            int[] dataModelIndexes = new int[elementsStyle];
            int[] adStates = new int[elementsStyle];

            for (int j = 0; j < elementsStyle; j++, dataModelIndex++) {
                dataModelIndexes[j] = dataModelIndex;
                adStates[j] = AD_NOT_REQUESTED;
            }

            position.setDataModelIndex(dataModelIndexes);
            position.setData(adStates);
            position.setElementsInView(elementsStyle);
            position.setTextVisibility((byte) 1);
            // The starting height is the screen width divided by the cell count, which matches the
            // square cells made by createView; setupView revises it once ads are measured.
            position.setLineHeight(uiCalculations.getScreenWidth() / elementsStyle);

            blockPostions.add(position);
        }

        // With no header line, the first line in the list is the first element row, and it is
        // marked as the block start.
        if (!hasTitle && hasElements) {
            BlockLine position = blockPostions.get(0);
            position.setBlockStart(true);
        }
        
        // The "more" line is added only when there are element rows and a non-empty more URL.
        if ( hasElements ) {
		    String moreUrl = page.getLayoutMoreUrl();
	        
	        if (!TextUtils.isEmpty(moreUrl)) {
	            moreBlockPosition = new BlockLine();
	
	            moreBlockPosition.setBlock(this);
	            moreBlockPosition.setDataModelIndex(null);
	            moreBlockPosition.setElementsInView((short) 1);
	            moreBlockPosition.setTextVisibility((byte) 1);
	            moreBlockPosition.setViewContentType((short) -1);
                moreBlockPosition.setLineHeight( uiCalculations.get(R.id.block_id_more_cell, CalculationTypes.Height) );
	
	            blockPostions.add(moreBlockPosition);
	        }
	    } else {
		    // there is nothing to show             
            logger.w("There is not elements in block");
	    }

        return blockPostions;
    }

    @Override
    public int getPollingTime(AdCellMaster data) {
        // The page value is multiplied by 1000: a value of 30 gives 30000.
        int time = page.getLayoutPoll() * 1000;
        
        return time;
    }

    @Override
    public String getPollingUrl(AdCellMaster data) {
        String url = page.getLayoutPollUrl();
        return url;
    }

    /**
     * Posted to the controller's handler. If the block is complete and has a model, every cell is
     * set to AD_REFRESH, so the next setupView pass requests every ad again.
     */
    private void markAllAsNotLoaded() {
        controller.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
			    logger.i( "Refresh ad cells" );
			    if (isComplete && pollingController.getModel() != null) {
                    synchronized (this) {
                        for (BlockLine blockLine : blockPostions) {
                            int[] adStates = (int[]) blockLine.getData();

                            if (adStates != null) {
                                for (int i = 0; i < adStates.length; i++) {
                                    adStates[i] = AD_REFRESH;
                                }
                            }
                        }
                    }
                }
			}
		});
    }
    
    @Override
    public void load(String url, final int caseOfLoading, final DataCallback<AdCellMaster> callback) {
        // Delegates the fetch to mirabexHttpUtils and forwards timeouts and errors unchanged. On
        // success, the states are marked for refresh before the data is passed on.
        mirabexHttpUtils.getAdItemsCells(url, controller.getHandler(), new DataCallback<AdCellMaster>() {

            @Override
            public void onTimeout(SocketTimeoutException e) {
                callback.onTimeout(e);
            }

            @Override
            public void onReady(AdCellMaster data) {
                markAllAsNotLoaded();
                callback.onReady(data);                
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    @Override
    public boolean isUpdated(AdCellMaster oldValue, AdCellMaster newValue) {
        // every loaded model counts as updated
        return true;
    }

    @Override
    public void loadAdditionalContent(AdCellMaster data, int caseOfLoading, final Runnable callback) {
        logger.i( "Load additionl content" );
        // Loads nothing extra: it marks the block complete and runs the callback at once, on the
        // calling thread.
        isComplete = true;
        callback.run();
    }

    @Override
    public void onResume(Activity a) {

        // Polling restarts on resume only if updateContent has already started it once.
        if (initialized) {

            pollingController.start(this, this, true, POOL_STEP, controller.getMainActivity().getBroadcastGroupAdapter());
        }
    }


    @Override
    public void onPause(Activity a) {

        // Polling stops on pause only after it has been started.
        if (initialized) {

            pollingController.finish();
        }
    }

    @Override
    public void updateUI(AdCellMaster data, final Runnable callback) {
        // Posted to the handler. For each line it takes the prepared view without moving it out of
        // the temp layout (removeView false) and reruns setupView. The callback runs after all
        // lines are done.
        controller.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				synchronized (AdBlockItem.this) {
                    for (BlockLine line : blockPostions) {

                        VerticalItemView view = getOrUpdateView(controller.getViewFactory(), line, false);
                        setupView(line, view);
                    }
				}
				
				callback.run();
			}
		});
    }

    @Override
    public boolean hasMetadata() {
        return hasMetadata;
    }

    @Override
    public void setHasMetadata(boolean p) {
        hasMetadata = p;
    }

    @Override
    public String getMetadata() {
        return metadata;
    }
    
    @Override
    public void setMetadata(String m) {
        metadata = m;
    }

    public void resetAdPooling() {
    	// Stops polling and starts it again with false as the third argument, unlike the start in
    	// updateContent and onResume; this happens only after the first start.
    	if ( initialized) {
    		logger.i( "Reset pooling");
			pollingController.finish();
			pollingController.start(this, this, false, POOL_STEP, controller.getMainActivity().getBroadcastGroupAdapter());
    	}
    }

    /**
     * Returns the prepared view for the line if there is one. When removeView is true and the view
     * is still in the temp layout, it is detached from there and given list layout parameters
     * first. Lines without a prepared view fall back to the superclass getView.
     */
    public VerticalItemView getOrUpdateView(VerticalViewFactory factory, BlockLine blockPosition, boolean removeView ) {
        PreparedViewHolder holder = preparedViewByLine.get( blockPosition );

        VerticalItemView result;

        if ( holder != null ) {
            if ( holder.inTemp && removeView ) {
                logger.i( "Move Ad View from temp layout to main for block :" + blockPosition );
                controller.getTempHolderLayout().removeView( holder.view );
                holder.view.setLayoutParams( new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                holder.inTemp = false;
            }
            result = holder.view;
        } else {
            result = super.getView( factory , blockPosition );
        }
        return result;
    }

    @Override
    public VerticalItemView getView(VerticalViewFactory factory, BlockLine blockPosition) {
        return getOrUpdateView( factory , blockPosition , true );
    }

    @Override
    public void prepareView(VerticalViewFactory factory, BlockLine blockPosition) {
        // The new view is attached to the temp holder layout before it is set up, and is recorded
        // in the map only after setupView returns.
        final VerticalItemView preparedView = createView( factory , blockPosition );
        controller.getTempHolderLayout().addView( preparedView );
        setupView( blockPosition, preparedView );
        preparedViewByLine.put( blockPosition, new PreparedViewHolder(preparedView, blockPosition));
    }


    @Override
    public void clear() {
        // Runs at most once, because it sets state to 15 and returns early after that, and only
        // after polling was initialized. The line list is cleared under the same lock the
        // ad-loaded callback uses.
        if (state != 15) {
            if (initialized) {
                state = 15;
                allAdView.clear();
                synchronized (AdBlockItem.this) {
                    blockPostions.clear();
                }

                preparedViewByLine.clear();
                isComplete = false;
            }
        }
    }

    @Override
    public void stopLoadData() {

        // Stops polling and unregisters each ad cell as an activity listener; the block's own
        // listener registration from initialize is left in place.
        this.pollingController.finish();
        for (VerticalViewAdCell adView : allAdView) {
            controller.unregisterActivityListener( adView );
        }
    }
}
