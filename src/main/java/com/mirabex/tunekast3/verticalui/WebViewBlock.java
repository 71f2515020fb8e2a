/*
 * Builds and refreshes a vertical list block whose rows show web-view cells loaded from a polled
 * URL, with an optional share or title row above them. createBlockPositions lays out the rows,
 * createView inflates a view for a row, and setupLoadingView and setupCompleteView fill or clear
 * it. Polling starts in updateContent: the polling controller calls getPollingUrl, getPollingTime
 * and load, compares results with isUpdated, and calls updateUI or loadAdditionalContent, which
 * set isComplete. onResume and onPause restart and stop polling only after updateContent has run,
 * and clear stops it and drops the rows.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.AbsListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.WebViewCellItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Acts as the block item, the polling controller's UI adapter and model adapter, and an activity
 * listener, so one object both draws the rows and supplies the polling settings.
 */
public class WebViewBlock extends BlockItem implements
              UIAdapter<WebViewCellMaster>,
              MetadataDrivenModelAdapter<WebViewCellMaster>,
              VerticalUiController.ActivityListener {

       @Inject
       private VerticalUiController controller;
       @Inject
       private MirabexHttpUtils mirabexHttpUtils;
       @Inject
       private MetaDataDrivenPollingController<WebViewCellMaster> pollingController;

       /**
        * Set by updateUI and loadAdditionalContent once data arrives, and reset by clear.
        */
       private boolean isComplete = false;
       /**
        * Metadata string kept for the polling controller through setMetadata and getMetadata; it
        * starts empty.
        */
       private String metadata = "";
       private boolean hasMetadata = false;
       /**
        * Becomes true in updateContent; onResume, onPause and clear check it so polling is never
        * restarted or stopped before it first started.
        */
       private boolean initialized = false;

       /**
        * Holds the rows built by createBlockPositions; clear empties this same list.
        */
       private ArrayList<BlockLine> blockPostions;

       /**
        * Reports completion only after data has loaded and while the block has not been cleared
        * into state 15.
        */
       @Override
       public boolean isComplete() {
              return isComplete && state != 15;
       }
       
       /**
        * Registers for activity resume and pause so polling can follow the activity's lifecycle;
        * clear unregisters it.
        */
       @Override
       public void initialize(Context context) {
              super.initialize(context);
              controller.registerActivityListener(this);
       }
       
       /**
        * Returns null for any row content type that none of the branches handles.
        */
       @Override
       public VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition) {
              VerticalItemView result = null;
              if ( blockPosition.getViewContentType() == -1 ) {
                     VerticalItemView lineRootView = new VerticalItemView(context);
                     // initialize background color
                     lineRootView.setBackgroundColor(Color.WHITE);
                     // setup padding
                     lineRootView.setPadding(0, 0, controller.getCalculations().getVerticalUiViewPaddingWidth(), 0);
                     // initialize listview layout params
                     AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                                   AbsListView.LayoutParams.MATCH_PARENT,
                                   0);
                     // The row starts at zero height, so it stays collapsed until
                     // setupCompleteView sets a height derived from the cell image.
                     lineRootView.setLayoutParams(params);
                     lineRootView.initialize();
                     // The inflated cell is wrapped in lineRootView; setupLoadingView and
                     // setupCompleteView reach it again as child 0 of that wrapper.
                     VerticalItemView view = (VerticalItemView)  factory.getInflater().inflate(R.layout.vertical_view_webview_cell, null);
                     lineRootView.addView(view);
                     view.initialize();
                     result = lineRootView;
              }else if ( blockPosition.getViewContentType() == -1 ) {
                     VerticalViewTitleCell view = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
                     view.initialize();
                     // initialize listview layout params
                     AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                                   AbsListView.LayoutParams.MATCH_PARENT,
                                   AbsListView.LayoutParams.WRAP_CONTENT);
                     view.setLayoutParams(params);
                     factory.getUiCalculations().setup(R.id.block_id_title_cell, view);
                     result = view;
              } else if (blockPosition.getViewContentType() == -1 || blockPosition.getViewContentType() == -1) {
                     VerticalViewShareCell view = null;
                     if ( blockPosition.getViewContentType() == -1 ) {
                            view  = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
                     } else if ( blockPosition.getViewContentType() == -1 ) {
                            view = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
                     }
                     // Guards against a share row type that matched neither inflation branch,
                     // which leaves view null and makes the method return null.
                     if ( view != null ) {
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
       
       @Override
       protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
              if ( blockPosition != null ) {
                     if ( blockPosition.getViewContentType() == -1 ) {
                            if ( view != null ) {
                                   // The web-view cell is the wrapper's first child, as added in
                                   // createView, so its data is cleared rather than the wrapper's.
                                   VerticalViewWebViewCell cellView = (VerticalViewWebViewCell) view.getChildAt(0);
                                   cellView.clearBlockData();
                            }
                     } else if( blockPosition.getViewContentType() == -1 ) {
                            view.clearBlockData();
                     }
              }
       }
       @Override
       protected void setupCompleteView(BlockLine blockLine, VerticalItemView view) {
              if ( blockLine.getViewContentType() == -1 ) {
                     // Needs both a model index for the row and a loaded model; otherwise the row
                     // keeps whatever it showed before.
                     if ( blockLine.getDataModelIndex().length > 0 && pollingController.getModel() != null ) {
                            int[] dataModelIndexes = blockLine.getDataModelIndex();
                            WebViewCellItem webviewCell = pollingController.getModel().getItem(dataModelIndexes[0]);
                            // Scales the item's image to the screen width; the result's second
                            // value drives the row height below.
                            Pair<Integer, Integer> imgSize = calcBlockSizeByImageSize(webviewCell.getCellImageWidth(), webviewCell.getCellImageHeight());
                            // Row height is the image height plus vertical padding, raised to the
                            // minimum height. For example, an image height of 450 with padding 10
                            // gives 460, and a minimum of 500 raises it to 500.
                            int layoutHeight = imgSize.second + controller.getCalculations().getVerticalUiViewPaddingHeight();
                            if (layoutHeight < controller.getCalculations().getMinimalHeightForLargeImagesFromAtlas()) { layoutHeight = controller.getCalculations().getMinimalHeightForLargeImagesFromAtlas(); }
                            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                                          AbsListView.LayoutParams.MATCH_PARENT,
                                          layoutHeight);
                            view.setLayoutParams(params);
                            VerticalViewWebViewCell cellView = (VerticalViewWebViewCell) view.getChildAt(0);
                            int cellStyle = blockLine.getElementsInView();
                            // Gives each image a key built from the page's layout content and the
                            // row index, for example "web_view_" + layoutContent + "_x0_y3" for
                            // row 3; the x part is always 0.
                            String logicalName = new StringBuilder()
                                   .append("web_view")
                                   .append("_")
                                   .append(page.getLayoutContent())
                                   .append("_x")
                                   .append(0)
                                   .append("_y")
                                   .append(blockLine.getIndex())
                                   .toString();
                            // With 0 passed here, setupCell takes its last branch and uses the
                            // item's destination as given.
                            int contentType = 0;
                            setupCell(logicalName, cellView, webviewCell, imgSize.first, imgSize.second, cellStyle, contentType);
                            int lineHeight = imgSize.second + controller.getCalculations().getVerticalUiViewPaddingHeight();
                            if (lineHeight < controller.getCalculations().getMinimalHeightForLargeImagesFromAtlas()) { lineHeight = controller.getCalculations().getMinimalHeightForLargeImagesFromAtlas(); }
                            // Stores the same clamped height on the row so the list's layout
                            // matches the height set on the view.
                            blockLine.setLineHeight(lineHeight);
                     }
              } else if( blockLine.getViewContentType() == -1 ) {
                     setupTitle(view, controller, blockLine);
              }
       }
       
       /**
        * Parses the image width and height strings, falling back to the screen width for each one
        * that fails to parse, and scales down only images wider than the screen. For example, on a
        * 720-wide screen "1440" by "900" gives ratio 1.6, so the result is 720 by 450. A "300" by
        * "200" image is returned unchanged, and unparseable strings give a square of screen width.
        */
       private Pair<Integer, Integer> calcBlockSizeByImageSize(String imgWidth, String imgHeight) {
              int scrWidth = controller.getCalculations().getScreenWidth();

              int width = scrWidth;
              try{
                     width = Integer.valueOf(imgWidth);
              }catch(Exception ex){}
              int height = scrWidth;
              try{
                     height = Integer.valueOf(imgHeight);
              }catch(Exception ex){}

              int corScrWidth = scrWidth;

              // Images no wider than the screen keep their parsed size, so they are never scaled
              // up.
              if(width > corScrWidth){
                     float aspectRatio = (float) width / height;
                     width = corScrWidth;
                     height = (int) (width / aspectRatio);
              }
              
              return new Pair<Integer, Integer>(width, height);
       }
       private void setupCell(String logicalName, VerticalViewWebViewCell cellView, WebViewCellItem item, int width, int height,
                     int viewStyle, int contentType) {
              cellView.setTitleText(item.getCellText());
              cellView.setImageSize(width, height);
              cellView.setUrl(item.getCellAtnUrl());
              
              // For content types 15 and 16, an item with no destination falls back to the page's
              // layout content as its destination type.
              if (15 == contentType){
            	  if (TextUtils.isEmpty(item.getCellAtnDest())){
                      cellView.setDestType(page.getLayoutContent());
                  } else{
                      cellView.setDestType(item.getCellAtnDest());
                  }
              } else if(16 == contentType){
            	  
            	  if (TextUtils.isEmpty(item.getCellAtnDest())){
                      cellView.setDestType(page.getLayoutContent());
                  } else{
                      cellView.setDestType(item.getCellAtnDest());
                  }
            	  
              } else {
            	  cellView.setDestType(item.getCellAtnDest());
              }
              cellView.setLine1(item.getCellText());
              
              cellView.setImgWidth(item.getCellImageWidth());
              cellView.setImgHeight(item.getCellImageHeight());
              cellView.setImgUrl(item.getCellImg());
              cellView.setImgMd5(item.getCellImgMd5());
              cellView.setNextScreenTitle(page.getLayoutNxtScrnTitle());
              cellView.setPauseAudio(page.isLayoutPauseRadio());
              // A page display-text value of 0 hides the cell's text, although it was already set
              // above.
              if(page.getLayoutDisplayText() == 0){
                     cellView.hideText();
              }
              // The image background is refreshed even when the item has no image URL, so the cell
              // does not keep the last image's background.
              controller.refreshImageBackground(cellView.getImageView());
              // An image loads only when the item has an image URL; the atlas cache is chosen from
              // the row's elements-in-view value, passed in as viewStyle.
              if(!TextUtils.isEmpty(item.getCellImg())){
                     AtlasCache atlasCache = controller.getAtlasForViewStyle(viewStyle);
                     controller.loadImage(logicalName, item.getCellImg(), item.getCellImgMd5(), cellView.getImageView(), atlasCache, width, height, false);
              }
          // setup padding
              cellView.setPadding(controller.getCalculations().getVerticalUiViewPaddingWidth(), controller.getCalculations().getVerticalUiViewPaddingHeight(), 0, 0);
       }
       
       
       @Override
       public void updateContent(HandlerWrapper handler) {
              // Starting polling here is what later drives load, updateUI and
              // loadAdditionalContent; the flag set next lets onResume and onPause manage polling
              // from now on.
              pollingController.start(this, this, true, controller.getMainActivity().getBroadcastGroupAdapter());
              initialized = true;
       }
       
       
       @Override
       public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
              // A new list replaces the old one on each call, so rows are rebuilt from the current
              // page settings each time.
              blockPostions = new ArrayList<BlockLine>();
              // create block lines based on layout content
              String title = page.getLayoutTitle();
              String titleImageUrl = page.getLayoutTitleImageUrl();
              boolean hasTitle = false;
              boolean hasShare = false;
              
              // A share row is added only for content types 10 and 20. It also counts as the
              // block's title, so no separate title row follows and it is marked as the block
              // start.
              if(page.isLayoutShare()){
                     int type = BlockFactory.LayoutContentTypes.fromString(page.getLayoutContentType());
                     switch(type){
                     case 10:
                     case 20:
                            BlockLine moreBlockPosition = new BlockLine();
                            hasTitle = true;
                            moreBlockPosition.setBlockStart(true);
                            moreBlockPosition.setBlock(this);
                            moreBlockPosition.setDataModelIndex(null);
                            moreBlockPosition.setElementsInView((short) 1);
                            moreBlockPosition.setTextVisibility((byte) 1);
                            moreBlockPosition.setViewContentType((short) (type == 10 ? -1 : -1));
                            // Share row height comes from the UI calculations for the share cell
                            // id, the same id createView uses to set up that cell.
                            moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_share_cell, CalculationTypes.Height));
                            blockPostions.add(moreBlockPosition);
                            hasShare = true;
                     }
              }

              // A title row needs a title text or title image, and is skipped whenever a share row
              // was added.
              if (!hasShare && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleImageUrl))) {
                     BlockLine titleBlockPosition = new BlockLine();
                     hasTitle = true;
                     titleBlockPosition.setBlockStart(true);
                     titleBlockPosition.setBlock(this);
                     titleBlockPosition.setDataModelIndex(null);
                     titleBlockPosition.setElementsInView((short) 1);
                     titleBlockPosition.setTextVisibility(getTextVisibility());
                     titleBlockPosition.setViewContentType((short) -1);
                     titleBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_title_cell, CalculationTypes.Height));
                     blockPostions.add(titleBlockPosition);
              }

              // Data rows from the base class follow the share or title row. When neither exists,
              // the first data row becomes the block start so the block still has exactly one
              // starting row.
              ArrayList<BlockLine> defaultBlocks = super.createBlockPositions(uiCalculations);
              if (defaultBlocks.size() > 0) {
                     blockPostions.addAll(defaultBlocks);
                     if (!hasTitle) {
                            blockPostions.get(0).setBlockStart(true);
                     }
              }
              
              return blockPostions;
       }

       @Override
       public int getType() {
              return -1;
       }

       @Override
       public int getPollingTime(WebViewCellMaster data) {
              // The page's poll value is multiplied by 1000, so a value of 30 gives 30000.
              return page.getLayoutPoll() * 1000;
       }

       @Override
       public String getPollingUrl(WebViewCellMaster data) {
              return page.getLayoutPollUrl();
       }

       /**
        * The url and loading case come from the polling controller. The request runs through the
        * HTTP helper with the controller's handler, and each of the three outcomes is forwarded
        * unchanged to the polling callback.
        */
       @Override
       public void load(String url, int caseOfLoading, final DataCallback<WebViewCellMaster> callback) {
              mirabexHttpUtils.getWebViewCells(url, controller.getHandler(), 
                            new DataCallback<WebViewCellMaster>() {
                                   @Override
                                   public void onTimeout(SocketTimeoutException ex) {
                                          callback.onTimeout(ex);
                                   }
                                   @Override
                                   public void onReady(WebViewCellMaster data) {
                                          callback.onReady(data);
                                   }
                                   @Override
                                   public void onError(Exception ex) {
                                          callback.onError(ex);
                                   }
                            });
       }

       /**
        * Two nulls count as unchanged, an old null with new data counts as changed, and otherwise
        * equals decides, so non-null old data with a null new value counts as changed.
        */
       @Override
       public boolean isUpdated(WebViewCellMaster oldValue, WebViewCellMaster newValue) {
              boolean updated = true;
              if (oldValue == null) {
                     if (newValue == null) {
                            updated = false;
                     }
              } else if (oldValue.equals(newValue)) {
                     updated = false;
              }
              return updated;
       }

       @Override
       public void loadAdditionalContent(WebViewCellMaster data, int caseOfLoading, Runnable callback) {
              isComplete = true;
              callback.run();
       }

       @Override
       public void setMetadata(String metadata) {
              this.metadata = metadata;
       }

       @Override
       public boolean hasMetadata() {
              return hasMetadata;
       }

       @Override
       public void setHasMetadata(boolean hasMetadata) {
              this.hasMetadata = hasMetadata;
       }

       @Override
       public String getMetadata() {
              return metadata;
       }

       /**
        * Work is posted to the controller's handler, so the completion flag is set and the
        * callback runs on that handler's thread rather than the polling thread.
        */
       @Override
       public void updateUI(WebViewCellMaster data, Runnable callback) {
              controller.getHandler().post(new Runnable() {
                     @Override
                     public void run() {
                            LogFactory.get().e(WebViewBlock.class, "WebViewBlock: update ui: " + page.getLayoutTitle());
                            isComplete = true;
                            callback.run();
                     }
              });
       }

       /**
        * Set from outside, these flags record which audio was paused, so onResume can restart the
        * same stream.
        */
       private boolean radioWasPaused = false;
       private boolean episodeWasPaused = false;
       public void setEpisodeWasPaused(boolean episodeWasPaused){
              this.episodeWasPaused = episodeWasPaused;
       }
       public void setRadioWasPaused(boolean radioWasPaused){
              this.radioWasPaused = radioWasPaused;
       }

       /**
        * Radio takes precedence over an episode, and each flag is cleared when it is used so
        * playback restarts only once per pause. Polling restarts on each resume once updateContent
        * has run.
        */
       @Override
       public void onResume(Activity activity) {
              if(initialized){
                     if(radioWasPaused){
                            radioWasPaused = false;
                            controller.getMainActivity().getAudioServiceController().playRadio();
                     } else if(episodeWasPaused){
                            episodeWasPaused = false;
                            controller.getMainActivity().getAudioServiceController().playEpisode();
                     }
                     pollingController.start(this, this, true, controller.getMainActivity().getBroadcastGroupAdapter());
              }
       }

       /**
        * Polling stops while the activity is paused; onResume starts it again.
        */
       @Override
       public void onPause(Activity activity) {
              if(initialized){
                     pollingController.finish();
              }
       }
       
       @Override
       public void clear() {
              // This runs at most once, because the state 15 guard makes later calls do nothing. A
              // block whose updateContent never ran is not cleared and is only unregistered as an
              // activity listener.
              if (initialized && state != 15) {
                     this.state = 15;
                     isComplete = false;
                     // Polling stops before the rows are dropped, so no update arrives after the
                     // list has been emptied.
                     pollingController.finish();
                     controller.unregisterActivityListener(this);
                     blockPostions.clear();
              } else if (!initialized) {
                     controller.unregisterActivityListener(this);
              }
       }
}
