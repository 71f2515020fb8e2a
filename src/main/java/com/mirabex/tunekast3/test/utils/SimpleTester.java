/*
 * Implements the Tester contract with no real test work: data preparation returns the model
 * unchanged, execution does nothing, and no configuration view is offered. Subclasses report
 * outcomes through Fail and Success, which stop the test and record a prefixed result message and
 * a numeric status.
 */
package com.mirabex.tunekast3.test.utils;

import android.view.View;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.axhive.utils.RunnableWithParams;

/**
 * <p/>
 * Dummy class for test
 */
public class SimpleTester implements Tester {
    protected TestingHelper testingHelper;
    protected Object configuration;
    /**
     * Status codes as set in this class: 0 after construction, 1 after startTest, 2 after stopTest
     * or Success, 3 after Fail.
     */
    protected int status;
    protected String resultMessage;

    protected RunnableWithParams<Tester> onCompleteListener;

    public SimpleTester(TestingHelper testingHelper) {
        this.testingHelper = testingHelper;
        this.status = 0;
        resultMessage = "This is just dummy - no results";
    }

    @Override
    public Object prepareTestData(int testId, Object model, Object... arguments) {
        return model;
    }

    @Override
    public void executeTest(int testId, Object... arguments) {
    }

    @Override
    public Object getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(Object configuration) {
        this.configuration = configuration;
    }

    @Override
    public View createConfigurationView(Runnable onConfigurationComplete) {
        return null;
    }

    @Override
    public String getName() {
        return "SimpleTest";
    }

    @Override
    public String getDescription() {
        return "This is just dummy class for testing. This test does doing nothing";
    }

    @Override
    public String getResult() {
        return resultMessage;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setListener(RunnableWithParams<Tester> onComplete) {
        onCompleteListener = onComplete;
    }

    @Override
    public void startTest() {
        this.status = 1;
    }

    @Override
    public void stopTest() {
        this.status = 2;
    }

    /**
     * Interrupt test with error
     *
     * @param message Error message
     * @param args    Some additional parameters to compile the message
     */
    protected void Fail(String message, Object... args) {
        this.stopTest();
        // String.format runs only when extra arguments are given, so a message containing a
        // percent sign without arguments is kept as it is; for example Fail("got %d", 5) gives
        // "Fail: got 5".
        this.resultMessage = "Fail: " + (args != null && args.length > 0 ? String.format(message, args) : message);
        // Set after stopTest, which leaves status 2, so a failure always ends with status 3.
        this.status = 3;
    }

    /**
     * Testing complete successfully
     *
     * @param message Message to success users
     */
    protected void Success(String message) {
        this.stopTest();
        this.resultMessage = "Success : " + message;
        this.status = 2;
    }
}
