package com.mirabex.tunekast3.data;

import android.content.Context;

import com.mirabex.tunekast3.controllers.SimpleManagedObject;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Holds the station profile in use (ObjectManager slot 8). When the process started anew and
 * nothing set it yet, the profile saved under the last station key is read back, as
 * ObjectManagerHelper does for the audio controller.
 */
@Singleton
public class DataManager extends SimpleManagedObject {

    @Inject
    private StorageDAO storageDAO;

    private final Context context;
    private StationProfile stationProfile;

    @Inject
    public DataManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized StationProfile getStationProfile() {
        if (stationProfile == null) {
            stationProfile = (StationProfile) storageDAO.restoreDataFromFilesWithParam(StationProfile.class,
                    StationLoaderHelper.getLastStationProfileKey(context), Boolean.FALSE);
            LogFactory.get().i(DataManager.class, "station profile restored: " + (stationProfile != null));
        }
        return stationProfile;
    }

    public synchronized void setStationProfile(StationProfile stationProfile) {
        this.stationProfile = stationProfile;
    }

    @Override
    public int getName() {
        return 8;
    }
}
