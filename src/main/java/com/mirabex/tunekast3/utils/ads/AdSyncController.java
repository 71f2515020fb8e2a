/*
 * Polls the station's ad-sync URL on a Timer thread and keeps the latest non-empty answer as the
 * current ad-sync value. initialize starts polling only when the stored settings allow it. Each
 * answer that differs from the current value replaces it and is announced to every registered
 * AdMetadataReceiver, and updateTargetParameters copies the value into ad requests. The timer and
 * the receiver list are the shared state: dispose stops the one and empties the other, after which
 * initialize may start polling again.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Ad sync: while the station has it on, polls the station's ad-sync URL. A new answer becomes the
 * current ad-sync value and every registered AdMetadataReceiver is told (the screen asks for an
 * interstitial or a new banner, the list's ad cells scroll into view and ask again). Ad requests
 * carry the current value in their targeting parameters.
 */
@Singleton
public class AdSyncController implements ObjectManager.ManagedObject, ClosableEntity {
    public static final String TARGET_PARAMETER_AD_SYNC = "ad_sync";

    @Inject
    private AdSyncPreferences preferences;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    private AdLoggerHelper logger = new AdLoggerHelper(AdSyncController.class);

    private Context appContext;
    private HandlerWrapper handlerWrapper;
    private Timer pollTimer;
    /**
     * Empty until a first answer arrives, and updateTargetParameters adds nothing while it is
     * empty.
     */
    private String adSync = "";
    private final ArrayList<AdMetadataReceiver> receivers = new ArrayList<AdMetadataReceiver>();

    public AdSyncPreferences prefs() {
        return preferences;
    }

    public String getAdSync() {
        return adSync;
    }

    /**
     * Replaces the value without telling any receiver; only the poll callback notifies receivers.
     */
    public void setAdSync(String adSync) {
        this.adSync = adSync;
    }

    public void registerAdMetadataReceiver(AdMetadataReceiver receiver, String tag) {
        synchronized (receivers) {
            // A receiver already in the list is not added twice, so it is told once per new value.
            if (!receivers.contains(receiver)) {
                receivers.add(receiver);
                logger.i("Register ad metadata receiver : " + tag);
            }
        }
    }

    public void unregisterAdMetadataReceiver(AdMetadataReceiver receiver, String tag) {
        synchronized (receivers) {
            if (receivers.remove(receiver)) {
                logger.i("Unregister ad metadata receiver : " + tag);
            }
        }
    }

    /**
     * Adds the current ad-sync value to an ad request's targeting parameters.
     */
    public void updateTargetParameters(Map<String, Object> targetParams, String tag) {
        // For example, with adSync "abc" the map gains ad_sync=abc, while with "" the map is left
        // unchanged and nothing is logged.
        if (!TextUtils.isEmpty(adSync)) {
            targetParams.put(TARGET_PARAMETER_AD_SYNC, adSync);
            logger.i(tag + ", ad sync target : " + adSync);
        }
    }

    @Override
    public void configure(Context context, Object initializer) {
    }

    /**
     * Polling starts once the station loaders have stored an enabled ad sync; until then the
     * controller stays uninitialized, so the next screen that prepares it tries again.
     */
    @Override
    public void initialize(Context context, int initContext) {
        appContext = context.getApplicationContext();
        String url = prefs().adSyncUrl().get();
        // The setting is stored in seconds and turned into milliseconds for the Timer, so 30
        // becomes 30000.
        long poll = prefs().adSyncPool().get() * 1000;
        // The pollTimer == null test keeps a second call from starting a second timer. A disabled
        // flag, an empty URL or a period of 0 leaves pollTimer null, so isInitialized stays false
        // and a later call can try again.
        if (pollTimer == null && prefs().adSyncEnabled().get() == 1 && !TextUtils.isEmpty(url) && poll > 0) {
            logger.i("Start ad sync polling : " + url + ", every " + poll + " ms");
            handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
            pollTimer = new Timer("AdSyncPollTimer");
            // A delay of 0 sends the first request at once, then one every poll milliseconds, on
            // the timer's own thread.
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mirabexHttpUtils.getAdSync(url, handlerWrapper, adSyncCallback);
                }
            }, 0, poll);
        }
    }

    private DataCallback<AdSyncData> adSyncCallback = new DataCallback<AdSyncData>() {
        @Override
        public void onReady(AdSyncData data) {
            String value = data != null ? data.getJsonData(appContext) : null;
            // An empty answer, or one equal to the current value, changes nothing and notifies no
            // receiver.
            if (!TextUtils.isEmpty(value) && !value.equals(adSync)) {
                adSync = value;
                logger.i("New ad sync : " + adSync);
                ArrayList<AdMetadataReceiver> current;
                synchronized (receivers) {
                    // Receivers are called on a copy taken under the lock. A receiver can then
                    // register or unregister during onAdMetadata without disturbing the loop, and
                    // no receiver code runs while the lock is held.
                    current = new ArrayList<AdMetadataReceiver>(receivers);
                }
                for (AdMetadataReceiver receiver : current) {
                    receiver.onAdMetadata();
                }
            }
        }

        @Override
        public void onError(Exception e) {
            logger.e("Ad sync request failed", e);
        }

        @Override
        public void onTimeout(SocketTimeoutException e) {
            logger.w("Ad sync request timeout");
        }
    };

    @Override
    public boolean isInitialized() {
        return pollTimer != null;
    }

    @Override
    public boolean isClosed() {
        // Always the opposite of isInitialized, since both only test pollTimer.
        return pollTimer == null;
    }

    @Override
    public void dispose() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        // Receivers are dropped as well, so after polling restarts each one must register again to
        // hear of new values.
        synchronized (receivers) {
            receivers.clear();
        }
    }

    @Override
    public int getName() {
        return 6;
    }
}
