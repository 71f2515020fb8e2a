/*
 * Shows one banner ad inside the vertical list and reloads it on demand. initialize finds the ad
 * view and loading image and registers the cell for ad metadata. requestAd builds a banner request
 * from the cell's AdCellItem and hands it to the controller's request controller. It reuses one
 * listener whose success and failure callbacks set adLoaded and post onAdLoaded on the
 * controller's handler. onAdMetadata requests again only once an ad has loaded, and getViewHeight
 * switches from the base height to the measured ad height after a load. setAdMarvelFactory must be
 * called before the first requestAd, and setAdSyncController before onAdMetadata reaches a loaded
 * cell.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.AdLoggerHelper;
import com.mirabex.tunekast3.utils.ads.AdMarvelBannerRequest;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;

import java.util.Map;

public class VerticalViewAdCell extends VerticalItemView implements VerticalUiController.ActivityListener, AdMetadataReceiver {

    /**
     * Shared by all instances; nextId increments it before returning, so the first cell created
     * gets 1, the second 2, and so on.
     */
    private static int internalIdCounter = 0;
    /**
     * Callback contract that receives the ad cell it concerns.
     */
    public interface OnAdLoaded{
        void run(VerticalViewAdCell adCell);
    }

    private AdCellItem adCellItem;
    private AdMarvelView adView; //ad cell
    private RelativeLayout adParentView;
    private ImageView adLoadingImage;
    /**
     * Set true by the listener's success callback and false by its failure callback; it gates the
     * reload in onAdMetadata and the measured height in getViewHeight.
     */
    private boolean adLoaded = false;
    /**
     * Posted on the controller handler after every load result, success or failure, with its
     * parameter set to this cell.
     */
    private RunnableWithParams<VerticalViewAdCell> onAdLoaded;
    private AdMarvelFactory adMarvelFactory;
    private AdSyncController adSyncController;
    /**
     * Created on the first requestAd and reused for every later request from this cell.
     */
    private AdMarvelView.AdMarvelViewListener adListener;
    /**
     * True from initialize until a caller clears it with setViewJsutCreated; while it is true,
     * requestAd never moves the ad view.
     */
    private boolean viewJsutCreated = true;
    private AdLoggerHelper logger = new AdLoggerHelper(VerticalViewAdCell.class);
    /**
     * Assigned once per cell at construction; it appears in request messages as CellAd-<id>.
     */
    private int internalId = nextId();

    public VerticalViewAdCell(Context context) {
        super(context);
    }

    public VerticalViewAdCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewAdCell(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdMarvelFactory(AdMarvelFactory adMarvelFactory) {
        this.adMarvelFactory = adMarvelFactory;
    }

    public void setAdSyncController(AdSyncController adSyncController) {
        this.adSyncController = adSyncController;
    }

    public int getInternalId() {
        return internalId;
    }

    public AdMarvelView getAdMarvelView(){
        return adView;
    }

    public void setAdCellItem(AdCellItem adCellItem) {
        this.adCellItem = adCellItem;
    }

    public AdCellItem getAdCellItem() {
        return adCellItem;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The layout must contain admarvel_view, since the next line dereferences the view it
        // finds.
        viewJsutCreated = true;
        adView = (AdMarvelView)findViewById(R.id.admarvel_view);
        adView.setDisableAnimation(true);
        adLoadingImage = (ImageView) findViewById(R.id.ad_loading_image);


        // Registers this cell so the sync controller can call onAdMetadata on it later.
        controller.getAdSyncController().registerAdMetadataReceiver(this, "Ad Cell, initialize");

    }

    public ImageView getAdLoadingImage() {
        return adLoadingImage;
    }

    public void setOnAdLoaded(RunnableWithParams<VerticalViewAdCell> onAdLoaded){
        this.onAdLoaded = onAdLoaded;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    @Override
    public void onAdMetadata() {
        logger.i("onAdMetadata");
        // Only a cell that already shows an ad reloads; a cell still waiting for its first ad is
        // left to its pending request.
        if(isAdLoaded()) {
            logger.i("isAdLoaded, adSync = " + adSyncController.getAdSync());
            // A non-empty ad sync value scrolls the list to this cell's data before the new
            // request is queued.
            if(!StringUtils.isEmpty(adSyncController.getAdSync())) {
                controller.scrollTo(data);
            }
            // Passes true as isAdSync, which requestAd stores on the view tag.
            requestAd(controller.getMainActivity(), true, "adSync received");
            ((AdBlockData) data.getData()).resetAdPooling();
        }
    }

    public void requestAd(WithInterstitialRequest activity, boolean isAdSync, String tag) {
        if(adListener == null) {
            adListener = adMarvelFactory.createAdViewListener(new Runnable() {
                @Override public void run() {
                    adLoaded = true;
                    logger.i("AdCell: ad was recevied");

                    // Both outcomes post the same callback, so onAdLoaded must call isAdLoaded to
                    // tell success from failure.
                    if(onAdLoaded != null) {
                        onAdLoaded.setParam(VerticalViewAdCell.this);
                        controller.getHandler().post(onAdLoaded);
                    }
                }
            }, new Runnable() {
                @Override public void run() {
                    adLoaded = false;
                    logger.e("AdCell: fail to recevied ad");
                    if(onAdLoaded != null) {
                        onAdLoaded.setParam(VerticalViewAdCell.this);
                        controller.getHandler().post(onAdLoaded);
                    }
                }
            }, "AdCell");
        }

        // Stored under block_view_cell_ad_sync_tag so other code can read whether this request
        // came from ad sync.
        setTag(R.id.block_view_cell_ad_sync_tag, isAdSync); // set adsync tag

        // Looks three levels up from the ad view: if that chain ends with no parent, the ad view
        // is moved into the controller's hidden layout; a fresh view, or one already in that
        // layout, is left where it is.
        if (!viewJsutCreated && adView.getParent() != controller.getAdMarvelHidedLayout()) {
            // Move a detached ad view into the hidden layout
            if (adView.getParent().getParent().getParent() == null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
                controller.getAdMarvelHidedLayout().addView(adView);
            }
        }

        // The ad view sizes itself to its content, which getViewHeight later measures.
        ViewGroup.LayoutParams params = adView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        adView.setLayoutParams(params);

        // The same map is built from the item's display parameters, updated with the sync
        // controller's targeting, and then given to both the factory and the request.
        Map<String, Object> adParameters =  MirabexAppUtils.createMapFromAdParameters(adCellItem.getAdDisplayParameters());
        String message = "CellAd-" +getInternalId()+ ", from:"+tag;
        controller.getAdSyncController().updateTargetParameters(adParameters, message);
        adMarvelFactory.setAdditionalParams(adParameters);
        AdMarvelBannerRequest request = new AdMarvelBannerRequest(message,
                adParameters,
                adCellItem.getAdDisplayPartnerId(),
                adCellItem.getAdDisplaySiteId(),
                activity, adListener, adView, controller.getHandler());
        // Results of this request come back through adListener.
        controller.getAdMarvelRequestController().addRequest(request);
    }

    @Override
    public int getViewHeight() {
        // measure(0, 0) passes UNSPECIFIED for both axes, so the height is the ad's natural
        // height; if no ad has loaded or the view is missing, the base item height is used.
        if(adView != null && isAdLoaded()){
            adView.measure(0, 0);
            return adView.getMeasuredHeight();
        }else{
            return super.getViewHeight();
        }
    }

    /**
     * Forwards the activity lifecycle to the ad view; initialize must have run first, since adView
     * is dereferenced.
     */
    @Override public void onPause(Activity activity) {
        adView.pause(activity);
    }

    @Override public void onResume(Activity activity) {
        adView.resume(activity);
    }

    public boolean isViewJsutCreated() {
        return viewJsutCreated;
    }

    public void setViewJsutCreated(boolean viewJsutCreated) {
        this.viewJsutCreated = viewJsutCreated;
    }

    /**
     * Counter 0 returns 1, then 2, and so on; the value is never reset.
     */
    public static int nextId(){
        internalIdCounter++;
        return internalIdCounter;
    }
}
