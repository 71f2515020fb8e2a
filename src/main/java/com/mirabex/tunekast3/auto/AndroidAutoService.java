/*
 * Runs the Android Auto media browser service. onCreate pulls its collaborators from the RoboGuice
 * injector, rebuilds the object manager, opens a MediaSessionCompat and publishes its token, goes
 * foreground, then picks a UiInterfecce controller. Browse requests and transport controls from
 * the session callback are forwarded to that controller, and update posts playback state and
 * metadata back onto the session through the main-looper handler. onDestroy removes the
 * notification, then dispose releases the session, unregisters the controller, stops audio and
 * finalizes the object manager, after which isClosed reports true.
 */
package com.mirabex.tunekast3.auto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

public class AndroidAutoService extends MediaBrowserServiceCompat implements ClosableEntity {

    /**
     * Fixed id so every showNotification call replaces the same foreground notification, and
     * stopForeground removes it.
     */
    public static final int ANDROID_AUTO_NOTIFICATION_ID = 4446;

    private AudioServiceController audioServiceController;
    private ObjectManagerHelper objectManager;
    private DataManager dataManager;
    private StorageDAO storageDAO;
    private UiManager uiManager;
    private Config config;
    private HandlerWrapper handler;
    /**
     * Set false in onCreate and true only as the last step of dispose; volatile so isClosed sees
     * the write from any thread.
     */
    private volatile boolean isStopped;
    private MediaSessionCompat mediaSession;
    private MirabexHttpUtils mirabexHttpUtils;
    private LocationProvider locationProvider;
    private TestingHelper testingHelper;

    private MediaBrowserCompat mediaBrowser;
    /**
     * Either the controller returned by the testing helper or the stub. All browse and transport
     * calls go through it, and dispose casts it to UiController, so any implementation assigned
     * here must also be a UiController.
     */
    private UiInterfecce uiController;
    /**
     * Its name is the simple name of AutoMusicService; it is only handed out through
     * getBroadcastGroupAdapter.
     */
    private BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter = new BroadcastManager.BroadcastGroupAdapter() {

        @Override
        public String getName() {
            return AutoMusicService.class.getSimpleName();
        }
    };

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        LogFactory.get().i(getClass(), "On Start Command");
        if (startIntent != null)
            MediaButtonReceiver.handleIntent(mediaSession, startIntent);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogFactory.get().i(getClass(), "--- Start Android Auto Service ---");

        RoboInjector injector = RoboGuice.getInjector(getApplicationContext());
        storageDAO = injector.getInstance(StorageDAO.class);
        objectManager = injector.getInstance(ObjectManagerHelper.class);
        dataManager = injector.getInstance(DataManager.class);
        locationProvider = injector.getInstance(LocationProvider.class);
        uiManager = injector.getInstance(UiManager.class);
        mirabexHttpUtils = injector.getInstance(MirabexHttpUtils.class);
        config = injector.getInstance(Config.class);
        testingHelper = injector.getInstance(TestingHelper.class);
        ApplicationModuleFactory moduleFactory = injector.getInstance(ApplicationModuleFactory.class);
        LogFactory.get().i(getClass(), MirabexAppUtils.collectSystemInformation(this, moduleFactory, config));
        audioServiceController = injector.getInstance(AudioServiceController.class);

        LogFactory.get().i(AutoMusicService.class, "RESTART Object Manager");
        // Tears down whatever the object manager holds from an earlier service instance before
        // prepareAll rebuilds it; reInitialize repeats the same finalize-then-prepare sequence.
        objectManager.manager().finalization();
        isStopped = false;

        // Backed by the main looper, so runnables posted through it (such as those from update)
        // run on the UI thread.
        handler = new HandlerWrapper(this, new Handler(getMainLooper()), this);
        ObjectManagerHelper.Builder.create(getApplicationContext(), objectManager, 3)
                .setStorageDAO(storageDAO)
                .prepareAll();
        LogFactory.get().i(AutoMusicService.class, "Object Manager Restarted");

        // The session and its callback must exist before setSessionToken, because connecting media
        // browser clients receive this token.
        mediaSession = new MediaSessionCompat(this, "TKMusicService");
        mediaSession.setCallback(new MediaSessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        setSessionToken(mediaSession.getSessionToken());

        // An empty station name makes the notification fall back to the default message string,
        // and going foreground keeps the service running while Android Auto uses it.
        showNotification("");

        locationProvider.restart();

        LogFactory.get().i(AutoMusicService.class, "Create Ui Controller");

        // When the testing helper returns null, the stub controller is built instead.
        uiController = testingHelper.prepareTestData(8000, null, this);
        if (uiController == null)
            uiController = createUiControllerStub();

        LogFactory.get().i(AutoMusicService.class, "Launch Android Auto.");
    }

    /**
     * Registers one controller under six categories (10, 25, 20, 60, 50, 100), the same set
     * dispose removes, so the two lists must change together. Service and handler are set before
     * initialize and setupView run.
     */
    private UiInterfecce createUiControllerStub() {
        TestAndroidAutoUiStub controller = new TestAndroidAutoUiStub();
        LogFactory.get().i(AndroidAutoService.class, "Create UiController class : " + controller.getClass().getSimpleName());
        RoboGuice.injectMembers(getApplicationContext(), controller);

        getUiManager().addPlayer(10, controller);
        getUiManager().addPlayer(25, controller);
        getUiManager().addPlayer(20, controller);
        getUiManager().addPlayer(60, controller);
        getUiManager().addPlayer(50, controller);
        getUiManager().addPlayer(100, controller);

        controller.setService(this);
        controller.setHandler(getHandler());
        controller.initialize();
        controller.setupView();
        return controller;
    }

    /**
     * Reuses an AutoUiController already registered under category 100, finalizing it before it is
     * set up again. Otherwise it creates one, injects it and registers it under its own category
     * plus 10 and 20. Either way it is wired and initialized like the stub.
     */
    private UiInterfecce createUiController() {
        //Android auto controller
        AutoUiController controller = (AutoUiController) uiManager.playerOfClass(100, AutoUiController.class);
        if (controller == null) {
            controller = new AutoUiController();
            RoboGuice.injectMembers(getApplicationContext(), controller);
            uiManager.addPlayer(controller.getCategory(), controller);
            uiManager.addPlayer(10, controller);
            uiManager.addPlayer(20, controller);
        } else
            controller.finalize();


        controller.setService(this);
        controller.setHandler(handler);
        controller.initialize();
        controller.setupView();
        return controller;
    }

    public HandlerWrapper getHandler() {
        return handler;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String s, int i, @Nullable Bundle bundle) {
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String s, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        LogFactory.get().i(getClass(), "Load children for : " + s);
        uiController.getChildrenFor(s, result);
    }

    @Override
    public boolean isClosed() {
        return isStopped;
    }

    /**
     * Repeats the object-manager restart from onCreate and replaces the handler, so later update
     * calls post through the new wrapper. The session and the controller are not touched.
     */
    public void reInitialize() {
        objectManager.manager().finalization();
        handler = new HandlerWrapper(this, new Handler(getMainLooper()), this);
        ObjectManagerHelper.Builder.create(getApplicationContext(), objectManager, 3)
                .setStorageDAO(storageDAO)
                .prepareAll();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogFactory.get().i(getClass(), "on Bind service");
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogFactory.get().i(getClass(), "on Unbind service");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        LogFactory.get().i(getClass(), "on Rebind service");
        super.onRebind(intent);
    }

    @Override
    public void onLowMemory() {
        LogFactory.get().i(getClass(), "on Low memory");
        super.onLowMemory();
    }

    @Override
    public void onSearch(@NonNull String query, Bundle extras, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        LogFactory.get().i(getClass(), "on Search query : " + query);
        super.onSearch(query, extras, result);
    }

    /**
     * The session is deactivated and its callback cleared before release, so no transport command
     * can reach the controller while it is finalized and removed from its six categories. Audio is
     * stopped before the object manager is finalized, and isStopped is set last so isClosed turns
     * true only after teardown.
     */
    private void dispose() {
        LogFactory.get().i(getClass(), "dispose");

        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.setCallback(null);
            mediaSession.release();
            mediaSession = null;
        }

        uiController.finalize();
        uiManager.removePlayer(10, (UiController) uiController);
        uiManager.removePlayer(25, (UiController) uiController);
        uiManager.removePlayer(20, (UiController) uiController);
        uiManager.removePlayer(60, (UiController) uiController);
        uiManager.removePlayer(50, (UiController) uiController);
        uiManager.removePlayer(100, (UiController) uiController);

        audioServiceController.stopAnyAudio();

        objectManager.manager().finalization();
        isStopped = true;
        LogFactory.get().i(AndroidAutoService.class, "Service stopped");
    }

    /**
     * The content intent explicitly targets this service inside this package. FLAG_UPDATE_CURRENT
     * reuses one PendingIntent, and FLAG_IMMUTABLE is required on newer API levels. On API 26 and
     * up, the notification needs its channel to exist before it is posted.
     */
    private void showNotification(String currentStation) {
        Intent intent = new Intent();
        intent.setClass(this, AndroidAutoService.class);
        intent.setPackage(getPackageName());
        PendingIntent contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(MediaPlayerService.NOTIFICATION_CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, MediaPlayerService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(TextUtils.isEmpty(currentStation) ? getString(R.string.notification_message) : currentStation)
                .setContentText("")
                .setSmallIcon(R.drawable.icon_notifications)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
        startForeground(ANDROID_AUTO_NOTIFICATION_ID, notification);
    }

    private void hideNotification() {
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogFactory.get().i(AndroidAutoService.class, "Configuration changed");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        LogFactory.get().i(AndroidAutoService.class, "Start Destroy");
        hideNotification();
        dispose();
        stopForeground(true);
        super.onDestroy();
    }

    public TestingHelper getTestingHelper() {
        return testingHelper;
    }

    public AudioServiceController getAudioServiceController() {
        return audioServiceController;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ObjectManagerHelper getObjectManager() {
        return objectManager;
    }

    public StorageDAO getStorageDAO() {
        return storageDAO;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    public Config getConfig() {
        return config;
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return mirabexHttpUtils;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * Can be called from any thread: the work is posted to the handler, so session changes happen
     * on the main looper. After setting the state and metadata, notifyChildrenChanged("root")
     * makes subscribed browsers call onLoadChildren again for the root.
     */
    public void update(final PlaybackStateCompat state, final MediaMetadataCompat metadata) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                LogFactory.get().i(AndroidAutoService.class, DisplayInfo.playBackToString(state));
                LogFactory.get().i(AndroidAutoService.class, DisplayInfo.mediaMetadataToString(metadata));
                mediaSession.setPlaybackState(state);
                mediaSession.setMetadata(metadata);
                notifyChildrenChanged("root");

            }
        });
    }
    /**
     * Maps session transport controls onto the UI controller. The play, skip and search paths call
     * setActive(true) first so the session is active for the playback they start, while pause and
     * stop leave it active. Fast-forward, rewind, skip-to-queue-item and custom actions are only
     * logged.
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onFastForward() {
            LogFactory.get().i(AutoMusicService.class, "MediaCallback : onFastForward");
        }

        @Override
        public void onRewind() {
            LogFactory.get().i(AutoMusicService.class, "MediaCallback : onRewind");
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            // The base handling runs first; the command and its extras are then only logged.
            super.onCommand(command, extras, cb);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback : onCommand = " + command + " (" + extras + ")");
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            LogFactory.get().i(AndroidAutoService.class, "onMediaButton ");
            // The base implementation turns media key events into onPlay, onPause, onSkipToNext
            // and similar calls.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            mediaSession.setActive(true);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onPlay");
            // Play is forwarded as a toggle; onPlayFromMediaId likewise calls playPauseWithId with
            // the browsed item's id.
            uiController.playPause();
        }

        @Override
        public void onSkipToQueueItem(long id) {
            mediaSession.setActive(true);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onSkipToQueueItem");
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            mediaSession.setActive(true);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onPlayFromMediaId = " + mediaId);
            uiController.playPauseWithId(mediaId);
        }

        @Override
        public void onPause() {
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onPause");
            uiController.pauseOrStop();
        }

        @Override
        public void onStop() {
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onStop");
            uiController.pauseOrStop();
        }

        @Override
        public void onSkipToNext() {
            mediaSession.setActive(true);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onSkipToNext");
            uiController.playNextItem();
        }

        @Override
        public void onSkipToPrevious() {
            mediaSession.setActive(true);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onSkipToPrevious");
            uiController.playPreviousItem();
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onCustomAction = " + action);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            mediaSession.setActive(true);
            LogFactory.get().i(AutoMusicService.class, "MediaCallback: onPlayFromSearch = " + query);
            uiController.playFromQuery(query, extras);
        }
    }

    public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
        return broadcastGroupAdapter;
    }

    /**
     * The contract the service needs from a UI controller: playback commands from the session
     * callback, getChildrenFor to fill the browse tree, and finalize for teardown.
     */
    public interface UiInterfecce {
        void playPauseWithId(String id);

        void playFromQuery(String query, Bundle extras);

        void pauseOrStop();

        void playPause();

        void playNextItem();

        void playPreviousItem();

        /**
         * Receives the parent id from onLoadChildren ("root" for the top level) and must complete
         * the given Result.
         */
        void getChildrenFor(String categoryId, Result<List<MediaBrowserCompat.MediaItem>> result);

        void finalize();
    }
}
