/*
 * Holds one RSS block's feed state and drives its polling through a
 * MetaDataDrivenPollingController. The model adapter supplies the interval, joins the configured
 * feed URLs, and loads one feed at a time, rotating on repeated loads. It also decides whether a
 * new channel differs from the old one and keeps the metadata the poller passes in. The UI adapter
 * posts an adapter refresh to the factory handler when new data arrives. The state field is 0
 * after construction, 1 once polling starts, and 2 after content or a UI update arrives; the
 * controller's updateUi branches on it.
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

public class RssTextImageBlockData extends VereticalUiBlockData {

    protected String metadata = "";
    protected boolean hasMetadata = false;
    /**
     * Index into the newline-split URL list; it persists across loads so each timer-driven load
     * moves to the next feed.
     */
    private int lastLoadedRssIndex = 0;

    public RssTextImageBlockData(BlockItemController controller, PageMasterItem item) {
        super(controller, item);
        pollingController = new MetaDataDrivenPollingController<RssChannel>();
        // The polling controller gets its dependencies injected by RoboGuice before the adapters
        // are attached.
        RoboGuice.injectMembers(this.controller.getFactory ().getContext(), pollingController);
        uiAdapter = createUiAdapter ();
        modelAdapter = createModelAdapter();
        state = 0;
    }

    private MetadataDrivenModelAdapter<RssChannel> createModelAdapter () {
        return new MetadataDrivenModelAdapter<RssChannel>() {

            @Override
            public int getPollingTime(RssChannel data) {
                // The layout poll value is scaled by 1000, e.g. 30 becomes 30000.
                return pageItem.getLayoutPoll() * 1000;
            }

            @Override
            public String getPollingUrl(RssChannel data) {
                // URLs are joined with a trailing newline each, the single poll URL first, and
                // empty entries skipped; load splits them back apart.
                StringBuilder sb = new StringBuilder();
                if(!TextUtils.isEmpty(pageItem.getLayoutPollUrl())) {
                    sb.append(pageItem.getLayoutPollUrl ())
                            .append('\n');
                }
                for (int i = 0; i < pageItem.getLayoutPollUrls().size(); i++) {
                    if(!TextUtils.isEmpty(pageItem.getLayoutPollUrls().get(i))) {
                        sb.append(pageItem.getLayoutPollUrls().get(i))
                            .append('\n');
                    }
                }
                return sb.toString();
            }

            @Override
            public void load(String url, int initialCode, final DataCallback<RssChannel> callback) {
                // several feeds are rotated, advancing on each timer-driven load
                String theUrl = url;
                // Java's split drops trailing empty strings, so "a\nb\n" yields two URLs. Rotation
                // only applies with more than one URL; otherwise the whole string is passed on.
                String[] urls = theUrl.split("\n");
                if(urls != null && urls.length > 1) {
                    if(initialCode == 1) {
                        lastLoadedRssIndex++;
                        // With 3 URLs and index 2, a load with initialCode 1 advances to 3 and
                        // wraps to 0. Any other initialCode reloads the current feed.
                        if(lastLoadedRssIndex >= urls.length) {
                            lastLoadedRssIndex = 0;
                        }
                    }
                    theUrl = urls[lastLoadedRssIndex];
                }


                // The result, error or timeout is forwarded unchanged to the poller's callback;
                // the last argument is the headline setting from the vertical UI.
                controller.getFactory().getMirabexHttpUtils().getRssChannel(theUrl,
                        controller.getFactory().getHandler(),
                        new DataCallback<RssChannel>() {
                            @Override
                            public void onTimeout(SocketTimeoutException e) {
                                callback.onTimeout (e);
                            }

                            @Override
                            public void onReady(RssChannel i) {
                                callback.onReady(i);
                            }

                            @Override
                            public void onError(Exception e) {
                                callback.onError(e);
                            }
                        },
                        controller.getFactory().verticalUi().getRssHeadlines());
            }

            @Override
            public boolean isUpdated(RssChannel oldValue, RssChannel newValue) {
                // Old and new both null means no update. Otherwise equals decides, so a null old
                // value with a channel counts as updated.
                boolean result = true;
                if(oldValue == null) {
                    if(newValue == null) {
                        result = false;
                    }
                } else if(oldValue.equals(newValue)) {
                    result = false;
                }
                return result;
            }

            @Override
            public void loadAdditionalContent(RssChannel oldValue, int caseOfLoading, Runnable callback) {
                // Only a block still at state 0 is moved to 2 here; state 1 is left for updateUI
                // to change.
                if(state == 0) {
                    state = 2;
                }
                callback.run ();

            }

            @Override
            public void setMetadata(String metadata) {
                RssTextImageBlockData.this.metadata = metadata;
            }

            @Override
            public boolean hasMetadata() {
                return RssTextImageBlockData.this.hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean hasMetadata) {
                RssTextImageBlockData.this.hasMetadata = hasMetadata;
            }

            @Override
            public String getMetadata() {
                return RssTextImageBlockData.this.metadata;
            }
        };
    }

    private com.mirabex.tunekast3.polling.UIAdapter<RssChannel> createUiAdapter () {
        return new UIAdapter<RssChannel>() {
            @Override
            public void updateUI(RssChannel data, final Runnable callback) {
                // The refresh is posted to the factory handler, so adapter notification runs on
                // that handler's thread rather than in the loading callback.
                controller.getFactory ().getHandler ().post (new Runnable() {
                    @Override
                    public void run () {
                        if (controller == null) return;
                        state = 2;
                        // Only this block's rows are refreshed, from the first line's position for
                        // as many lines as the block has. Without a bound view holder, the whole
                        // adapter is notified instead.
                        if (lines.size () > 0 && lines.get (0).getViewHolder() != null) {
                            lines.get (0).getViewHolder().getAdapter ().notifyItemRangeChanged (
                                    lines.get (0).getPosition (), lines.size ()
                            );
                        } else {
                            controller.getFactory ().notifyAdapterDataChanged ();
                        }
                        // The poller's callback runs only after the adapter has been notified.
                        callback.run ();

                    }
                });
            }
        };
    }

    public void startPolling() {
        pollingController.start(modelAdapter,
                uiAdapter, true,
                controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        // State moves to 1 only if it is still 0, so a state already advanced to 2 is not set
        // back.
        if(state == 0) {
            state = 1;
        }
    }
}
