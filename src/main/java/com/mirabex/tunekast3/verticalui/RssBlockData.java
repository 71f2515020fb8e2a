/*
 * Holds one RSS block's model and drives its polling. The constructor wires a metadata-driven
 * polling controller, a UI adapter and a model adapter, and startPolling hands both adapters to
 * that controller. The model adapter builds a newline-joined list of poll URLs and loads one of
 * them per request, rotating through them on periodic loads. The shared state field goes from 0 to
 * 1 when polling starts and to 2 once data arrives; RssBlockController.updateUi reads it.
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

public class RssBlockData extends VereticalUiBlockData {

    /**
     * Metadata and its flag live here and are read and written by the polling controller only
     * through the model adapter's getters and setters.
     */
    protected String metadata = "";
    protected boolean hasMetadata = false;

    /**
     * Last loaded rss index from list
     */
    private int lastLoadedRssIndex = 0;

    /**
     * The polling controller's members are injected through RoboGuice with the factory's context
     * before the adapters are built; state 0 marks a block whose polling has not started.
     */
    public RssBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        pollingController = new MetaDataDrivenPollingController<RssChannel>();
        RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);
        uiAdapter = createUiAdapter();
        modelAdapter = createModelAdapter();
        state = 0;
    }

    private MetadataDrivenModelAdapter<RssChannel> createModelAdapter() {
        return new MetadataDrivenModelAdapter<RssChannel>(){
            @Override
            public int getPollingTime(RssChannel data) {
                // Multiplies the page's poll value by 1000, so 30 gives 30000.
                return pageItem.getLayoutPoll() * 1000;
            }

            @Override
            public String getPollingUrl(RssChannel data) {
                // Joins URLs the same way as the more line: the single poll URL first, then each
                // non-empty list entry, each followed by a newline.
                StringBuilder sb = new StringBuilder();

                if (!TextUtils.isEmpty(pageItem.getLayoutPollUrl())) {
                    sb.append(pageItem.getLayoutPollUrl());
                    sb.append('\n');
                }

                for (int i = 0 ; i < pageItem.getLayoutPollUrls().size(); i++) {
                    if (!TextUtils.isEmpty(pageItem.getLayoutPollUrls().get(i))) {
                        sb.append(pageItem.getLayoutPollUrls().get(i));
                        sb.append('\n');
                    }
                }

                return sb.toString();
            }

            @Override
            public void load(String url, int caseOfLoading, DataCallback<RssChannel> callback) {
                // split drops trailing empty strings, so "a\nb\n" yields two URLs; with one URL or
                // none, the whole string is passed on unchanged.
                String[] urls = url.split("\n");
                String finalUrl;

                if (urls == null || urls.length <= 1) {
                    finalUrl = url;
                } else {
                    // on periodic updates rotate through the list of urls
                    if (caseOfLoading == 1) {
                        // Only caseOfLoading 1 advances the index; with 3 URLs, an index of 2
                        // becomes 3 and wraps to 0. Other cases reload the current URL. Because
                        // the index starts at 0, the first advancing load fetches the second URL.
                        lastLoadedRssIndex++;

                        if (lastLoadedRssIndex >= urls.length) {
                            lastLoadedRssIndex = 0;
                        }
                    }

                    finalUrl = urls[lastLoadedRssIndex];
                }

                // The callback is wrapped and each result is forwarded unchanged; the verticalUi's
                // RSS headlines value is passed along with the request.
                controller.getFactory().getMirabexHttpUtils().getRssChannel(finalUrl,
                        controller.getFactory().getHandler(),
                        new DataCallback<RssChannel>() {
                            @Override
                            public void onTimeout(SocketTimeoutException ex) {
                                callback.onTimeout(ex);
                            }

                            @Override
                            public void onReady(RssChannel data) {
                                callback.onReady(data);
                            }

                            @Override
                            public void onError(Exception ex) {
                                callback.onError(ex);
                            }
                        }, controller.getFactory().verticalUi().getRssHeadlines());
            }

            @Override
            public boolean isUpdated(RssChannel oldValue, RssChannel newValue) {
                // With no old value, it counts as updated only if the new value is non-null. Equal
                // channels are not updated, and any other pair counts as updated, including a
                // non-null old value with a null new one.
                boolean updated = true;
                if (oldValue == null) {
                    updated = newValue != null;
                } else if (oldValue.equals(newValue)) {
                    updated = false;
                }

                return  updated;
            }

            @Override
            public void loadAdditionalContent(RssChannel data, int caseOfLoading, Runnable callback) {
                // Moves state 0 straight to 2; a block already in state 1 keeps that state until
                // updateUI sets it to 2.
                if (RssBlockData.this.state == 0) {
                    RssBlockData.this.state = 2;
                }

                callback.run();
            }

            @Override
            public void setMetadata(String metadata) {
                RssBlockData.this.metadata = metadata;
            }

            @Override
            public boolean hasMetadata() {
                return RssBlockData.this.hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean hasMetadata) {
                RssBlockData.this.hasMetadata = hasMetadata;
            }

            @Override
            public String getMetadata() {
                return RssBlockData.this.metadata;
            }
        };

    }

    private UIAdapter<RssChannel> createUiAdapter() {
        return new UIAdapter<RssChannel>() {
            @Override
            public void updateUI(RssChannel data, Runnable callback) {
                // Posted to the factory handler, so the state change, the adapter notification and
                // the callback all run on that handler's thread, in that order.
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller == null) return;
                        state = 2;

                        // If the first line is bound, only this block's rows are refreshed,
                        // lines.size() items from its position; otherwise the whole adapter is
                        // notified.
                        if (lines.size() > 0 && lines.get(0).getViewHolder() != null) {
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

    public void startPolling() {
        // The state is set after start, and only from 0, so a block that has already reached 2 is
        // not moved back to 1.
        pollingController.start(modelAdapter, uiAdapter, true, controller.getFactory().getMainActivity().getBroadcastGroupAdapter());

        if (state == 0) {
            state = 1;
        }
    }
}
