/*
 * Test for sharing that keeps references from the app's points. Point 100 stores the main
 * activity, and point 502 turns on the testing helper's test URI scheme. Point 2066 marks page
 * items whose layout content type is facebook or twitter as shareable. Point 5411 keeps the
 * handler passed with the action and returns the action unchanged. The injected fields are filled
 * by RoboGuice in the constructor, so they are ready only after construction finishes.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.social.FacebookHelper;
import com.mirabex.tunekast3.verticalui.TestingBlock;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * Test share functionality
 */
public class ShareTester 
 extends SimpleTester 
{
	
	@Inject
	private ParserFactory parserFactory;
	
	@Inject
	private VerticalUiController verticalUiController;
	
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	
	@Inject
	private FacebookHelper facebookHelper;
	
	private HandlerWrapper handler;
	private PageMaster internal_PageMaster = null;
	private MainActivity mainActivity;
	private Context context;
	
	String jScript = "javascript: " + 
					 "document.getElementById('username_or_email').value='tester@example.com'; " +
    				 "document.getElementById('password').value='PASSWORD_PLACEHOLDER';" +
    				 "document.getElementById('allow').click();";
	
	@Override
	public void executeTest(int point, Object... vars) {
		switch (point) {
			// Any other activity type is ignored, and the stored main activity stays as it was.
			case 100: {
				Activity activity = (Activity) vars[0];
				if (activity instanceof MainActivity) {
					this.mainActivity = (MainActivity) activity;
				}
				break;
			}
			case 502: {
				testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
				break;
			}
		}
	}

	@Override
	public Object prepareTestData(int point, Object model, Object... vars) {
		Object result = model;
		switch (point) {
			case 2066: {
				PageMasterItem pageMasterItem = (PageMasterItem) model;
				// The comparison ignores case, so "Facebook" also matches.
				if (pageMasterItem.getLayoutContentType().equalsIgnoreCase("facebook") 
				 || pageMasterItem.getLayoutContentType().equalsIgnoreCase("twitter")) {
					
					pageMasterItem.setLayoutShare(true);
					
				}
				break;
			}
			// vars must hold at least three entries, and the third must be a HandlerWrapper; only
			// that handler is kept.
			case 5411: {
				int doAction = (Integer) model;
				TestingBlock block = (TestingBlock) vars[0];
				Object testData = vars[1];
				HandlerWrapper handler = (HandlerWrapper) vars[2];
				this.handler = handler;
				result = doAction;
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public String getName() {
		return "Share Tester";
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@SuppressWarnings("deprecation")
	public ShareTester(TestingHelper testingHelper, Context context) {
		super(testingHelper);
		
		// Fills the @Inject fields from the context's injector, so they stay null until this call
		// returns.
		RoboGuice.injectMembers(context, this);
		
		this.context = context;
	}	

}
