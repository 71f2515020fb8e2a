/*
 * Holds the state of one RSS headline block and drives it through a polling controller. The
 * constructor wires a metadata-driven polling controller to two adapters. The model adapter
 * supplies the interval and URLs, fetches and compares channels, and stores metadata on this
 * object. The UI adapter moves the block to READY and refreshes its rows in the recycler adapter.
 * startPolling must be called to begin loading, and it advances the state from NOT_INITIALIZED to
 * LOAD_DATA.
 */
package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

public class TextRssBlockData extends VereticalUiBlockData {

    protected String metadata = "";
    protected boolean hasMetadata = false;
    /**
     * Index of the URL used by the last load; it persists between polls so that reloads rotate
     * through the URL list.
     */
    private int lastLoadedRssIndex = 0;

    public TextRssBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);

        pollingController = new MetaDataDrivenPollingController<>();
        // The polling controller's injected members are filled from the factory context before it
        // is used.
        RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);


        uiAdapter = createUiAdapter();
        modelAdapter = createModelAdapter();

        state = STATE_NOT_INITIALIZED;
    }

    private MetadataDrivenModelAdapter<RssChannel> createModelAdapter() {
        return new MetadataDrivenModelAdapter<RssChannel>() {
            @Override
            public int getPollingTime(RssChannel model) {
                // The page's poll value is multiplied by 1000, so a value of 30 gives 30000.
                return pageItem.getLayoutPoll() * 1000;
            }

            @Override
            public String getPollingUrl(RssChannel model) {
                // Each non-empty URL, single or listed, is followed by a newline; load splits on
                // that newline to get the individual URLs.
                StringBuilder concatenatedMoreUrl = new StringBuilder();

                if (!TextUtils.isEmpty(pageItem.getLayoutPollUrl())) {
                    concatenatedMoreUrl.append(pageItem.getLayoutPollUrl());
                    concatenatedMoreUrl.append('\n');
                }

                for (int i = 0; i < pageItem.getLayoutPollUrls().size(); i++) {
                    if (!TextUtils.isEmpty(pageItem.getLayoutPollUrls().get(i))) {
                        concatenatedMoreUrl.append(pageItem.getLayoutPollUrls().get(i));
                        concatenatedMoreUrl.append('\n');
                    }
                }

                return concatenatedMoreUrl.toString();
            }

            @Override
            public void load(String url, final int caseOfLoading, final DataCallback<RssChannel> callback) {

                String[] pollingUrls = url.split("\n");

                String theUrl = url;

                // With two or more URLs, a reload (caseOfLoading 1) advances the index and wraps.
                // For example, with URLs a, b and c the index goes 0, 1, 2, 0 across reloads.
                // Other load cases reuse the current index.
                if (pollingUrls != null && pollingUrls.length > 1) {
                    // switch to the next url in the list on each reload
                    if (caseOfLoading == 1) {
                        lastLoadedRssIndex++;
                        if (lastLoadedRssIndex >= pollingUrls.length) {
                            lastLoadedRssIndex = 0;
                        }
                    }
                    theUrl = pollingUrls[lastLoadedRssIndex];
                }

                // The fetch result, timeout or error is forwarded unchanged to the polling
                // callback; the factory handler and the vertical UI headline setting are passed to
                // the HTTP utility.
                controller.getFactory().getMirabexHttpUtils().getRssChannel(theUrl, controller.getFactory().getHandler(), new DataCallback<RssChannel>() {
                    @Override
                    public void onTimeout(SocketTimeoutException exception) {
                        callback.onTimeout(exception);
                    }

                    @Override
                    public void onReady(RssChannel data) {
                        callback.onReady(data);
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                }, controller.getFactory().verticalUi().getRssHeadlines());
            }

            @Override
            public boolean isUpdated(RssChannel model, RssChannel newModel) {
                boolean res = false;
                // A change is reported when the first non-null channel arrives, or when the new
                // channel is not equal to the previous one.
                if (model == null) {
                    res = newModel != null;
                } else {
                    res = !model.equals(newModel);
                }
                return res;
            }

            @Override
            public void loadAdditionalContent(RssChannel model, int caseOfLoading, Runnable runnable) {
                // The first completed load marks the block READY; blocks in later states keep
                // theirs.
                if (state == STATE_NOT_INITIALIZED) {
                    state = STATE_READY;
                }

                runnable.run();
            }

            @Override
            public void setMetadata(String metadata) {
                TextRssBlockData.this.metadata = metadata;
            }

            @Override
            public boolean hasMetadata() {
                return hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean hasMetadata) {
                TextRssBlockData.this.hasMetadata = hasMetadata;
            }

            @Override
            public String getMetadata() {
                return metadata;
            }
        };
    }

    private UIAdapter<RssChannel> createUiAdapter() {
        return new UIAdapter<RssChannel>() {
            @Override
            public void updateUI(RssChannel model, final Runnable afterUiUpdateRunnable) {
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller == null) return;
                        state = STATE_READY;

                        // When the first row is bound, only this block's range of rows starting at
                        // that row's position is refreshed; otherwise the whole adapter is
                        // notified.
                        if (lines.size() > 0 && lines.get(0).getViewHolder() != null) {
                            MainScreenRecyclerAdapter adapter = lines.get(0).getViewHolder().getAdapter();
                            adapter.notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
                        } else {
                            controller.getFactory().notifyAdapterDataChanged();
                        }

                        afterUiUpdateRunnable.run();
                    }
                });

            }
        };
    }

    /**
     * Polling starts with the activity's broadcast group adapter. Only a NOT_INITIALIZED block
     * moves to LOAD_DATA, and a block already at READY keeps that state.
     */
    public void startPolling() {
        pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());

        if (state == STATE_NOT_INITIALIZED) {
            state = STATE_LOAD_DATA;
        }
    }
}
