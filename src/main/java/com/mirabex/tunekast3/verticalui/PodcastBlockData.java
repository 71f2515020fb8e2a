/*
 * Holds one podcast block's data and drives its polling: the constructor wires a metadata-driven
 * polling controller to a model adapter that fetches PodcastCellMaster over HTTP and a UI adapter
 * that refreshes the block's rows. state goes from 0 (created) to 1 (polling started) to 2 (data
 * loaded), and the controller's updateUi reads it to decide whether to clear or fill the rows.
 * startPolling must be called to begin fetching.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

public class PodcastBlockData extends VereticalUiBlockData {


    /**
     * Metadata string and flag kept for the polling controller through the model adapter's getters
     * and setters.
     */
    protected String metadata = "";
    protected boolean hasMetadata = false;

    public PodcastBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        // The polling controller's dependencies are injected through RoboGuice with the app
        // context before the adapters are attached.
        pollingController = new MetaDataDrivenPollingController<PodcastCellMaster>();
        RoboGuice.injectMembers(controller.getFactory().getContext(), this.pollingController);
        uiAdapter = createUiAdapter();
        modelAdapter = createModelAdapter();
        state = 0;
    }

    private MetadataDrivenModelAdapter<PodcastCellMaster> createModelAdapter() {
        return new MetadataDrivenModelAdapter<PodcastCellMaster>() {
            // The page gives the poll interval in seconds, so 30 becomes 30000 ms.
            @Override
            public int getPollingTime(PodcastCellMaster data) {
                // poll interval is given in seconds
                return pageItem.getLayoutPoll() * 1000;
            }

            @Override
            public String getPollingUrl(PodcastCellMaster data) {
                return pageItem.getLayoutPollUrl();
            }

            // Fetches on the factory handler and forwards each result, timeout or error to the
            // polling controller's callback unchanged.
            @Override
            public void load(String url, int animationAction, final DataCallback<PodcastCellMaster> callback) {
                controller.getFactory().getMirabexHttpUtils().getPodcastCells(url, controller.getFactory().getHandler(), new DataCallback<PodcastCellMaster>() {
                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        callback.onTimeout(e);
                    }

                    @Override
                    public void onReady(PodcastCellMaster data) {
                        callback.onReady(data);
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);

                    }
                });
            }

            // A first non-null model counts as an update and two nulls do not; otherwise the
            // result depends on PodcastCellMaster.equals.
            @Override
            public boolean isUpdated(PodcastCellMaster oldModel, PodcastCellMaster newModel) {
                boolean result = false;
                if(oldModel == null) {
                    if(newModel != null) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    if(!oldModel.equals(newModel)) {
                        result = true;
                    } else {
                        result = false;
                    }
                }

                return result;
            }

            // Marks data loaded only if polling had not been marked as started; state 1 is left
            // for updateUI to advance.
            @Override
            public void loadAdditionalContent(PodcastCellMaster model, int animationAction, Runnable callback) {
                if(state == 0) {
                    state = 2;
                }

                callback.run();
            }

            @Override
            public void setMetadata(String metadata) {
                PodcastBlockData.this.metadata = metadata;

            }

            @Override
            public boolean hasMetadata() {
                return hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean value) {
                hasMetadata = value;
            }

            @Override
            public String getMetadata() {
                return metadata;
            }
        };
    }

    private UIAdapter<PodcastCellMaster> createUiAdapter() {
        return new UIAdapter<PodcastCellMaster>() {
            // Runs on the factory handler: sets state 2 and refreshes this block's rows; when the
            // controller is null the callback is not run.
            @Override
            public void updateUI(PodcastCellMaster data, final Runnable callback) {
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller == null) return;
                        state = 2;
                        // Refreshes only this block's rows, from the first row's adapter position
                        // over all its lines, when the first row is bound; otherwise the factory
                        // refreshes the whole adapter.
                        if(lines.size() > 0 && lines.get(0).getViewHolder() != null) {
                            lines.get(0).getViewHolder().getAdapter().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
                        } else {
                            controller.getFactory().notifyAdapterDataChanged();
                        }

                        callback.run();
                    }
                });
            }
        };
    }

    /**
     * Starts the polling controller with both adapters and the main activity's broadcast group
     * adapter.
     */
    public void startPolling() {

        pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());

        // State only moves from 0 to 1 here, so a block already marked 2 keeps it.
        if(state == 0) {
            state = 1;
        }
    }
}
