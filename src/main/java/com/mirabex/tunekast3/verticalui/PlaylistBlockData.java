/*
 * Holds one playlist block's loading state and drives its polling. The constructor wires a
 * metadata-driven polling controller, whose members RoboGuice injects, to two adapters: a model
 * adapter that fetches CommonCellMaster data from the page's poll URL, and a UI adapter that
 * refreshes the block's rows on the handler thread. state goes from 0 (created) to 1 once
 * startPolling runs and to 2 when data arrives. PlaylistBlockController.updateUi reads state to
 * clear or fill the rows.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

public class PlaylistBlockData extends VereticalUiBlockData{

    protected String metadata="";
    protected boolean hasMetadata;

    public PlaylistBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        hasMetadata = false;
        pollingController = new MetaDataDrivenPollingController<>();
        // The polling controller's members are injected before the adapters are made and before
        // polling can start.
        RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);
        uiAdapter = createUiAdapter();
        modelAdapter = createModelAdapter();
        //state 0: created
        state = 0;
    }

    private MetadataDrivenModelAdapter<CommonCellMaster> createModelAdapter() {
        return new MetadataDrivenModelAdapter<CommonCellMaster>() {
            @Override
            public int getPollingTime(CommonCellMaster data) {
                // The page's poll value is taken as seconds and turned into milliseconds, so 30
                // gives 30000.
                return pageItem.getLayoutPoll()*1000;
            }

            @Override
            public String getPollingUrl(CommonCellMaster data) {
                return pageItem.getLayoutPollUrl();
            }

            @Override
            public void load(String url, int caseOfLoading, DataCallback<CommonCellMaster> callback) {
                // Each outcome of the common-cell request is passed unchanged to the polling
                // controller's callback, and the factory handler is handed to the request.
                controller.getFactory().getMirabexHttpUtils().getCommonCells(
                        url, controller.getFactory().getHandler(), new DataCallback<CommonCellMaster>() {
                    @Override
                    public void onTimeout(SocketTimeoutException ex) {
                        callback.onTimeout(ex);
                    }

                    @Override
                    public void onReady(CommonCellMaster result) {
                        callback.onReady(result);
                    }

                    @Override
                    public void onError(Exception error) {
                        callback.onError(error);
                    }
                });
            }

            @Override
            public boolean isUpdated(CommonCellMaster oldModel, CommonCellMaster newModel) {
                //check if updated
                boolean updated = true;
                // With no previous model, any non-null result counts as an update; otherwise the
                // two models are compared with equals, so an equal reload is not an update.
                if (oldModel == null) {
                    updated = newModel != null;
                } else {
                    updated = !oldModel.equals(newModel);
                }
                return updated;
            }

            @Override
            public void loadAdditionalContent(CommonCellMaster model, int caseOfLoading, Runnable callback) {
                // Only the created state is moved to loaded here; state 1 or 2 is left as it is.
                if(state==0) {
                    state = 2;
                }
                callback.run();
            }

            @Override
            public void setMetadata(String metadata) {
                // The metadata and its flag live on the block data itself, so they persist across
                // the polling controller's calls to this adapter.
                PlaylistBlockData.this.metadata = metadata;
            }

            @Override
            public boolean hasMetadata() {
                return PlaylistBlockData.this.hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean hasMetadata) {
                PlaylistBlockData.this.hasMetadata = hasMetadata;
            }

            @Override
            public String getMetadata() {
                return PlaylistBlockData.this.metadata;
            }
        };
    }

    private UIAdapter<CommonCellMaster> createUiAdapter() {
        return new UIAdapter<CommonCellMaster>() {
            @Override
            public void updateUI(CommonCellMaster data, Runnable callback) {
                // The refresh is posted to the factory handler, and the polling callback runs only
                // after the adapter has been notified.
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller == null) return;
                        state = 2;
                        // When the first row is bound to a holder, only the block's range is
                        // refreshed, starting at the first row's position and spanning all its
                        // lines; otherwise the whole adapter is notified.
                        if(lines.size()>0 && lines.get(0).getViewHolder()!=null) {
                            lines.get(0).getViewHolder().getAdapter().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
                        }else{
                            controller.getFactory().notifyAdapterDataChanged();
                        }
                        callback.run();
                    }
                });
            }
        };
    }

    public void startPolling() {
        pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        // This runs after start and only from state 0, so a state already set to 2 stays 2.
        if(state==0) {
            state = 1;
        }
    }
}
