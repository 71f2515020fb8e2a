/*
 * Drives one ad block's content through a PollingController, which is given a model adapter that
 * fetches AdCellMaster data from the page item's poll URL and a UI adapter that refreshes the
 * list. The int state follows a one-way path: it starts at AD_LOADING, and startPolling moves it
 * to AD_LOAD_SUCCESS or later callbacks move it to AD_LOAD_FAIL. Each fetched result posts a pass
 * on the controller's handler that sets every line's per-cell int[] tag to AD_REFRESH and then
 * notifies the adapter. pause, resume and resetAdPooling act only while the state is AD_LOAD_FAIL.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

public class AdBlockData extends VereticalUiBlockData {
    public static final int AD_LOADING = 0;
    public static final int AD_LOAD_SUCCESS = 1;
    public static final int AD_LOAD_FAIL = 2;
    public static final int AD_NOT_REQUESTED = 3;
    public static final int AD_REFRESH = 4;
    /**
     * Passed as the extra argument to the start overload used by resetAdPooling and resume;
     * startPolling uses the overload without it.
     */
    public static final int POOL_STEP = 500;
    /**
     * Backing store for the model adapter's metadata accessors, so the value lives on this block
     * rather than on the anonymous adapter.
     */
    protected String metadata = "";
    protected boolean hasMetadata = false;

    public AdBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        // The controller must exist and receive injection before the adapters are built, because
        // startPolling hands both adapters to it.
        this.pollingController = new PollingController<>();
        RoboGuice.injectMembers(controller.getFactory().getContext(), this.pollingController);
        this.uiAdapter = createUiAdapter();
        this.modelAdapter = createModelAdapter();
        this.state = AD_LOADING;
    }

    /**
     * Marks every ad cell of every line for refresh and notifies the adapter.
     */
    private void markAllAsNotLoaded() {
        controller.getFactory().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (controller == null) return;
                ((AdBlockController) controller).getLogger().i("Refresh ad cells");
                // The tags are reset only when a model has already been polled and the state reads
                // AD_LOAD_FAIL when this runs; the adapter is notified in every case.
                if(state == AD_LOAD_FAIL && pollingController.getModel() != null){

                    synchronized (this) {
                        for (VerticalUiLine line : lines) {
                            // Each line's tag is expected to be an int[] of per-cell states, or
                            // null, in which case that line is skipped.
                            int[] adStates = (int[])line.tag;
                            if(adStates != null){
                                for (int i = 0; i < adStates.length; i++) {
                                    adStates[i] = AD_REFRESH;
                                }
                            }
                        }
                    }
                }
                controller.getFactory().notifyAdapterDataChanged();
            }
        });
    }

    private ModelAdapter<AdCellMaster> createModelAdapter() {
        return new MetadataDrivenModelAdapter<AdCellMaster>() {
            @Override
            public int getPollingTime(AdCellMaster data) {
                ((AdBlockController) controller).getLogger().i("ad poll time2 = " + pageItem.getLayoutPoll() * 1000);
                // The layout poll value is multiplied by 1000, so a value of 30 yields 30000; the
                // data argument is ignored.
                return pageItem.getLayoutPoll() * 1000;
            }

            @Override
            public String getPollingUrl(AdCellMaster data) {
                return pageItem.getLayoutPollUrl();
            }

            @Override
            public void load(String url, int caseOfLoading, final DataCallback<AdCellMaster> callback) {
                controller.getFactory().getMirabexHttpUtils().getAdItemsCells(url, controller.getFactory().getHandler(), new DataCallback<AdCellMaster>() {
                    @Override
                    public void onTimeout(SocketTimeoutException exception) {
                        callback.onTimeout(exception);
                    }

                    @Override
                    public void onReady(AdCellMaster data) {
                        // This only posts the reset, so it runs after setState below has been
                        // called, and its state check sees the state that call leaves.
                        AdBlockData.this.markAllAsNotLoaded();
                        AdBlockData.this.setState(AD_LOAD_FAIL);
                        callback.onReady(data);
                    }

                    @Override
                    public void onError(Exception exception) {
                        callback.onError(exception);
                    }
                });
            }

            @Override
            public boolean isUpdated(AdCellMaster old, AdCellMaster adCellMaster) {
                // Returns true for any pair of inputs, so no fetched result is reported as
                // unchanged.
                return true;
            }

            @Override
            public void loadAdditionalContent(AdCellMaster adCellMaster, int layoutLifecycle, Runnable callback) {
                ((AdBlockController) controller).getLogger().i("Load additionl content");
                // No extra content is fetched here; this only moves a block still in AD_LOADING to
                // AD_LOAD_FAIL before running the callback.
                if(state == AD_LOADING)
                    AdBlockData.this.state = AD_LOAD_FAIL;
                callback.run();
            }

            @Override
            public void setMetadata(String metadata) {
                AdBlockData.this.metadata = metadata;
            }

            @Override
            public boolean hasMetadata() {
                return AdBlockData.this.hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean hasMetadata) {
                AdBlockData.this.hasMetadata = hasMetadata;
            }

            @Override
            public String getMetadata() {
                return AdBlockData.this.metadata;
            }
        };
    }

    private UIAdapter<AdCellMaster> createUiAdapter() {
        return new UIAdapter<AdCellMaster>() {
            @Override
            public void updateUI(AdCellMaster adCellMaster, final Runnable callback) {
                // The state change, the adapter notification and the polling callback all run on
                // the controller's handler, in that order, and are skipped entirely if the
                // controller has become null.
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller == null) return;
                        AdBlockData.this.state = AD_LOAD_FAIL;
                        controller.getFactory().notifyAdapterDataChanged();
                        callback.run();
                    }
                });
            }
        };
    }

    public void startPolling() {
        this.pollingController.start(modelAdapter, uiAdapter,true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        // If a callback has already moved the state to AD_LOAD_FAIL, it is left unchanged.
        if(state == AD_LOADING)
            state = AD_LOAD_SUCCESS;
    }

    public void resetAdPooling() {
        // In any other state this does nothing; otherwise polling is finished before it is
        // restarted, so the two runs do not overlap.
        if(state == AD_LOAD_FAIL){
            LogFactory.get().i("Reset pooling");
            pollingController.finish();
            pollingController.start(this.modelAdapter, this.uiAdapter, false, POOL_STEP,
                    controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        }
    }

    @Override
    public void resume() {
        // Restarts with true, where resetAdPooling passes false; in every state other than
        // AD_LOAD_FAIL nothing is started.
        if(state == AD_LOAD_FAIL)
            pollingController.start(this.modelAdapter, this.uiAdapter,true, POOL_STEP,
                controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
    }

    @Override
    public void pause() {
        // Stops polling only in AD_LOAD_FAIL, which mirrors the condition in resume.
        if(state == AD_LOAD_FAIL)
            this.pollingController.finish();
    }
}
