package com.mirabex.tunekast3.verticalui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.google.inject.Injector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;
import stationserver.StationServer;

/**
 * Opens the main screen as the start sequence leaves it: the station stand-in (on a free port) serves the data set,
 * the profile, page master and menu are stored, the media service is bound.
 */
public class MainScreenHost {

    /**
     * Port 0 lets the system choose the port, and callers read it back through getBaseUrl.
     */
    public static StationServer startServer() throws Exception {
        return StationServer.start(new File("stubs/server/data"), 0, new File("target/station-uploads"));
    }

    public static MainActivity open(StationServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The binding is registered before the activity is built, so a bindService call made
        // during setup gets the service's binder.
        bindMediaService();
        Injector injector = RoboGuice.getInjector(app);
        MirabexHttpUtils http = injector.getInstance(MirabexHttpUtils.class);
        String base = server.getBaseUrl();
        // Each fetch is synchronous, so the profile and stored data are in place before setup()
        // below runs create, start and resume.
        injector.getInstance(DataManager.class).setStationProfile(
                http.getDataSync(base + "/getStationPrflMaster.php?sid=1", StationProfile.class, null));
        StorageDAO storage = injector.getInstance(StorageDAO.class);
        storage.backupData(PageMaster.class, http.getDataSync(base + "/page.json", PageMaster.class, null));
        storage.backupData(NavigationControl.class, http.getDataSync(base + "/nav.json", NavigationControl.class, null));
        // no interstitial while the list is looked at
        injector.getInstance(InterstitialController.class).prefs().adInterstitialShowDelay().set(3600);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Hands bindService the media service's binder, as Android would.
     */
    public static void bindMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(app, MediaPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(service,
                Robolectric.setupService(MediaPlayerService.class).onBind(new Intent().setComponent(service)));
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round checks the condition first. It then fails once 20 s have passed, and
        // otherwise runs all queued main-looper work and sleeps 20 ms so background threads can
        // move. A condition that is already true returns at once, without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
