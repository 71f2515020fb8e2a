/*
 * Drives the vertical list of content blocks on the main screen. It connects a RecyclerView to an
 * adapter that BlockFactory builds from a PageMaster. A once-a-second auto-scroll state machine
 * moves to the next block after each block's pause, and gesture callbacks turn touches into
 * auto-scroll pauses or side-menu swipes. Block images load through three AtlasCache instances,
 * and each ImageView is tagged with a fresh request id so that late results for a reused view are
 * dropped. The lifecycle runs configure (store a ControllerInitializer), then initialize with
 * context 1 (build the list), then onPauseActivity/onResumeActivity (stop or restart the timer and
 * caches), then dispose.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.ui.VerticalUiShareUiController;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.mirabex.tunekast3.utils.ads.AdMarvelRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The main logic controller for list of blocks.
 */
@Singleton
public class VerticalUiController implements ObjectManager.ManagedObject {
    public static final int INVALID_IMAGE_ID = -1;
    /**
     * States of the machine in autoScrollTimerTick. START reads the first visible line's pause,
     * and WAIT counts that pause down. START_USER_ACTION and END_USER_ACTION are set by gestures.
     * NOOP holds still during a scroll until setStateAfterScroll moves it back to START.
     */
    public static final int AUTO_SCROLL_START = 0;
    public static final int AUTO_SCROLL_START_USER_ACTION = 1;
    public static final int AUTO_SCROLL_END_USER_ACTION = 2;
    public static final int AUTO_SCROLL_WAIT = 3;
    public static final int AUTO_SCROLL_NOOP = 4;
    /**
     * Milliseconds of pause that the first tick in START_USER_ACTION loads into autoScrollTimeout
     * after a touch begins.
     */
    public static final int DEFAULT_TIME_FOR_USER_ACTION = 30000;
    public static final int DEFAULT_PAGE_MASTER_UPDATE_INTERVAL = 30000;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    /**
     * Three named image caches are injected. onPauseActivity cancels all three together and
     * onResumeActivity reactivates them, and getAtlasForViewStyle chooses between the
     * current-master and podcast-playlist caches.
     */
    @Inject
    @Named("current_master")
    private AtlasCache currentMasterAtlasCache;

    @Inject
    private InterstitialController interstitialController;

    @Inject
    @Named("podcasts_playlist")
    private AtlasCache podcastPlaylistAtlasCache;

    @Inject
    @Named("titles")
    private AtlasCache titlesMasterAtlasCache;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private ImageDecoder imageDecoder;

    @Inject
    private DataManager dataManager;

    /**
     * Created in initialize, so any method that touches the adapter's lines, including the scroll
     * math, needs initialize to have run first.
     */
    private BlockFactory blockFactory;

    private MainActivity context;
    /**
     * Timer ticks and image-load results are posted through this handler rather than run on the
     * Timer or loader threads.
     */
    private HandlerWrapper handler;

    private LinearLayoutManager layoutManager;

    private RecyclerView recyclerView;
    private ChangeMultistationHelper changeMultistationHelper;

    /**
     * Written by the gesture listener, the timer tick, scrollTo, startAutoScrollTimer and
     * setStateAfterScroll.
     */
    private int autoScrollState = AUTO_SCROLL_START;
    /**
     * Null while auto-scroll is stopped; startAutoScrollTimer cancels any existing timer before
     * making a new one, so at most one runs.
     */
    private Timer autoScrollTimer;
    /**
     * Milliseconds left before the next automatic scroll; each tick subtracts the wall-clock time
     * since the previous tick, and the scroll fires once the value goes below zero.
     */
    private long autoScrollTimeout = 0;
    /**
     * Position that was first visible when the current pause began; if another item becomes first,
     * WAIT goes back to START.
     */
    private int lastAutoScrollIndex = -1;
    /**
     * Wall-clock time of the previous countdown tick, used to measure the time between ticks.
     */
    private long lastTimeout = 0;


    private ControllerInitializer initializer;

    private ViewGroup tempHolderLayout;

    private ViewGroup adMarvelHidedLayout;

    @Inject
    private TestingHelper testingHelper;

    /**
     * Pixels: if less than this much of the first visible line is still on screen, scrollToItem
     * treats the next line as the current one. 30 holds only until initialize reads
     * block_next_cell_offset.
     */
    private int startNextItemOffset = 30;

    public ViewGroup getTempHolderLayout() {
        return tempHolderLayout;
    }

    @Inject
    private UiManager uiManager;

    private VerticalUiShareUiController shareUiController;

    @Inject
    private AdMarvelRequestController adMarvelRequestController;

    @Inject
    private AdSyncController adSyncController;

    /**
     * Set by gestures; the tick reads it to tell a new touch (load the 30-second pause) from a
     * pause that is already counting down.
     */
    private boolean wasUserAction = false;

    private boolean initialized = false;

    /**
     * Null until initialize builds it; callers fetch it with getGestureDetectorListener and feed
     * it to their own GestureDetector.
     */
    private GestureDetector.OnGestureListener detectorListener = null;

    /**
     * Only stores the initializer; nothing is built until initialize is called with context 1.
     */
    @Override
    public void configure(Context context, Object params) {
        // params must be a ControllerInitializer, or the cast throws ClassCastException.
        initializer = (ControllerInitializer) params;
    }

    @Override
    public void initialize(Context context, int initContext) {
        // Any other init context is ignored and the controller stays uninitialized.
        if (initContext == 1) {
            // Set before the blocks start loading: the RSS blocks read it for their first load.
            setRssHeadlines(initializer.getRssHeadlines());
            // The context must be a MainActivity, or this cast throws.
            initialize((MainActivity) context, initializer.getRecyclerView(), initializer.getTempHolderLayout(), initializer.getAdMarvelHidedLayout(), initializer.getPageMaster(), initializer.getHandler(), initializer.getChangeMultistationHelper());
        }
    }

    @Override
    public boolean isInitialized() {
        // Initialized while its list is on a live main screen; a new main screen builds it again.
        return initialized && recyclerView != null && recyclerView.getWindowToken() != null;
    }

    public GestureDetector.OnGestureListener getGestureDetectorListener() {
        return detectorListener;
    }

    /**
     * Order matters here. The layout manager is attached before the adapter is built and set. The
     * next-line offset and the gesture threshold come from UiCalculations. The share controller is
     * created last, just before initialized is set.
     */
    private void initialize(final MainActivity context, final RecyclerView recyclerView, ViewGroup tempHolderLayout, ViewGroup adMarvelHidedLayout,
                            final PageMaster pageMaster, final HandlerWrapper handler, ChangeMultistationHelper changeMultistationHelper) {
        this.recyclerView = recyclerView;
        VerticalViewAdapter.disableDrawingCaches(recyclerView);
        this.tempHolderLayout = tempHolderLayout;
        this.adMarvelHidedLayout = adMarvelHidedLayout;
        this.handler = handler;
        this.context = context;
        this.changeMultistationHelper = changeMultistationHelper;

        // A new BlockFactory is made on each initialize, so a rebuilt main screen gets a new
        // adapter.
        this.blockFactory = new BlockFactory(context, handler);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        blockFactory.setLayoutManager(layoutManager);
        blockFactory.createAdapterFromPageMaster(pageMaster);
        // Replaces the default of 30 with a value that depends on this screen's height.
        startNextItemOffset = viewFactory.getUiCalculations().get(R.id.block_next_cell_offset, CalculationTypes.Height);
        // Loaded from assets on each initialize and exposed through getCopperplateFont.
        copperplateFont = Typeface.createFromAsset(context.getAssets(), "fonts/Copperplate.ttf");
        recyclerView.setAdapter(blockFactory.getAdapter());

        // A scroll step longer than 2.5% of the screen width decides the gesture's direction; on a
        // screen 1080 pixels wide that is 27 pixels.
        threshold = getCalculations().getScreenWidth() * 0.025f;
        detectorListener = new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                log("down");
                // A new touch pauses auto-scroll and clears the direction locked by the previous
                // gesture.
                autoScrollState = AUTO_SCROLL_START_USER_ACTION;
                isCellsSwiped = false;
                isMenuSwiped = false;
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocities are in pixels per second, so dividing by the screen size logs them in
                // screen widths and heights per second.
                log("fling " + velocityX / getCalculations().getScreenWidth() + ", " + velocityY / getCalculations().getScreenHeight());
                wasUserAction = true;
                // The next tick sees END_USER_ACTION and, because wasUserAction is now set, sends
                // the machine back to START, which reads the first visible line's pause again.
                autoScrollState = AUTO_SCROLL_END_USER_ACTION;

                boolean result = false;

                // Only a menu swipe consumes the fling, and its horizontal velocity is passed to
                // completeSwipe.
                if (isMenuSwiped) {
                    getMenu().completeSwipe((int) velocityX);
                    result = true;
                }

                isCellsSwiped = false;
                isMenuSwiped = false;
                return result;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                log("wasUserAction = true onLongPress #5");
                wasUserAction = true;
                autoScrollState = AUTO_SCROLL_END_USER_ACTION;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                log("scroll " + distanceX + ", " + distanceY);
                wasUserAction = true;
                autoScrollState = AUTO_SCROLL_END_USER_ACTION;

                // The direction is locked once per gesture. Vertical movement past the threshold
                // while the menu is closed locks the gesture to the list; otherwise horizontal
                // movement past it locks it to the menu. For example, distanceY 40 with a 27-pixel
                // threshold and a closed menu locks to the list. While the menu is open, only
                // horizontal movement is tested.
                if (!isCellsSwiped && !isMenuSwiped) {
                    if (getMenu().isClose() && Math.abs(distanceY) > threshold) {
                        isCellsSwiped = true;
                    } else if (Math.abs(distanceX) > threshold) {
                        isMenuSwiped = true;
                    }
                }

                // Once the gesture is locked to the menu, each scroll event moves the menu by
                // distanceX.
                if (isMenuSwiped) {
                    getMenu().updateSwipe(distanceX);
                }

                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                log("wasUserAction = true onShowPress");
                wasUserAction = true;
                autoScrollState = AUTO_SCROLL_END_USER_ACTION;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                log("up");
                wasUserAction = true;
                autoScrollState = AUTO_SCROLL_END_USER_ACTION;

                // A tap that ends a menu swipe settles the menu with zero velocity.
                if (isMenuSwiped) {
                    getMenu().completeSwipe(0);
                }

                isCellsSwiped = false;
                isMenuSwiped = false;

                return false;
            }
        };

        blockFactory.notifyAdapterDataChanged();

        // Created through UiManager only after the adapter exists; initialized is set last, so
        // isInitialized stays false if any step above throws.
        shareUiController = uiManager.createVerticalUiShareController(getMainActivity());
        initialized = true;
    }

    public VerticalUiShareUiController getShareUiController() {
        return shareUiController;
    }

    /**
     * Holds everything initialize needs. configure receives it, and initialize(Context, int)
     * unpacks it, setting rssHeadlines before the list is built.
     */
    public static class ControllerInitializer {
        private RecyclerView recyclerView;
        private ViewGroup tempHolderLayout;
        private ViewGroup adMarvelHidedLayout;
        private PageMaster pageMaster;
        private HandlerWrapper handler;
        private ChangeMultistationHelper changeMultistationHelper;
        private int rssHeadlines;

        public ChangeMultistationHelper getChangeMultistationHelper() {
            return changeMultistationHelper;
        }

        public HandlerWrapper getHandler() {
            return handler;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }

        public ViewGroup getTempHolderLayout() {
            return tempHolderLayout;
        }

        public PageMaster getPageMaster() {
            return pageMaster;
        }

        public int getRssHeadlines() {
            return rssHeadlines;
        }

        public ViewGroup getAdMarvelHidedLayout() {
            return adMarvelHidedLayout;
        }

        public ControllerInitializer(RecyclerView recyclerView, ViewGroup tempHolderLayout,
                                     ViewGroup adMarvelHidedLayout, PageMaster pageMaster,
                                     HandlerWrapper handler, ChangeMultistationHelper changeMultistationHelper, int rssHeadlines) {
            this.recyclerView = recyclerView;
            this.tempHolderLayout = tempHolderLayout;
            this.adMarvelHidedLayout = adMarvelHidedLayout;
            this.pageMaster = pageMaster;
            this.handler = handler;
            this.changeMultistationHelper = changeMultistationHelper;
            this.rssHeadlines = rssHeadlines;
        }
    }

    /**
     * Starting value of the left_tries tag. With 1, a failed load is retried once without md5. A
     * second failure falls back to the no-image picture or the no-cover image, and a failure after
     * that stops.
     */
    protected static final int MAX_LOAD_IMAGE_TRIES_COUNT = 1;

    /**
     * Logging switch; while it is false, log and log_w print nothing and loadImage skips building
     * its message.
     */
    private boolean log = false;
    /**
     * Runs on the handler every second, starting 2 seconds after startAutoScrollTimer. Each run
     * moves the state machine one step and then checks the menu's auto-close timer.
     */
    private Runnable autoScrollTimerTick = new Runnable() {
        @Override
        public void run() {
            switch (autoScrollState) {
                case AUTO_SCROLL_START:
                    // START reads the first visible line's pause, given in seconds, and converts
                    // it to milliseconds; a pause of 5 gives a 5000 ms countdown in WAIT.
                    final int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    if (first != -1) {
                        final VerticalUiLine firstLine = (VerticalUiLine) blockFactory.getAdapter().getAllLines().get(first);

                        if (blockFactory.getAdapter().isValidItem(firstLine)) {
                            autoScrollTimeout = firstLine.getData().getPageItem().getLayoutPauseDuration() * 1000;
                            lastAutoScrollIndex = first;
                            lastTimeout = Calendar.getInstance().getTimeInMillis();
                            autoScrollState = AUTO_SCROLL_WAIT;
                        } else {
                            // Without a valid first line the timer stops completely; only
                            // startAutoScrollTimer or scrollTo starts it again.
                            log("No first item - cancel auto scroll");
                            cancelAutoScrollTimer();
                        }
                    } else {
                        log("No first item - cancel auto scroll");
                        cancelAutoScrollTimer();
                    }
                    break;
                // START_USER_ACTION: if wasUserAction is not yet set, this tick loads a 30000 ms
                // pause. Later ticks subtract the elapsed time, and once the pause is below zero
                // the machine returns to START.
                case AUTO_SCROLL_START_USER_ACTION:
                    if (!wasUserAction) {
                        autoScrollTimeout = DEFAULT_TIME_FOR_USER_ACTION;
                        wasUserAction = true;
                    } else {
                        // A non-positive delta, as when the clock moved backwards, leaves the
                        // countdown unchanged.
                        long userActionTickTime = Calendar.getInstance().getTimeInMillis() - lastTimeout;
                        lastTimeout = Calendar.getInstance().getTimeInMillis();
                        if (userActionTickTime > 0) {
                            autoScrollTimeout -= userActionTickTime;

                            if (autoScrollTimeout < 0) {
                                wasUserAction = false;
                                autoScrollState = AUTO_SCROLL_START;
                            }
                        }
                    }
                    break;
                // END_USER_ACTION: if a gesture set wasUserAction, the flag is cleared and the
                // machine restarts from START on this tick.
                case AUTO_SCROLL_END_USER_ACTION:
                    if (wasUserAction) {
                        wasUserAction = false;
                        autoScrollState = AUTO_SCROLL_START;
                    }
                    break;
                // WAIT counts down only while the same line stays first; if the list moved, START
                // reads the new first line. When the countdown passes zero the scroll is posted,
                // and NOOP holds the machine until setStateAfterScroll.
                case AUTO_SCROLL_WAIT:
                    if (lastAutoScrollIndex == ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition()) {
                        long timeDelta = Calendar.getInstance().getTimeInMillis() - lastTimeout;
                        lastTimeout = Calendar.getInstance().getTimeInMillis();
                        if (timeDelta > 0) {
                            autoScrollTimeout -= timeDelta;

                            if (autoScrollTimeout < 0) {
                                // Posted, so the scroll runs as its own handler message after this
                                // tick finishes.
                                handler.post(scrollToRunnable);
                                autoScrollState = AUTO_SCROLL_NOOP;
                            }
                        }
                    } else {
                        autoScrollState = AUTO_SCROLL_START;
                    }
                    break;
            }
            checkAutoCloseTimer();
        }
    };

    /**
     * Passing -1 makes scrollToItem aim for the next block start rather than a fixed position.
     */
    private Runnable scrollToRunnable = new Runnable() {
        @Override
        public void run() {
            scrollToItem(-1);
        }
    };

    /**
     * Posted 2 seconds after each scroll. It releases NOOP only, so any state a gesture set in the
     * meantime is kept.
     */
    private Runnable setStateAfterScroll = new Runnable() {
        @Override
        public void run() {
            if (autoScrollState == AUTO_SCROLL_NOOP) {
                autoScrollState = AUTO_SCROLL_START;
            }
        }
    };

    /**
     * Blocks register here to receive the activity's pause and resume, which onPauseActivity and
     * onResumeActivity relay in registration order.
     */
    public interface ActivityListener {
        void onPause(Activity activity);

        void onResume(Activity activity);
    }

    /**
     * Counter behind getNextImageID; each image request takes a new value and stores it in the
     * view's block_id_image tag.
     */
    private int lastImageId = 0;
    private Typeface copperplateFont;
    private MenuController menuController;

    private int rssHeadlines;

    /**
     * A plain list, so a listener registered twice gets each event twice; dispose clears it.
     */
    private ArrayList<ActivityListener> activityListeners = new ArrayList<>();
    private AtomicInteger cachedModelCounter = new AtomicInteger();

    /**
     * Fetched from UiManager on first use and kept once it is non-null.
     */
    private MenuController getMenu() {
        if (menuController == null) {
            menuController = (MenuController) uiManager.getPlayer(70);
        }

        return menuController;
    }

    public Typeface getCopperplateFont() {
        return copperplateFont;
    }

    /**
     * Delegates to the injected view factory, so it does not depend on initialize.
     */
    public UiCalculations getCalculations() {
        return viewFactory.getUiCalculations();
    }

    public int getRssHeadlines() {
        return rssHeadlines;
    }

    public ChangeMultistationHelper getChangeMultistationHelper() {
        return changeMultistationHelper;
    }

    public void setRssHeadlines(int rssHeadlines) {
        this.rssHeadlines = rssHeadlines;
    }

    public BlockFactory getBlockFactory() {
        return blockFactory;
    }

    public ViewGroup getAdMarvelHidedLayout() {
        return adMarvelHidedLayout;
    }

    public MainActivity getMainActivity() {
        return context;
    }

    @Inject
    private VerticalViewFactory viewFactory;

    public VerticalViewFactory getViewFactory() {
        return viewFactory;
    }

    public AtlasCache getCurrentMasterAtlasCache() {
        return currentMasterAtlasCache;
    }

    public AtlasCache getPodcastPlaylistAtlasCache() {
        return podcastPlaylistAtlasCache;
    }

    public AtlasCache getTitlesMasterAtlasCache() {
        return titlesMasterAtlasCache;
    }

    public HandlerWrapper getHandler() {
        return handler;
    }

    // ------------------------- actions -----------------------------

    public void scrollTo(VerticalUiLine line) {
        log("scroll-by-adSync");
        cancelAutoScrollTimer();
        autoScrollState = AUTO_SCROLL_START;

        scrollToItem(line.getPosition());
        startAutoScrollTimer();
    }

    /**
     * Asks the menu whether enough time has passed since the activity's last action. If so, the
     * last-action time is refreshed before the menu is closed, so later ticks measure from that
     * moment.
     */
    private void checkAutoCloseTimer() {
        if (getMenu().checkAutoCloseTimer(getMainActivity().getLastActionTime())) {
            getMainActivity().setLastActionTime(); // prevent forward execution
            getMenu().closeMenu();
        }
    }

    /**
     * The first tick comes after 2000 ms and then one every 1000 ms. The TimerTask only posts
     * autoScrollTimerTick to the handler, so the state machine itself never runs on the Timer
     * thread.
     */
    public void startAutoScrollTimer() {
        cancelAutoScrollTimer();
        autoScrollState = AUTO_SCROLL_START;
        autoScrollTimer = new Timer();
        autoScrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(autoScrollTimerTick);
            }
        }, 2000, 1000);
    }

    /**
     * Works out a pixel distance for smoothScrollBy by adding up the heights of lines whose type
     * has text visibility. With index -1 it aims for the next block start after the current line.
     * With a real index it scrolls by the height of the lines before that index, minus the height
     * already above the current line. A result of -1 scrolls back to position 0; any other result
     * of zero or less scrolls nothing.
     */
    private void scrollToItem(int index) {
        int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

        int itemCount = blockFactory.getAdapter().getItemCount();

        log("scroll to index: " + index);
        // findFirstVisibleItemPosition returns -1 when nothing is laid out, and positions can
        // differ from the adapter count, so both positions are clamped: -1 becomes 0, and 12 with
        // 10 items becomes 9.
        if (firstVisible < 0) {
            firstVisible = 0;
            log("FirstVisible less zero");
        }
        if (firstVisible >= itemCount) {
            log("FirstVisible Out of bound = " + firstVisible);
            firstVisible = itemCount - 1;
        }

        if (lastVisible < 0) {
            lastVisible = 0;
            log("LastVisible less zero");
        }
        if (lastVisible >= itemCount) {
            log("LastVisible Out of bound = " + lastVisible);
            lastVisible = itemCount - 1;
        }

        VerticalUiLine currentLine = (VerticalUiLine) blockFactory.getAdapter().getAllLines().get(firstVisible);
        VerticalUiLine lastVisibleLine = (VerticalUiLine) blockFactory.getAdapter().getAllLines().get(lastVisible);
        log("current line: " + currentLine.getPosition());

        // offset ends as a pixel distance, or -1 to scroll to the top. offset2 sums the
        // visible-type heights above the current line. currentOffset counts only those before the
        // first block start. offsetToEndOfLastItem collects the rest of the current block below
        // the current line.
        int offset = -1;

        int offsetToEndOfLastItem = 0;
        int offset2 = 0;
        int lastBlockStartIndex = -1;

        int currentOffset = 0;
        // Only lines whose type has text visibility count, so other line types add no distance.
        for (int i = 0; i < firstVisible; i++) {
            VerticalUiLine line = (VerticalUiLine) blockFactory.getAdapter().getAllLines().get(i);
            if (BlockFactory.getTextVisibilityFromLocalId(line.getType())) {
                offset2 += line.getLineHeight();
                if (line.isBlockStart() && lastBlockStartIndex == -1) {
                    lastBlockStartIndex = i;
                }
                if (lastBlockStartIndex == -1) {
                    currentOffset += line.getLineHeight();
                }
            }
        }


        // viewSize is how much of the first line is still on screen: its height plus its view's
        // top, which is zero or negative once the line is scrolled up. A height of 200 with a top
        // of -180 leaves 20.
        int viewSize = currentLine.getLineHeight();
        log("currentLineDisplayedHeight: " + viewSize);
        if (recyclerView.getLayoutManager().getItemCount() > 0) {
            View view = recyclerView.getLayoutManager().findViewByPosition(firstVisible);
            if (view != null) {
                viewSize += view.getTop();
            }
        }

        // If less than startNextItemOffset is left, the line counts as already passed and the next
        // one becomes current. For example, 20 pixels with a threshold of 30 moves on one line,
        // unless the current line is the last item.
        if (viewSize < startNextItemOffset) {
            if (firstVisible < blockFactory.getAdapter().getItemCount() - 1) {
                offset2 += currentLine.getLineHeight();
                if (currentLine.isBlockStart() && lastBlockStartIndex == -1) {
                    lastBlockStartIndex = firstVisible;
                }
                if (lastBlockStartIndex == -1) {
                    currentOffset += currentLine.getLineHeight();
                }

                firstVisible++;
                currentLine = (VerticalUiLine) blockFactory.getAdapter().getAllLines().get(firstVisible);
                viewSize = currentLine.getLineHeight();
                if (recyclerView.getLayoutManager().getItemCount() > 0) {
                    View view = recyclerView.getLayoutManager().findViewByPosition(firstVisible);
                    if (view != null) {
                        viewSize += view.getTop();
                    }
                }
            }
        }

        // Next-block mode walks forward from the line after the current one, adding the heights of
        // lines that do not start a block until a block start is found.
        if (index == -1) {
            for (int i = firstVisible + 1; i < recyclerView.getAdapter().getItemCount(); i++) {
                VerticalUiLine line = (VerticalUiLine) blockFactory.getAdapter().getAllLines().get(i);

                if (line != null && BlockFactory.getTextVisibilityFromLocalId(line.getType())) {
                    if (line.isBlockStart()) {
                        offset = i;
                        break;
                    } else {
                        offsetToEndOfLastItem += line.getLineHeight();
                    }
                }
            }
            // A fake-type line at the bottom of the screen also counts as having no next block.
            if (offset == -1 || BlockFactory.getLineTypeFromLocalId(lastVisibleLine.getType()) == BlockFactory.LineTypes.TYPE_FAKE) {
                // no next block: scroll back to the top
                offset = offset2 + currentLine.getLineHeight() + viewSize - currentOffset;
                offset = -1;
            } else {
                // Scrolls by what is left of the current line plus the lines in between, which
                // brings the next block start to the top; 20 pixels left plus two 150-pixel lines
                // gives 320.
                offset = offsetToEndOfLastItem + viewSize;
            }
        } else {
            // Explicit-index mode: the distance is relative to the current position. A target at
            // or above it gives zero or less and scrolls nothing, except an exact -1, which
            // scrolls to the top.
            int totalOffset = 0;
            if (recyclerView.getLayoutManager().getItemCount() > 0) {
                View view = recyclerView.getLayoutManager().findViewByPosition(0);
                if (view != null) {
                    int visibleHeight = viewSize + view.getTop();
                }
            }

            for (int i = 0; i < index; i++) {
                VerticalUiLine line = (VerticalUiLine) blockFactory.getAdapter().getAllLines().get(i);

                if (BlockFactory.getTextVisibilityFromLocalId(line.getType())) {
                    totalOffset += line.getLineHeight();
                }
            }

            offset = totalOffset - offset2;
        }

        if (offset > 0) {
            // Scrolls 3 dp further than the computed distance; at density 3.0 that is 9 extra
            // pixels.
            offset += (int) (context.getResources().getDisplayMetrics().density * 3f);

            recyclerView.smoothScrollBy(0, offset);

        } else if (offset == -1) {
            recyclerView.smoothScrollToPosition(0);
        }

        // Posted even when nothing scrolled, so NOOP always ends about 2 seconds after this call.
        handler.postDelayed(setStateAfterScroll, 2000);
    }

    /**
     * Does nothing when no timer is running. The field is set to null because a cancelled
     * java.util.Timer cannot schedule again, so startAutoScrollTimer must create a new one.
     */
    public void cancelAutoScrollTimer() {
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer = null;
        }
    }

    /**
     * Synchronized, so ids stay unique across threads; ids start at 1 and each call returns the
     * previous value plus one.
     */
    synchronized int getNextImageID() {
        return ++lastImageId;
    }

    /**
     * Taking a new id makes any load still pending for this view stale, because its callback
     * compares the id tag with the id it captured.
     */
    public void refreshImageBackground(ImageView imageView) {
        imageView.setTag(R.id.block_id_image, getNextImageID());
        imageView.setImageResource(R.drawable.loading);
    }

    public void refreshImageBackgroundForAd(ImageView imageView) {
        imageView.setTag(R.id.block_id_image, getNextImageID());
        imageView.setImageResource(R.drawable.ad_loading);
    }

    /**
     * Uses the decoder's not-available bitmap when the injected decoder is a TunekastImageDecoder,
     * and the bundled no_image drawable otherwise.
     */
    public void setImageToNoImage(ImageView imageView) {
        imageView.setTag(R.id.block_id_image, getNextImageID());
        if (imageDecoder instanceof TunekastImageDecoder) {
            imageView.setImageBitmap(((TunekastImageDecoder) imageDecoder).getNotAvailableBitmap());
        } else {
            imageView.setImageResource(R.drawable.no_image);
        }
    }

    /**
     * The no-cover URL and md5 come from the default shared preferences and are empty strings when
     * nothing has been saved.
     */
    public void setImageNoCover(AtlasCache cache, final ImageView imageView) {
        imageView.setTag(R.id.block_id_image, getNextImageID());

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String noCoverURL = defaultSharedPreferences.getString("SHARED_NO_COVER_FILE_NAME", "");
        String noCoverMD5 = defaultSharedPreferences.getString("SHARED_NO_COVER_FILE_MD5", "");

        cache.loadOrGetDrawable(noCoverURL, "nocover", noCoverMD5, null, null, true, null, new AtlasCache.LoadDrawableCallback() {
            @Override
            public void loaded(Drawable drawable, Object context) {
                imageView.setImageDrawable(drawable);
            }
        }, handler.getHandler());
    }

    /**
     * Skips the load when the view already shows an image with the same md5, compared ignoring
     * case; an empty md5 on either side always reloads. The new md5 is stored on the view whether
     * or not a load started.
     */
    public void checkAndLoadImage(String name, String imageUrl, String imageMd5, ImageView imageView, AtlasCache atlasCache, Integer width, Integer height, boolean noImageIfFail) {
        if (TextUtils.isEmpty(imageUrl)) {
            setImageToNoImage(imageView);
        } else {
            String currentImageMD5 = (String) imageView.getTag(R.id.vertical_ui_image_md5);
            boolean needToLoad = false;

            if (TextUtils.isEmpty(currentImageMD5) || TextUtils.isEmpty(imageMd5)) {
                needToLoad = true;
                // download new image
            } else {
                if (!currentImageMD5.equalsIgnoreCase(imageMd5)) {
                    needToLoad = true;
                    // download new image
                }
            }

            if (needToLoad) {
                refreshImageBackground(imageView);
                loadImage(name, imageUrl, imageMd5, imageView, atlasCache, width, height, noImageIfFail);
            }

            imageView.setTag(R.id.vertical_ui_image_md5, imageMd5);
        }
    }

    /**
     * Starts a load with a new request id and one retry, both stored as view tags that the
     * callback chain in internalLoadImage checks.
     */
    public void loadImage(final String name, final String url, final String md5, final ImageView imageView, final AtlasCache atlasCache, final Integer width, final Integer height, boolean setNoImageIfFail) {
        final int imageViewImageId = getNextImageID();

        if (log) {
            log("load image : " + ((!TextUtils.isEmpty(name)) ? ("<" + name + ">") : "<no name>") + ", md5=" + ((!TextUtils.isEmpty(md5)) ? ("<" + md5 + ">") : "<no md5>") + "url=" + url);
        }
        imageView.setTag(R.id.block_id_image, imageViewImageId);
        imageView.setTag(R.id.left_tries, MAX_LOAD_IMAGE_TRIES_COUNT);

        internalLoadImage(url, name, md5, imageView, atlasCache, width, height, imageViewImageId, setNoImageIfFail);
    }

    /**
     * Results come back through the handler and are applied only if the view's id tag still equals
     * this request's id, so a reused view never shows an old image. A null drawable moves down the
     * retry ladder held in the left_tries tag.
     */
    private void internalLoadImage(final String url, final String name, final String md5, final ImageView imageView, final AtlasCache atlasCache, final Integer width, final Integer height, final int imageViewImageId, final boolean setNoImageIfFail) {
        atlasCache.loadOrGetDrawable(url, name, md5, width, height, true, null, new AtlasCache.LoadDrawableCallback() {
            @Override
            public void loaded(final Drawable drawable, Object context) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A missing or non-Integer tag counts as -1, which never matches an issued
                        // id, since ids start at 1.
                        int localRandomNumber = imageView.getTag(R.id.block_id_image) instanceof Integer ? (Integer) imageView.getTag(R.id.block_id_image) : -1;
                        if (localRandomNumber == imageViewImageId) {
                            if (drawable != null) {
                                log("Loaded : " + name);
                                imageView.setImageDrawable(drawable);
                            } else {
                                log_w("Try to reload : " + name);
                                boolean needToLoadNoCover = false;
                                boolean proceedScenario = false;

                                // Ladder: a positive count is decremented and the URL retried
                                // after 500 ms without md5. A count of zero becomes -1 and falls
                                // back. A count below zero gives up. A view with no count tag is
                                // set to 0 and retried.
                                if (imageView.getTag(R.id.left_tries) instanceof Integer) {
                                    int left_tries = (Integer) imageView.getTag(R.id.left_tries);
                                    if (left_tries == 0) {
                                        imageView.setTag(R.id.left_tries, --left_tries);
                                        needToLoadNoCover = true;
                                        proceedScenario = true;
                                        log_w("Can't load image, use no cover for :" + name);
                                    } else if (left_tries < 0) {
                                        log_w("Can't load image. Skipping :" + name);
                                    } else {
                                        imageView.setTag(R.id.left_tries, --left_tries);
                                        proceedScenario = true;
                                    }
                                } else {
                                    imageView.setTag(R.id.left_tries, 0);
                                    proceedScenario = true;
                                }

                                if (proceedScenario) {
                                    if (needToLoadNoCover) {
                                        // setNoImageIfFail chooses the local not-available image.
                                        // Otherwise the no-cover image from preferences is loaded
                                        // the same way; its count is already negative, so a
                                        // further failure ends the chain.
                                        if (setNoImageIfFail) {
                                            setImageToNoImage(imageView);
                                        } else {
                                            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(VerticalUiController.this.context);
                                            final String noCoverURL = defaultSharedPreferences.getString("SHARED_NO_COVER_FILE_NAME", "");
                                            final String noCoverMD5 = defaultSharedPreferences.getString("SHARED_NO_COVER_FILE_MD5", "");
                                            VerticalUiController.this.handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The id is checked again when this runs, because
                                                    // the view may have been reused since the post.
                                                    int localImageId = (Integer) imageView.getTag(R.id.block_id_image);
                                                    if (localImageId == imageViewImageId) {
                                                        internalLoadImage(noCoverURL, "nocover", noCoverMD5, imageView, atlasCache, null, null, imageViewImageId, setNoImageIfFail);
                                                    }
                                                }
                                            }
                                            );
                                        }
                                    } else {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                int localImageId = (Integer) imageView.getTag(R.id.block_id_image);
                                                if (localImageId == imageViewImageId) {
                                                    internalLoadImage(url, name, null, imageView, atlasCache, width, height, imageViewImageId, setNoImageIfFail);
                                                }
                                            }
                                        }, 500);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }, handler.getHandler());
    }

    /**
     * Holds a view and the id given to it. The constructor writes that id into the view's tag, and
     * isImageNotUpdated stays true only until a later request replaces the tag.
     */
    private static class LoadDrawableContextHelper {
        public ImageView imageView;
        public int id;

        public LoadDrawableContextHelper(ImageView imageView, int id) {
            imageView.setTag(R.id.block_id_image, id);
            this.imageView = imageView;
            this.id = id;
        }

        public int getImageViewId() {
            Integer currentImageId = (Integer) imageView.getTag(R.id.block_id_image);
            // A view without the tag yields -1.
            return (currentImageId != null) ? currentImageId : -1;
        }

        public boolean isImageNotUpdated() {
            return (id == getImageViewId());
        }
    }

    public void registerActivityListener(ActivityListener listener) {
        activityListeners.add(listener);
    }

    public void unregisterActivityListener(ActivityListener listener) {
        activityListeners.remove(listener);
    }

    /**
     * Stops auto-scroll and cancels pending loads in all three caches before telling the
     * listeners.
     */
    public void onPauseActivity(Activity activity) {
        cancelAutoScrollTimer();
        atlasCancellAll();
        for (ActivityListener activityListener : activityListeners) {
            activityListener.onPause(activity);
        }
    }

    private void atlasCancellAll() {
        currentMasterAtlasCache.cancelAll();
        podcastPlaylistAtlasCache.cancelAll();
        titlesMasterAtlasCache.cancelAll();
    }

    private void atlasActivate() {
        currentMasterAtlasCache.activate();
        podcastPlaylistAtlasCache.activate();
        titlesMasterAtlasCache.activate();
    }

    /**
     * The reverse of onPauseActivity: the timer restarts from START, the caches are reactivated,
     * the listeners are told, and then metadata is requested from the media service.
     */
    public void onResumeActivity(Activity activity) {

        startAutoScrollTimer();

        atlasActivate();

        for (ActivityListener activityListener : activityListeners) {
            activityListener.onResume(activity);
        }
        context.getAudioServiceController().getMediaServiceFacade().requestMetadataEnabled();
    }

    /**
     * Style 1 reads from the current-master cache and every other style from the podcast playlist
     * cache; this method never returns the titles cache.
     */
    public AtlasCache getAtlasForViewStyle(int viewStyle) {
        return viewStyle == 1 ? currentMasterAtlasCache : podcastPlaylistAtlasCache;
    }

    /**
     * Detaching the adapter releases the list's views from it; initialized goes to false, so
     * isInitialized reports false until the next initialize.
     */
    @Override
    public void dispose() {
        cancelAutoScrollTimer();

        if (recyclerView.getAdapter() != null) {
            recyclerView.setAdapter(null);
        }

        blockFactory.dispose();

        activityListeners.clear();
        initialized = false;
    }

    @Override
    public int getName() {
        return 4;
    }

    public InterstitialController getInterstitialController() {
        return interstitialController;
    }

    public AdSyncController getAdSyncController() {
        return adSyncController;
    }

    public AdMarvelRequestController getAdMarvelRequestController() {
        return adMarvelRequestController;
    }

    // ---------------------------

    private class PageMasterModelAdapter implements ModelAdapter<PageMaster> {
        private String url;
        private int interval;

        public PageMasterModelAdapter(String url, int defaultPageMasterUpdateInterval) {
            this.url = url;
            this.interval = defaultPageMasterUpdateInterval;
        }

        @Override
        public int getPollingTime(PageMaster data) {
            return interval;
        }

        @Override
        public String getPollingUrl(PageMaster data) {
            return url;
        }

        @Override
        public void load(String url, int caseOfLoading, DataCallback<PageMaster> callback) {
            mirabexHttpUtils.getPageMaster(url, handler, callback);
        }

        /**
         * Compares items md5 ignoring case. A first non-null value counts as an update; a value
         * turning null, or both values being null, does not.
         */
        @Override
        public boolean isUpdated(PageMaster olfValue, PageMaster newValue) {
            if (olfValue != null && newValue != null) {
                return !olfValue.getItemsMd5().equalsIgnoreCase(newValue.getItemsMd5());
            } else {
                if (olfValue == null && newValue != null) {
                    return true;
                } else {
                    if (olfValue != null && newValue == null) {
                        return false;
                    }
                }
            }

            return false;
        }

        @Override
        public void loadAdditionalContent(PageMaster data, int caseOfLoading, Runnable callback) {
            // no additional for PageMaster
            callback.run();
        }
    }

    /**
     * Takes raw touch events; on ACTION_UP during a menu swipe it settles the menu with zero
     * velocity, clears both direction flags and reports the event as consumed.
     */
    public boolean checkUpPressedAction(MotionEvent event) {
        boolean result = false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isMenuSwiped) {
                getMenu().completeSwipe(0);
                isMenuSwiped = false;
                isCellsSwiped = false;
                result = true;
            }
        }

        return (result);
    }

    /**
     * Uses the same md5 check as checkAndLoadImage, but passes a LoadDrawableContextHelper to the
     * cache as its context and checks that helper in the callback. A failed load shows the
     * not-available image straight away, with no retry ladder.
     */
    public void newLoadImage(String name, final String imageUrl, String imageMd5, final ImageView imageView, AtlasCache atlasCache, Integer width, Integer height) {
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setTag(R.id.block_id_image, getNextImageID());
            if (imageDecoder instanceof TunekastImageDecoder) {
                imageView.setImageBitmap(((TunekastImageDecoder) imageDecoder).getNotAvailableBitmap());
            } else {
                imageView.setImageResource(R.drawable.no_image);
            }
        } else {

            String currentImageMD5 = (String) imageView.getTag(R.id.vertical_ui_image_md5);
            boolean needToLoad = false;

            if (TextUtils.isEmpty(currentImageMD5) || TextUtils.isEmpty(imageMd5)) {
                needToLoad = true;
                // download new image
            } else {
                if (!currentImageMD5.equalsIgnoreCase(imageMd5)) {
                    needToLoad = true;
                    // download new image
                }
            }

            if (needToLoad) {
                final LoadDrawableContextHelper helper = new LoadDrawableContextHelper(imageView, getNextImageID());

                imageView.setImageResource(R.drawable.loading);

                atlasCache.loadOrGetDrawable(imageUrl, name, imageMd5, width, height, false, helper, new AtlasCache.LoadDrawableCallback() {
                    @Override
                    public void loaded(final Drawable drawable, Object context) {
                        final LoadDrawableContextHelper localContext = (LoadDrawableContextHelper) context;

                        if (localContext.isImageNotUpdated()) {
                            if (drawable != null) {
                                localContext.imageView.setImageDrawable(drawable);
                            } else {
                                // A fresh id is taken before the fallback is shown, so no other
                                // pending result for this view can replace it.
                                localContext.imageView.setTag(R.id.block_id_image, getNextImageID());
                                if (imageDecoder instanceof TunekastImageDecoder) {
                                    localContext.imageView.setImageBitmap(((TunekastImageDecoder) imageDecoder).getNotAvailableBitmap());
                                } else {
                                    localContext.imageView.setImageResource(R.drawable.no_image);
                                }
                            }
                        }

                    }
                }

                        , getHandler().getHandler());
            }
        }
    }

    public void log(String message) {
        if (log) {
            LogFactory.get().i(VerticalUiController.class, message);
        }
    }

    public void log_w(String message) {
        if (log) {
            LogFactory.get().w(VerticalUiController.class, message);
        }
    }

    /**
     * Direction lock for the current touch: set in onScroll and cleared by onDown, onFling,
     * onSingleTapUp and checkUpPressedAction.
     */
    private boolean isMenuSwiped = false;
    private boolean isCellsSwiped = false;

    /**
     * In pixels; zero until initialize sets it from the screen width.
     */
    float threshold = 0;
}
