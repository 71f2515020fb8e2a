/*
 * Sets up an Android Auto UI test at point 8000 and afterwards hands every model to a
 * TrafficDataTester. At 8000 it switches on the test URI scheme, creates the traffic tester, and
 * builds a test UI stub. It registers the stub under several keys in the service's UI manager,
 * connects it to the service and its handler, initializes it and returns it as the model.
 * executeTest does nothing.
 */
package com.mirabex.tunekast3.test.tests;

import com.mirabex.tunekast3.auto.AndroidAutoService;
import com.mirabex.tunekast3.auto.TestAndroidAutoUiStub;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;

import roboguice.RoboGuice;

public class TestAutoUiController extends SimpleTester {

    TrafficDataTester trafficTester;
    public TestAutoUiController (TestingHelper testingHelper) {
        super(testingHelper);
    }


    @Override
    public Object prepareTestData (int testPoint, Object model, Object... args) {

        switch (testPoint) {
            case 8000:

                testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
                trafficTester = new TrafficDataTester(testingHelper);

                // args[0] must be the AndroidAutoService; any other type throws a
                // ClassCastException.
                AndroidAutoService svc = (AndroidAutoService)args[0];
                TestAndroidAutoUiStub stub = new TestAndroidAutoUiStub();
                RoboGuice.injectMembers(svc.getApplicationContext(), stub);
                svc.getUiManager().addPlayer(25, stub);

                // register the stub for additional categories
                svc.getUiManager().addPlayer(10, stub);
                svc.getUiManager().addPlayer(20, stub);
                svc.getUiManager().addPlayer(60, stub);
                svc.getUiManager().addPlayer(50, stub);
                svc.getUiManager().addPlayer(100, stub);

                stub.setService(svc);
                stub.setHandler(svc.getHandler());
                stub.initialize();
                stub.setupView();
                model = stub;

                break;
        }

        // Before point 8000 has run there is no traffic tester, so models pass through unchanged;
        // afterwards every model, including the stub just built, goes through it.
        if (trafficTester != null){
            model = trafficTester.prepareTestData(testPoint, model, args);
        }
        return model;
    }

    @Override
    public void executeTest (int i, Object... objects) {

    }


}
