/*
 * Wraps MirabexHttpUtils.getPrerollAudio so callers handle two runnables instead of a
 * DataCallback. Each callback path ends in exactly one of onOk or onFail, and the failing paths
 * log a warning first.
 */
package com.mirabex.tunekast3.utils.ads;

import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

/**
 * Fetches the pre-roll audio description of an episode: onOk gets it when one arrives, onFail runs
 * on a timeout, an error or an empty answer.
 */
public class PrerollAudioHelper {

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    /**
     * onFail and onOk are run without a null check, so each must be non-null for the outcomes that
     * reach it.
     */
    public void requestPrerollAudio(String url, HandlerWrapper handlerWrapper, final Runnable onFail, final RunnableWithParams<PrerollAudio> onOk) {
        mirabexHttpUtils.getPrerollAudio(url, handlerWrapper, new DataCallback<PrerollAudio>() {
            @Override
            public void onTimeout(SocketTimeoutException ex) {
                LogFactory.get().w(PrerollAudioHelper.class, "Pre-roll audio request timeout", ex);
                onFail.run();
            }

            @Override
            public void onReady(PrerollAudio data) {
                if (data != null) {
                    // The data is stored in the runnable before run, so its body can read it as
                    // its parameter.
                    onOk.setParam(data);
                    onOk.run();
                } else {
                    // A null answer counts as a failure.
                    LogFactory.get().w(PrerollAudioHelper.class, "Pre-roll audio: nothing received");
                    onFail.run();
                }
            }

            @Override
            public void onError(Exception ex) {
                LogFactory.get().w(PrerollAudioHelper.class, "Pre-roll audio request failed", ex);
                onFail.run();
            }
        });
    }
}
