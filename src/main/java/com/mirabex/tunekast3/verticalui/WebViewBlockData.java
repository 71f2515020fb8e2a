/*
 * Holds one web-view block's polling state and the adapters that connect loaded WebViewCellMaster
 * data to the page. A MetaDataDrivenPollingController receives two adapters. The model adapter
 * loads from the page item's poll URL at the page's poll interval, and the UI adapter refreshes
 * the block's rows on the factory handler. The state field goes from 0 (created) to 1 when
 * startPolling runs and to 2 once data has been loaded or shown. resume and pause read it to
 * decide whether to restart or stop polling and whether to resume audio.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

public class WebViewBlockData extends VereticalUiBlockData {

    /**
     * Written and read back through the model adapter's metadata methods on behalf of the polling
     * controller.
     */
    protected String metadata = "";
    protected boolean hasMetadata = false;

    /**
     * Set from outside and used up by resume, which restarts at most one of radio and episode,
     * radio first.
     */
    private boolean radioWasPaused = false;
    private boolean episodeWasPaused = false;

    public WebViewBlockData( final BlockItemController controller, final PageMasterItem pageItem){
        super(controller, pageItem);
        pollingController = new MetaDataDrivenPollingController<>();
        RoboGuice.injectMembers( controller.getFactory().getContext(), pollingController );
        uiAdapter = createUiAdapter();
        modelAdapter = createModelAdapter();
        // In state 0 polling has never started, so pause and resume do nothing until startPolling
        // moves the block on.
        state = 0;
    }

    private MetadataDrivenModelAdapter<WebViewCellMaster> createModelAdapter() {
        return new MetadataDrivenModelAdapter<WebViewCellMaster>() {
            @Override
            public int getPollingTime(WebViewCellMaster  data) {
                // The page's poll value is in seconds; for example, 30 becomes 30000 ms.
                return pageItem.getLayoutPoll() * 1000;
            }


            @Override
            public String getPollingUrl(WebViewCellMaster  data) {
                return pageItem.getLayoutPollUrl();
            }

            @Override
            public void load(final String url, final int loadingCase, final DataCallback<WebViewCellMaster > callback) {
                // The HTTP utility gets the factory handler and a callback that passes timeout,
                // ready and error through to the caller's callback unchanged.
                controller.getFactory().getMirabexHttpUtils().
                        getWebViewCells(url,
                                controller.getFactory().getHandler(),
                                new DataCallback<WebViewCellMaster >() {
                                    @Override
                                    public void onTimeout(SocketTimeoutException e) {
                                        callback.onTimeout(e);
                                    }

                                    @Override
                                    public void onReady(WebViewCellMaster data) {
                                        callback.onReady(data);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        callback.onError(e);
                                    }
                                });
            }

            @Override
            public boolean isUpdated(WebViewCellMaster  oldValue, WebViewCellMaster  newValue) {

                // New data counts as an update when there was none before, and two nulls do not
                // count; otherwise the result rests on WebViewCellMaster equality.
                if( null == oldValue ) {
                    if (null == newValue)
                        return false;
                    return true;
                }

                return !oldValue.equals(newValue);
            }

            @Override
            public void loadAdditionalContent(WebViewCellMaster data, int loadingCase, final Runnable callback) {

                // Only a block still in state 0 jumps to 2 here; a block already at 1 reaches 2
                // when the UI adapter runs.
                if( state == 0 ) {
                    state = 2;
                }

                callback.run();
            }

            @Override
            public void setMetadata(final String metadata) {
                WebViewBlockData.this.metadata = metadata;
            }

            @Override
            public boolean hasMetadata() {
                return hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean hasMetadata) {
                WebViewBlockData.this.hasMetadata = hasMetadata;

            }

            @Override
            public String getMetadata() {
                return metadata;
            }
        };
    }

    /**
     * These flags are kept until a resume finds the block in state 2.
     */
    public void setEpisodeWasPaused(boolean episodeWasPaused) {
        this.episodeWasPaused = episodeWasPaused;
    }

    public void setRadioWasPaused(boolean radioWasPaused) {
        this.radioWasPaused = radioWasPaused;
    }

    private UIAdapter<WebViewCellMaster> createUiAdapter() {
        return new UIAdapter<WebViewCellMaster>() {
            @Override
            public void updateUI(final WebViewCellMaster data, final Runnable callback) {
                // The refresh runs as a task posted to the factory handler. The polling
                // controller's callback runs only after the adapter has been notified.
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller == null) return;
                        state = 2;

                        // When the first row is bound to a holder, only the block's rows are
                        // refreshed, starting at that row's adapter position and spanning every
                        // line. Otherwise the whole adapter is notified.
                        if (lines.size() > 0 && lines.get(0).getViewHolder() != null) {
                            //update cell range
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

    /**
     * State is set after start, and only from 0, so a block that reached 2 while start ran keeps
     * 2.
     */
    public void startPolling() {
        pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        if (state == 0) {
            state = 1;
        }
    }

    @Override
    public void resume() {
        // Only a block showing data resumes audio, and any started block resumes polling. Radio takes precedence over episode, and each flag is
        // cleared once it is used.
        if(state == 2) {
            if (radioWasPaused) {
                radioWasPaused = false;
                controller.getFactory().verticalUi().getMainActivity().getAudioServiceController().playRadio();
            } else if (episodeWasPaused) {
                episodeWasPaused = false;
                controller.getFactory().verticalUi().getMainActivity().getAudioServiceController().playEpisode();
            }

            pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        } else if (state == 1) {
            pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        }
    }

    @Override
    public void pause(){
        // Any started block stops polling, matching resume, which restarts it in states 1 and 2.
        if(state != 0)
            pollingController.finish();
    }

}
