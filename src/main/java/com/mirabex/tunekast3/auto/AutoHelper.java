/*
 * Decides whether the app is in car mode, true if the UiModeManager reports the car mode type or
 * AndroidAutoConnectedReceiver has flagged a connection. The same check is exposed as a
 * CustomToast.CarModeInformationProvider.
 */
package com.mirabex.tunekast3.auto;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.axhive.utils.CustomToast;

public class AutoHelper {
    private static CustomToast.CarModeInformationProvider carModeInformationProvider;

    /**
     * Created on first call and then reused. Each query calls isCarMode again, so answers follow
     * the current state.
     */
    public static CustomToast.CarModeInformationProvider getCarModeInformationProvider() {
        if (carModeInformationProvider == null) {
            carModeInformationProvider = new CustomToast.CarModeInformationProvider() {
                @Override
                public boolean isCarMode(Context context) {
                    return AutoHelper.isCarMode(context);
                }
            };
        }
        return carModeInformationProvider;
    }

    public static boolean isCarMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        boolean isAndroidAutoEmulator = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
        boolean isAndroidAutoAvailable = AndroidAutoConnectedReceiver.isConnectedToCar;
        // Either signal is enough: the receiver flag, or a car UI mode with no connection flag
        // set.
        return isAndroidAutoAvailable || isAndroidAutoEmulator;
    }
}
