/*
 * Replaces a station's page master with a generated one, so the vertical UI can be tested with
 * data that changes on each load. Point 2050 remembers the real page-master URL and points the
 * profile at test point 7300. Each load of 7300 copies the real page master, which is fetched once
 * and cached, then renames its items, trims the list and tags its items md5 with the load count.
 * Point 5411 adds an entry to the testing block and records the handler the fetch uses, while
 * points 100 and 502 capture the main activity and switch on the test features.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.PageMasterParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.verticalui.TestingBlock;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

public class VerticalUiTester extends SimpleTester {



    @Inject
    private VerticalUiController verticalUiController;
    @Inject
    private ParserFactory parserFactory;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;


    private MainActivity mainActivity;
    private HandlerWrapper handler;

    /**
     * Cached real page master; it stays null until a fetch succeeds, so a failed fetch is retried
     * on the next load.
     */
    private PageMaster internal_PageMaster = null;
    private String originalPageMasterUrl;
    private Context context;

    public VerticalUiTester (TestingHelper testingHelper, Context context) {
        super(testingHelper);
        RoboGuice.injectMembers(context, this);
        this.context = context;


    }

    @Override
    public void executeTest (int testPoint, Object... params) {
        switch (testPoint){
            case 100:
                Activity act = (Activity) params[0];
                if (act instanceof MainActivity){
                    this.mainActivity = (MainActivity)act;
                }
                break;
            case 502:
                testingHelper.switchFeature(TestingHelper.FEATURE_TEST_BLOCK, true);
                testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
                break;
        }
    }
    /**
     * Counts loads of point 7300; the first load sees 1.
     */
    private AtomicInteger loadCounter = new AtomicInteger();
    @Override
    public Object prepareTestData (int testPoint, Object model, Object... args) {

        switch (testPoint){
            case 2050:
                // remember the real page master url and redirect to the test point
                StationProfile stationProfile = ((StationProfile)model);
                String pageMasterUrl = stationProfile.getPageMasterUrl();
                // Test URIs are skipped so that a profile already redirected does not overwrite
                // the real URL with the redirect.
                if (!testingHelper.isTestUri(pageMasterUrl)){
                    originalPageMasterUrl =  pageMasterUrl;
                }
                stationProfile.setPageMasterUrl(testingHelper.testUriForPoint(7300));
                model = stationProfile;
                break;
                case 7300:

                    int counter = loadCounter.incrementAndGet();
                    StringBuilder sb = (StringBuilder) model;

                    createPageMasterModel(sb, counter);

                    break;

            case 5411:
                // The model is the number of testing items so far, so adding one item means
                // returning that number plus one.
                int testBlocksCount = (Integer)model;

                TestingBlock block = (TestingBlock)args[0];

                LinearLayout blocksContainer = (LinearLayout) args[1];
                // Kept for getModel, which passes it to the page-master fetch.
                handler = (HandlerWrapper) args[2];
                block.createTestingItem(blocksContainer, "Vertical Ui - Remove all", new Runnable() {
                    @Override
                    public void run () {
                    }
                });
                model = testBlocksCount+1;

                break;
        }
        return model;
    }

    private void createPageMasterModel (StringBuilder sb, int counter) {

        PageMasterParser parser = (PageMasterParser)parserFactory.getParser(PageMaster.class);
        // Serializing the cached master and parsing it back yields a separate model, so the edits
        // below leave the cache as fetched.
        String modelData = parser.serialize(getModel(), null).toString();
        PageMaster model = parser.parse(modelData);

        for (int i = 0; i < model.getPageItems().size(); i++) {
            ((PageMasterItem) model.getPageItems().get(i)).setLayoutTitle("Test Item - "+i+", Counter : "+counter);
        }

        // Load 1 keeps at most 4 items and load 2 at most 5, so the list grows by one per load
        // until it reaches the real size.
        while (model.getPageItems().size() > loadCounter.get() + 3){
            model.getPageItems().remove(model.getPageItems().size() - 1);
        }

        String itemsMd5 = model.getItemsMd5();
        // Drops any prefix up to the first dash and then prefixes the current counter: on load 2,
        // abc becomes 2-abc and 7-abc also becomes 2-abc, so the md5 differs on every load.
        int i = itemsMd5.indexOf("-");
        if (i>=0){
            itemsMd5 = itemsMd5.substring(i+1);
        }

        String newMd5 = Integer.toString(counter)+"-"+itemsMd5;
        model.setItemsMd5(newMd5);
        sb.append(parser.serialize(model, null).toString());
    }

    @Override
    public String getName () {
        return "VerticalUiTester";
    }

    @Override
    public String getDescription () {
        return getName();
    }

    /**
     * Blocks the calling thread until the fetch for the URL saved at point 2050, using the handler
     * saved at point 5411, reports back. The semaphore starts with no permits and each of the
     * three callbacks releases one, so acquire returns on success, error or timeout alike.
     */
    private PageMaster getModel(){
        if (internal_PageMaster==null){
            final Semaphore sem = new Semaphore(0);
            internal_PageMaster = null;
            mirabexHttpUtils.getPageMaster(originalPageMasterUrl, handler, new DataCallback<PageMaster> (){
                @Override
                public void onReady (PageMaster data) {
                    internal_PageMaster = data;
                    sem.release();
                }

                @Override
                public void onError (Exception e) {
                    e.printStackTrace();
                    sem.release();
                }

                @Override
                public void onTimeout (SocketTimeoutException e) {
                    e.printStackTrace();
                    sem.release();
                }
            });
            try {
                // An interrupt ends the wait early and returns whatever is cached, possibly null.
                sem.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return internal_PageMaster;
    }


}
