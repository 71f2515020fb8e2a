/*
 * Exercises the app's ad features end to end against one StationServer shared by all tests,
 * started before the first test and stopped after the last. Screens come from MainScreenHost, and
 * each test reaches the controllers through the app's injector. A test sets their preferences to
 * point at the server or to use short timings, then drives the main looper, often while real time
 * passes, until the expected result shows. Results are read from views, from logged requests, from
 * activities the screen started, and from Robolectric's shadow media players.
 */
package com.mirabex.tunekast3.utils.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.verticalui.MainScreenHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;
import stationserver.StationServer;

/**
 * The ad jobs on the station stand-in: the main screen's banner, the polled interstitial, ad sync,
 * and the pre-roll audio of an episode.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static StationServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = MainScreenHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void mainScreenBannerShowsWithTheStationSiteId() throws Exception {
        MainActivity main = MainScreenHost.open(server);
        final AdMarvelView banner = (AdMarvelView) main.findViewById(R.id.admarvel_view_layout).findViewById(R.id.admarvel_view);
        // The banner marks itself with this tag once it has an ad to show; the wait runs until the
        // tag is TRUE.
        MainScreenHost.waitFor(() -> Boolean.TRUE.equals(banner.getTag(R.id.ad_marvel_view_has_ad_to_show)));

        assertTrue(banner.getChildCount() > 0);
        boolean requestedForStation = false;
        // The request log shows that the banner was requested from MainActivity with the station's
        // page-banner site id.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdMarvelBannerRequest")) {
            requestedForStation |= item.msg.startsWith("Request banner : MainActivity") && item.msg.contains("siteId : kzen-page-banner");
        }
        assertTrue(requestedForStation);
    }

    @Test
    public void interstitialShowsOnceItsDelayPassedAndNotAgainWithinItsInterval() throws Exception {
        MainActivity main = MainScreenHost.open(server);
        MirabexHttpUtils http = RoboGuice.getInjector(app).getInstance(MirabexHttpUtils.class);
        // The interstitial's site, partner and parameters are copied from the server's
        // current.json, fetched synchronously.
        CurrentMaster current = http.getDataSync(server.getBaseUrl() + "/current.json", CurrentMaster.class, null);
        AdInterstitialData data = new AdInterstitialData();
        data.setSiteId(current.getAdInterstitialImageSiteId());
        data.setPartnerId(current.getAdInterstitialImagePartnerId());
        data.setParameters(current.getAdInterstitialImageParameters());
        InterstitialController interstitials = RoboGuice.getInjector(app).getInstance(InterstitialController.class);
        interstitials.prefs().saveAdInterstitialData(data);
        // With a delay of 4, the test expects no ad by 2.5 s and one ad by 6 s after polling
        // starts.
        interstitials.prefs().adInterstitialShowDelay().set(4);
        // A large interval, so that no second ad can come within the 9 s this test watches.
        interstitials.prefs().adInterstitialPool().set(600000);
        // Discards activities started while the screen opened, so only interstitials are counted
        // below.
        shadowOf(main).clearNextStartedActivities();

        long start = System.currentTimeMillis();
        interstitials.startPollTimer(false, false);
        List<Intent> shown = interstitialsShownUntil(main, start + 2500);
        assertEquals(0, shown.size());
        shown = interstitialsShownUntil(main, start + 6000);
        assertEquals(1, shown.size());

        // the ad is closed; the next one waits for the interval
        interstitials.resume(main);
        // Between 6 s and 9 s no new ad appears, even after the screen resumed.
        assertEquals(0, interstitialsShownUntil(main, start + 9000).size());
    }

    private static List<Intent> interstitialsShownUntil(MainActivity main, long time) throws Exception {
        List<Intent> shown = new ArrayList<Intent>();
        // Runs on the real clock. Each 20 ms round idles the main looper and takes at most one
        // started activity, keeping only AdMarvelActivity starts and dropping the rest.
        while (System.currentTimeMillis() < time) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null && AdMarvelActivity.class.getName().equals(started.getComponent().getClassName())) {
                shown.add(started);
            }
            Thread.sleep(20);
        }
        return shown;
    }

    @Test
    public void adSyncTellsItsReceiversOfANewAnswerOnceAndTargetsAdsWithIt() throws Exception {
        final AdSyncController adSync = RoboGuice.getInjector(app).getInstance(AdSyncController.class);
        // Points ad sync at the server's ad_sync.json with a poll value of 1.
        adSync.prefs().adSyncUrl().set(server.getBaseUrl() + "/ad_sync.json");
        adSync.prefs().adSyncPool().set(1);
        final List<String> told = new ArrayList<String>();
        // The receiver records the sync answer as it stands at the moment it is told.
        adSync.registerAdMetadataReceiver(() -> told.add(adSync.getAdSync()), "test");

        adSync.initialize(app, 1);
        // Sync is not enabled yet, so initialize leaves the controller uninitialized.
        assertTrue(!adSync.isInitialized());
        shadowOf(Looper.getMainLooper()).idle();
        adSync.prefs().adSyncEnabled().set(1);
        adSync.initialize(app, 1);
        // Now that sync is enabled, the second initialize starts polling, and the first answer
        // tells the receiver once.
        MainScreenHost.waitFor(() -> told.size() == 1);
        // 2.5 s more of polling; told staying at one shows that an unchanged answer is not
        // announced again.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        adSync.dispose();

        assertEquals(1, told.size());
        assertTrue(told.get(0).contains("kzen-sync-banner"));
        Map<String, Object> target = new HashMap<String, Object>();
        // The target map gets the same answer under TARGET_PARAMETER_AD_SYNC.
        adSync.updateTargetParameters(target, "test");
        assertEquals(told.get(0), target.get(AdSyncController.TARGET_PARAMETER_AD_SYNC));
    }

    @Test
    public void preRollAudioPlaysBeforeTheEpisodeThenTheEpisode() throws Exception {
        String preroll = server.getBaseUrl() + "/media/preroll.mp3";
        String episode = server.getBaseUrl() + "/media/episode1.mp3";
        // The shadow media info gives the pre-roll 1000 ms and the episode 600000 ms, so the
        // pre-roll ends once the clock passes 1 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preroll), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Each media player created gets its shadow appended here in creation order; the
        // synchronized list allows access from more than one thread.
        final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        MainScreenHost.bindMediaService();
        StationProfile profile = new StationProfile();
        profile.setStationType(0);
        ObjectManagerHelper helper = RoboGuice.getInjector(app).getInstance(ObjectManagerHelper.class);
        helper.prepareAudioServiceController(app, 1, true, RoboGuice.getInjector(app).getInstance(StorageDAO.class), profile, null);
        // The controller used is the first one in the manager's list after preparation.
        final AudioServiceController controller = helper.manager().get(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The third argument is the address the pre-roll is requested from.
        controller.changeEpisodeUrl("episode-1", episode, server.getBaseUrl() + "/preroll.json", 1);
        controller.playEpisode();
        // Waits until the pre-roll request has started and a single player is playing.
        MainScreenHost.waitFor(() -> controller.getEpisodePreRollState() == AudioServiceController.EpisodeInfo.PREROLL_REQUEST_STARTED
                && players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(preroll), players.get(0).getDataSource());

        // Moves the looper clock 2 s ahead, past the 1000 ms pre-roll, so its completion can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A second player then plays the episode itself.
        MainScreenHost.waitFor(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(episode), players.get(1).getDataSource());
        assertTrue(controller.isEpisodePlaying());
        controller.dispose();
    }
}
