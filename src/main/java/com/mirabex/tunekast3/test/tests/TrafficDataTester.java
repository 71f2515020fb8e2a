/*
 * Test hooks for traffic data. The car menu's traffic URL is replaced by the test URI of the
 * traffic load point. Both traffic load points are answered with JSON text holding three generated
 * items, in the form TrafficMasterParser reads.
 */
package com.mirabex.tunekast3.test.tests;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.test.utils.SimpleTester;

/**
 * Redirects the car menu's traffic data to the test URI scheme and answers it with generated traffic items.
 */
public class TrafficDataTester extends SimpleTester {

    private static final int ITEMS = 3;

    /**
     * Counts the generated answers, so each load shows a different second line.
     */
    private int loads;

    public TrafficDataTester(TestingHelper testingHelper) {
        super(testingHelper);
    }

    @Override
    public Object prepareTestData(int testPoint, Object model, Object... args) {
        switch (testPoint) {
            case TestPoint.AndroidAuto.MainMenuItem.MENU_TRAFFIC_DATA_URL:
                model = testingHelper.testUriForPoint(TestPoint.Data.TRAFFIC_MASTER_LOAD_DATA);
                break;
            case TestPoint.Data.TRAFFIC_MASTER_LOAD_DATA:
            case TestPoint.Data.TRAFFIC_MASTER_PLAY_ALL_LOAD_DATA:
                // Example: on the second load the first item is {"id":"test_1","line1":"Test
                // traffic 1","line2":"Load 2","audio_url":"","img_url":""}.
                loads++;
                // For the load points the model must be the StringBuilder the answer is appended
                // to; anything else makes this cast throw.
                StringBuilder sb = (StringBuilder) model;
                sb.append("{\"items\":[");
                for (int i = 1; i <= ITEMS; i++) {
                    if (i > 1) {
                        sb.append(',');
                    }
                    sb.append("{\"id\":\"test_").append(i).append("\",\"line1\":\"Test traffic ").append(i)
                            .append("\",\"line2\":\"Load ").append(loads).append("\",\"audio_url\":\"\",\"img_url\":\"\"}");
                }
                sb.append("]}");
                break;
        }
        // Test points not handled above return the model unchanged.
        return model;
    }

    @Override
    public String getName() {
        return "TrafficDataTester";
    }
}
