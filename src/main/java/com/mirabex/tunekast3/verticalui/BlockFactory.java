/*
 * Turns a page description into rows for a vertical recycler list and loads each block's content
 * in the background. Each page item's layout name is looked up in a name-to-type table, and each
 * type maps to a controller class; one controller is cached per type. createAdapterFromPageMaster
 * builds block data through those controllers, flattens their lines into a
 * MainScreenRecyclerAdapter, then calls startLoadContent. startLoadContent runs each block's
 * preload on a small thread pool and tracks completion with a shared countdown. Row view types are
 * four bytes packed into one int by getLocalId and read back by the static decoders.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

public class BlockFactory extends VerticalViewFactory {
    /**
     * Size of the fixed pool in startLoadContent. The completion waiter also takes one of these
     * threads while it polls.
     */
    private static final int MAX_LOAD_CONTENT_THREADS = 3;
    /**
     * Milliseconds the completion waiter sleeps between checks of the countdown, so finishing is
     * noticed up to about this late.
     */
    private static final int WAIT_LOAD_COMPLETE_DELAY = 200;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private ParserFactory parserFactory;
    @Inject
    private AdSyncController adSyncController;
    @Inject
    private VerticalUiController verticalUiController;

    /**
     * Every adapter notification is posted through this handler instead of being run on the thread
     * that asks for it.
     */
    private HandlerWrapper handler;
    private MainActivity context;
    private MainScreenRecyclerAdapter adapter;
    /**
     * Controller class registered for each block type id, filled by fillBlockTypes; one class may
     * serve several ids.
     */
    private HashMap<Integer, Class> controllerClassesByType = new HashMap<>();
    /**
     * Lower-case layout name to block type id; lookups lowercase the incoming name first, so
     * matching ignores case.
     */
    private HashMap<String, Integer> controllerTypesByName = new HashMap<>();
    /**
     * Cache of one live controller per type id, so every page item of that type shares it.
     */
    private HashMap<Integer, BlockItemController> blockControllersByType = new HashMap<>();
    /**
     * Source of ids for getNextBlockDataId; atomic, so concurrent callers never get the same
     * number.
     */
    protected AtomicInteger blockDataCounter = new AtomicInteger();
    private LinearLayoutManager linearLayoutManager;
    /**
     * Pool of the current load, replaced by each startLoadContent and cleared when that load ends
     * or is stopped.
     */
    private ExecutorService threadPool;
    /**
     * Countdown of blocks not yet preloaded in the current load; a new AtomicInteger is made per
     * load.
     */
    private AtomicInteger loadingContentCounter;

    /**
     * One reusable notification task; the null check covers a post made before any adapter exists.
     */
    private Runnable postNotify = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    public BlockFactory(MainActivity context, HandlerWrapper handler) {
        super(context);
        loadingContentCounter = new AtomicInteger();
        this.handler = handler;
        this.context = context;
        // Injection happens here, before fillBlockTypes and before any getter returns an injected
        // field.
        RoboGuice.injectMembers(context, this);

        fillBlockTypes();
    }

    public int getNextBlockDataId() {
        // Pre-increments, so the first id handed out is 1 and zero is never returned.
        return blockDataCounter.incrementAndGet();
    }

    /**
     * Returns UNDEFINED (0) for a null or empty name and UNKNOWN (10) for a name with no entry;
     * "Weather_RSS", for example, lowercases to the weather entry and gives 12.
     */
    public int getContentBlockTypeByName(String name) {
        int result = BlockContentTypes.UNKNOWN;
        if (TextUtils.isEmpty(name)) {
            return BlockContentTypes.UNDEFINED;
        }
        name = name.toLowerCase();
        Integer id = controllerTypesByName.get(name);
        if (id != null) {
            result = id;
        }
        return result;
    }

    public Context getContext() {
        return context;
    }

    public void registerBlockType(Integer type, Class blockClass) {
        controllerClassesByType.put(type, blockClass);
    }

    public HandlerWrapper getHandler() {
        return handler;
    }

    /**
     * Looks in the cache first; on a miss it builds the registered class with its no-argument
     * constructor, initializes it with this factory and the type, then caches it. Types sharing a
     * class, such as the three RSS types, still each get their own instance. An unregistered type
     * returns null, and nothing is cached when creation fails, so the next call tries again.
     */
    public BlockItemController getOrCreateBlockControllerForType(int controllerType) {
        BlockItemController controller = blockControllersByType.get(controllerType);
        if (controller == null) {
            Class controllerClass = controllerClassesByType.get(controllerType);
            if (controllerClass != null) {
                try {
                    controller = (BlockItemController) controllerClass.newInstance();
                    controller.initialize(this, controllerType);
                    blockControllersByType.put(controllerType, controller);
                } catch (Exception ex) {
                    LogFactory.get().e(BlockFactory.class, "Fail to create block controller for type : " + controllerType, ex);
                }
            }
        }

        return controller;
    }

    /**
     * Resolves the name through the same lower-case table, then delegates; an empty or unmapped
     * name yields null rather than a controller.
     */
    public BlockItemController getOrCreateBlockControllerForType(String typeName) {
        BlockItemController controller = null;
        if (!TextUtils.isEmpty(typeName)) {
            typeName = typeName.toLowerCase();
            Integer controllerType = controllerTypesByName.get(typeName);
            if (controllerType != null) {
                controller = getOrCreateBlockControllerForType(controllerType);
            }
        }
        return controller;
    }

    /**
     * Builds block data in page-item order, skipping items whose layout name has no controller,
     * and always appends the fake block last. Lines are then concatenated block by block, so a
     * block's rows stay together. The adapter is created with these lines before loading starts,
     * and the finish task reads the adapter field when it runs, so it notifies whichever adapter
     * is current at that moment.
     */
    public void createAdapterFromPageMaster(PageMaster pageMaster) {
        ArrayList<VereticalUiBlockData> blocks = new ArrayList<>();

        VerticalUiLine errorLine = createErrorLine();

        for (PageMasterItem pageItem : pageMaster.getPageItems()) {
            String blockType = pageItem.getLayoutContent();
            BlockItemController blockController = getOrCreateBlockControllerForType(blockType);
            if (blockController != null) {

                // Called for every page item, so a controller shared by several items receives
                // this call once per item.
                blockController.registerActivityListener(verticalUiController);

                VereticalUiBlockData blockData = blockController.createBlockData(pageItem);
                if (blockData != null) {
                    blocks.add(blockData);
                } else {
                    LogFactory.get().e(BlockFactory.class, "fail to create block for type = " + blockType);
                }
            }
        }

        // The cast depends on FAKE being registered to FakeBlockController in fillBlockTypes.
        FakeBlockController fakeBlockController = (FakeBlockController) getOrCreateBlockControllerForType(BlockContentTypes.FAKE);
        if (fakeBlockController != null) {
            fakeBlockController.setPageMaster(pageMaster);
            // Passes no page item; the fake block's content comes from the page master set just
            // above.
            VereticalUiBlockData blockData = fakeBlockController.createBlockData(null);
            blocks.add(blockData);
        }
        ArrayList<VerticalUiLine> lines = new ArrayList<>();
        for (VereticalUiBlockData data : blocks) {
            ArrayList<VerticalUiLine> blockLines = data.getLines();
            lines.addAll(blockLines);
        }

        adapter = new MainScreenRecyclerAdapter(context, lines, this);
        adapter.setErrorFakeBlockLine(errorLine);
        startLoadContent(blocks, new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

        System.gc();

    }

    public MainScreenRecyclerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Builds a standalone row with id 0, data index 0, zero height and no controller or view
     * holder, handed to the adapter separately from the block lines.
     */
    private VerticalUiLine createErrorLine() {
        VerticalUiLine errorLine = new VerticalUiLine();

        errorLine.setDataIndex(0);
        errorLine.setData(null);
        errorLine.setLineStyle(1);
        errorLine.setBlockStart(true);
        errorLine.setType(getLocalId(false, 1, BlockContentTypes.UNKNOWN, LineTypes.TYPE_ERROR_FAKE));
        errorLine.setController(null);
        errorLine.setLineHeight(0);
        errorLine.setViewHolder(null);
        errorLine.setId(0);

        return errorLine;
    }

    /**
     * shutdown lets running and queued preloads finish but accepts nothing new. Zeroing the
     * countdown makes a waiting finish task see completion on its next check and post its
     * runnable, and the decrement loop in LoadContentRunnable leaves a zero count alone.
     */
    public void stopLoadData() {
        if (threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }
        loadingContentCounter.set(0);
    }

    public void notifyAdapterDataChanged() {
        // Goes through the handler, so worker threads such as preload tasks can ask for a refresh.
        handler.post(postNotify);
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return mirabexHttpUtils;
    }

    public MainActivity getMainActivity() {
        return context;
    }

    /**
     * Fetched from the activity on each call, not from the injected verticalUiController field.
     */
    public VerticalUiController verticalUi() {
        return context.getVerticalUiController();
    }

    public ParserFactory getParserFacory() {
        return parserFactory;
    }

    public AdSyncController getAdSyncController() {
        return adSyncController;
    }

    public LinearLayoutManager getLayoutManager() {
        return linearLayoutManager;
    }

    public void setLayoutManager(LinearLayoutManager linearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager;
    }

    /**
     * An empty list sets the countdown to 0, so the finish task posts on its first check. With
     * five blocks the countdown starts at 5; the fixed pool starts tasks in submission order, so
     * the finish task takes a thread only after every preload has started. It posts once all five
     * have counted down.
     */
    public void startLoadContent(ArrayList<VereticalUiBlockData> blocks, final Runnable onFinishRunnable) {
        if (threadPool != null) {
            // shutdown() refuses new tasks but lets queued and running tasks finish, and those
            // tasks decrement the counter of their own load.
            threadPool.shutdown();
        }

        threadPool = Executors.newFixedThreadPool(MAX_LOAD_CONTENT_THREADS);
        // Local copies pin this load's pool and counter, so the waiter keeps watching them even
        // after a later call replaces the fields.
        final ExecutorService pool = threadPool;
        loadingContentCounter = new AtomicInteger(blocks.size());
        final AtomicInteger counter = loadingContentCounter;

        for (int i = 0; i < blocks.size(); i++) {
            threadPool.submit(new LoadContentRunnable(blocks.get(i)));
        }
        if (onFinishRunnable != null) {
            // waits until every block has been preloaded, then notifies on the handler
            threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    boolean allItemsLoaded = false;
                    do {
                        if (counter.get() == 0) {
                            allItemsLoaded = true;
                            // Posted through the handler instead of being run here on the pool
                            // thread.
                            handler.post(onFinishRunnable);
                            pool.shutdown();
                            // Clears the field only if no newer load has replaced it, so a later
                            // load's pool is never dropped here.
                            if (threadPool == pool) {
                                threadPool = null;
                            }
                        } else {
                            try {
                                Thread.sleep(WAIT_LOAD_COMPLETE_DELAY);
                            } catch (InterruptedException ie) {
                                // The loop continues after an interruption and keeps polling until
                                // the count reaches zero.
                                LogFactory.get().w(BlockFactory.class, "Load data was interrupted.", ie);
                            }
                        }
                    } while (!allItemsLoaded);
                }
            });
        }
    }

    /**
     * Clears every cached controller and stops the current pool without interrupting running
     * tasks; the cache map itself keeps its entries.
     */
    public void dispose() {
        for(BlockItemController controller : blockControllersByType.values()) {
            controller.clear();
        }
        if (threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }
    }

    /**
     * Preloads one block on a pool thread and counts it down when done.
     */
    private class LoadContentRunnable implements Runnable {
        private VereticalUiBlockData data;
        /**
         * Captured when the task is constructed, so it counts down the load it was submitted to,
         * not a later one.
         */
        private final AtomicInteger counter = loadingContentCounter;

        public LoadContentRunnable(VereticalUiBlockData data) {
            this.data = data;
        }

        @Override
        public void run() {
            try {
                // The block's own controller does the loading; which controller that is was fixed
                // when the block data was created.
                data.controller.preloadData(data);
            } catch (Exception ex) {
                LogFactory.get().e(BlockFactory.class, "Preload Content error", ex);
            } finally {
                int count = counter.get();
                // Compare-and-set decrement that never goes below zero: from 2 it goes to 1, but
                // after stopLoadData has set 0 the loop exits without a change.
                while (count > 0 && !counter.compareAndSet(count, count - 1)) {
                    count = counter.get();
                }
            }
        }
    }

    /**
     * Fills the name table first, then the class table; a name whose type has no class resolves to
     * a type but produces no controller.
     */
    private void fillBlockTypes() {
        controllerTypesByName.put(BlockContentTypes.NAME_CURRENT_PLAYING, BlockContentTypes.CURRENT_PLAYING);
        controllerTypesByName.put(BlockContentTypes.NAME_MAIN_PLAYLIST, BlockContentTypes.MAIN_PLAYLIST);
        controllerTypesByName.put(BlockContentTypes.NAME_PODCAST, BlockContentTypes.PODCAST);
        controllerTypesByName.put(BlockContentTypes.NAME_AD, BlockContentTypes.AD);
        controllerTypesByName.put(BlockContentTypes.NAME_RSS, BlockContentTypes.RSS);
        controllerTypesByName.put(BlockContentTypes.NAME_RSS_WEATHER, BlockContentTypes.RSS_WEATHER);
        controllerTypesByName.put(BlockContentTypes.NAME_RSS_TRAFFIC, BlockContentTypes.RSS_TRAFFIC);
        controllerTypesByName.put(BlockContentTypes.NAME_RSS_TEXT, BlockContentTypes.RSS_TEXT);
        controllerTypesByName.put(BlockContentTypes.NAME_RSS_TEXT_IMAGE, BlockContentTypes.RSS_TEXT_IMAGE);
        // A second spelling that resolves to the same type as the previous entry.
        controllerTypesByName.put(BlockContentTypes.NAME_RSS_IMAGE_TEXT, BlockContentTypes.RSS_TEXT_IMAGE);
        controllerTypesByName.put(BlockContentTypes.NAME_EXTERNAL, BlockContentTypes.EXTERNAL);
        controllerTypesByName.put(BlockContentTypes.NAME_MEDIA, BlockContentTypes.MEDIA);
        controllerTypesByName.put(BlockContentTypes.NAME_WHATS_PLAYING, BlockContentTypes.WHATS_PLAYING);
        // The "webview" name resolves to WEB_CONTENT (9); the WEB_VIEW id (8) gets neither a name
        // nor a class here.
        controllerTypesByName.put(BlockContentTypes.NAME_WEB_VIEW, BlockContentTypes.WEB_CONTENT);
        controllerTypesByName.put(BlockContentTypes.NAME_TESTING, BlockContentTypes.TESTING);

        //init block controller factory
        this.registerBlockType(BlockContentTypes.CURRENT_PLAYING, CurrentPlayingBlockController.class);
        this.registerBlockType(BlockContentTypes.MAIN_PLAYLIST, PlaylistBlockController.class);
        this.registerBlockType(BlockContentTypes.PODCAST, PodcastBlockController.class);
        this.registerBlockType(BlockContentTypes.AD, AdBlockController.class);
        this.registerBlockType(BlockContentTypes.RSS, RssBlockController.class);
        this.registerBlockType(BlockContentTypes.RSS_WEATHER, RssBlockController.class);
        this.registerBlockType(BlockContentTypes.RSS_TRAFFIC, RssBlockController.class);
        this.registerBlockType(BlockContentTypes.EXTERNAL, WebViewBlockController.class);
        this.registerBlockType(BlockContentTypes.MEDIA, WebViewBlockController.class);
        this.registerBlockType(BlockContentTypes.RSS_TEXT, TextRssBlockController.class);
        this.registerBlockType(BlockContentTypes.RSS_TEXT_IMAGE, RssTextImageBlockController.class);
        this.registerBlockType(BlockContentTypes.WHATS_PLAYING, PlaylistBlockController.class);
        this.registerBlockType(BlockContentTypes.WEB_CONTENT, WebViewBlockController.class);
        this.registerBlockType(BlockContentTypes.FAKE, FakeBlockController.class);


        try {
            // Looked up by name in this package at run time; when the class is absent, forName
            // throws, the warning below is logged and TESTING stays unregistered.
            Class testingBlockClass = Class.forName(WebViewBlock.class.getPackage().getName() + ".TestingBlockController");

            if (testingBlockClass != null) {
                this.registerBlockType(BlockContentTypes.TESTING, testingBlockClass);
            }

        } catch (Exception ex) {
            LogFactory.w("Fail to register Testing block", ex);
        }

    }

    public static int getLocalId(boolean with_text, int itemsCount, int type, int line_type) {
        // Packs four fields into one int, a byte each: line_type in bits 0-7, type in 8-15,
        // itemsCount in 16-23 and with_text as bit 24. Each field must stay within 0..255;
        // because the parts are added, a larger value carries into the next field. Example from
        // createErrorLine: 9 + (10 << 8) + (1 << 16) = 9 + 2560 + 65536 = 68105.
        return line_type + (type << 8) + (itemsCount << 16) + ((with_text ? 1 : 0) << 24);
    }

    /**
     * True only when the top byte is exactly 1; for 68105 that byte is 0, so false.
     */
    public static boolean getTextVisibilityFromLocalId(int id) {
        int v = (id >> 24) & 0xff;
        return v == 1;
    }

    public static int getItemsCountFromLocalId(int id) {
        // Reads back the third byte, which getLocalId fills from its itemsCount argument.
        return (id >> 16) & 0xff;
    }

    /**
     * For 68105, shifting gives 266, and masking keeps 10, the UNKNOWN type.
     */
    public static int getItemTypeFromLocalId(int id) {
        return (id >> 8) & 0xff;
    }

    /**
     * For 68105 the low byte is 9, the error-fake line type.
     */
    public static int getLineTypeFromLocalId(int id) {
        return id & 0xff;
    }

    /**
     * Block type ids; they key both controller maps and go into the type byte of getLocalId, so
     * each must stay within 0..255.
     */
    public static class BlockContentTypes {
        public static final int UNDEFINED           = 0;
        public static final int CURRENT_PLAYING     = 1;
        public static final int MAIN_PLAYLIST       = 2;
        public static final int PODCAST             = 3;
        public static final int AD                  = 4;
        public static final int RSS                 = 5;
        public static final int RSS_TEXT            = 6;
        public static final int WHATS_PLAYING       = 7;
        public static final int WEB_VIEW            = 8;
        public static final int WEB_CONTENT         = 9;
        public static final int UNKNOWN             = 10;
        public static final int TESTING             = 11;
        public static final int RSS_WEATHER         = 12;
        public static final int RSS_TRAFFIC         = 13;
        public static final int RSS_TEXT_IMAGE      = 14;
        public static final int EXTERNAL            = 15;
        public static final int MEDIA               = 16;
        public static final int FAKE                = 17;


        /**
         * Names are stored already lowercased to match the lowercasing done on every lookup.
         */
        public static final String NAME_CURRENT_PLAYING         = "current_playing".toLowerCase();
        public static final String NAME_MAIN_PLAYLIST           = "main_scrn_playlist".toLowerCase();
        public static final String NAME_PODCAST                 = "podcast".toLowerCase();
        public static final String NAME_AD                      = "ad".toLowerCase();
        public static final String NAME_RSS                     = "rss".toLowerCase();
        public static final String NAME_RSS_WEATHER             = "weather_rss".toLowerCase();
        public static final String NAME_RSS_TRAFFIC             = "traffic_rss".toLowerCase();
        public static final String NAME_RSS_TEXT                = "rss_text".toLowerCase();
        public static final String NAME_RSS_TEXT_IMAGE          = "rss_text_image".toLowerCase();
        public static final String NAME_RSS_IMAGE_TEXT          = "rss_image_text".toLowerCase();
        public static final String NAME_EXTERNAL                = "external".toLowerCase();
        public static final String NAME_MEDIA                   = "media".toLowerCase();
        public static final String NAME_WHATS_PLAYING           = "whats_playing".toLowerCase();
        public static final String NAME_WEB_VIEW                = "webview".toLowerCase();
        public static final String NAME_TESTING                 = "testing".toLowerCase();
    }

    /**
     * Row kinds numbered consecutively from 0; a value lands in the low byte of getLocalId, so the
     * list must stay under 256 entries.
     */
    public static class LineTypes {
        public static final int TYPE_CURRENT_MASTER      = 0;
        public static final int TYPE_PLAYLIST_CELL      = TYPE_CURRENT_MASTER + 1;
        public static final int TYPE_COMMON_TITLE       = TYPE_PLAYLIST_CELL + 1;
        public static final int TYPE_COMMON_MORE        = TYPE_COMMON_TITLE + 1;
        public static final int TYPE_AD_CELL            = TYPE_COMMON_MORE + 1;
        public static final int TYPE_RSS_CELL           = TYPE_AD_CELL + 1;
        public static final int TYPE_TEXT_RSS_CELL      = TYPE_RSS_CELL + 1;
        public static final int TYPE_RSS_TEXT_IMAGE_CELL= TYPE_TEXT_RSS_CELL + 1;
        public static final int TYPE_FAKE               = TYPE_RSS_TEXT_IMAGE_CELL + 1;
        public static final int TYPE_ERROR_FAKE         = TYPE_FAKE + 1;
        public static final int TYPE_WEBVIEW_CELL       = TYPE_ERROR_FAKE + 1;
        public static final int TYPE_SHARE_WITH_TWITTER = TYPE_WEBVIEW_CELL + 1;
        public static final int TYPE_SHARE_WITH_FACEBOOK= TYPE_SHARE_WITH_TWITTER + 1;

        public static final int TYPE_TESTING_BLOCK      = TYPE_SHARE_WITH_FACEBOOK + 1;


        /**
         * Gives a readable label for a line type, and "unknown" for any value not listed.
         */
        public static String name(int type) {
            String result = "unknown";
            if (type == TYPE_CURRENT_MASTER) {
                result = "current_master";
            } else if (type == TYPE_PLAYLIST_CELL) {
                result = "playlist_cell";
            } else if (type == TYPE_COMMON_TITLE) {
                result = "common_title";
            } else if (type == TYPE_COMMON_MORE) {
                result = "common_more";
            } else if (type == TYPE_AD_CELL) {
                result = "ad_cell";
            } else if (type == TYPE_RSS_CELL) {
                result = "rss_cell";
            } else if (type == TYPE_TEXT_RSS_CELL) {
                result = "text_rss_cell";
            } else if (type == TYPE_RSS_TEXT_IMAGE_CELL) {
                result = "rss_text_image_cell";
            } else if (type == TYPE_FAKE) {
                result = "fake";
            } else if (type == TYPE_WEBVIEW_CELL) {
                result = "webview_cell";
            } else if (type == TYPE_SHARE_WITH_TWITTER) {
                result = "twitter_share";
            } else if (type == TYPE_SHARE_WITH_FACEBOOK) {
                result = "facebook_share";
            } else if (type == TYPE_TESTING_BLOCK) {
                result = "test_cell";
            } else if (type == TYPE_ERROR_FAKE) {
                result = "error_fake";
            }
            return  result;
        }
    }

    /**
     * Social and news source kinds; the values are separate codes, not ordered or packed like the
     * types above.
     */
    public static class LayoutContentTypes {
        public static final int TYPE_UNDEFINED      = 0;

        public static final int TYPE_FACEBOOK       = 10;
        public static final int TYPE_INSTAGRAM      = 30;
        public static final int TYPE_TWITTER        = 20;
        public static final int TYPE_PINTEREST      = 40;
        public static final int TYPE_YOUTUBE        = 50;
        public static final int TYPE_NEWS           = 60;
        public static final int TYPE_LOCAL_NEWS     = 70;



        /**
         * Matches ignoring case and returns TYPE_UNDEFINED (0) for anything unlisted, for example
         * "TikTok"; type must not be null, since toLowerCase is called on it directly.
         */
        public static int fromString(String type) {
            int result = TYPE_UNDEFINED;

            switch (type.toLowerCase()) {
                case "facebook": {
                    result = TYPE_FACEBOOK;
                } break;
                case "instagram": {
                    result = TYPE_INSTAGRAM;
                } break;
                case "twitter": {
                    result = TYPE_TWITTER;
                } break;
                case "pinterest": {
                    result = TYPE_PINTEREST;
                } break;
                case "youtube": {
                    result = TYPE_YOUTUBE;
                } break;
                case "news": {
                    result = TYPE_NEWS;
                } break;
                case "local_news": {
                    result = TYPE_LOCAL_NEWS;
                } break;
            }

            return result;
        }
    }
}
