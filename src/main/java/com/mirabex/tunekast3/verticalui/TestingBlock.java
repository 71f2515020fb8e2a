/*
 * Builds a list block with a vertical column of buttons, each of which runs one manual test
 * action. createView makes a view only for content type -1. It sizes that view to the count
 * returned by createTestingItems times the calculated line height. Each button first asks
 * testingHelper.prepareTestData for permission and runs its action only when the answer is true.
 * initialize registers the block with the controller as an activity listener, but the resume and
 * pause hooks do nothing.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirabex.tkapptester.TKTesterServiceInterface;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.RegistrationActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.tests.MetadataTester;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class TestingBlock extends BlockItem implements VerticalUiController.ActivityListener {
	@Inject private UiCalculations uiCalculations;
	@Inject private VerticalUiController controller;
	@Inject private TestingHelper testingHelper;
	@Inject private DataManager dataManager;

	@Inject private MirabexHttpUtils mirabexHttpUtils;
	@Inject private Config config;
	@Inject private UiManager uiManager;

	private Intent dsIntent;
	private ServiceConnection dsConnection;
	private TKTesterServiceInterface dsBinder;

	/**
	 * The block loads no content of its own, so it reports itself complete at all times.
	 */
	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public void initialize(Context context) {
		super.initialize(context);

		// Registration makes the controller aware of this block as an ActivityListener; the
		// onResume and onPause bodies below are empty.
		controller.registerActivityListener(this);
	}

	@Override
	public VerticalItemView createView(final VerticalViewFactory factory, BlockLine blockPosition) {
		VerticalItemView result = null;

		// Only content type -1 gets a view; any other line type returns null.
		if (blockPosition.getViewContentType() == -1) {
			VerticalItemView view = new VerticalItemView(context);
			int count = createTestingItems(view);
			int lineHeight = controller.getCalculations().get(R.id.block_view_testing_line_id, CalculationTypes.Height);
			// For example, a count of 3 and a line height of 120 px give a view 360 px tall.
			int viewHeight = count * lineHeight;
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					controller.getCalculations().getScreenWidth(), viewHeight);
			view.setLayoutParams(params);
			view.initialize();

			view.setSize(controller.getCalculations().getScreenWidth(), viewHeight);

			result = view;
		}

		return result;
	}

	private int createTestingItems(VerticalItemView owner) {
		int items = 0;
		LinearLayout itemsOwner = new LinearLayout(context);
		itemsOwner.setOrientation(LinearLayout.VERTICAL);
		itemsOwner.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		owner.addView(itemsOwner);

		// The action starts a background thread and sends both uiManager messages from there, off
		// the thread that handled the click.
		createTestingItem(itemsOwner, "send change ui in new Thread", new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						uiManager.receiveMessage(10, 802, null);
						uiManager.receiveMessage(25, 802, null);
					}
				}).start();
			}
		});
		// items counts the buttons added so far and is passed to the helper when the method
		// returns.
		items++;
		createTestingItem(itemsOwner, "Open Registration", new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(context, RegistrationActivity.class);
				intent.putExtra("EXTRA_PATH_TO_REGISTRATION_CONFIG", "registration.json");
				context.startActivity(intent);
			}
		});
		items++;
		createTestingItem(itemsOwner, "Send metadata broadcast", new Runnable() {
			@Override
			public void run() {
				// MetadataTester is fetched from the application-level injector on every click
				// rather than held in a field.
				RoboGuice.getInjector(context.getApplicationContext()).getInstance(MetadataTester.class).sendMetadataBroadcast(context);
			}
		});
		items++;

		// The helper's result, not items itself, becomes the line count that createView multiplies
		// by the line height.
		return testingHelper.prepareTestData(5411,items,this,itemsOwner,controller.getHandler());
	}

	public void createTestingItem(final LinearLayout owner, final String title, final Runnable listener) {
		Button textView = new Button(context);
		textView.setText(title);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The helper is called with tag 5410 for every click; a null result is treated the
				// same as false.
				Boolean r = testingHelper.prepareTestData(5410, //tag
						true,//test data
						title, // name
						listener // listener
				);
				if(r != null && r){ // run only when the helper allows it
					listener.run();
				}
			}
		});
		textView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER);

		// This applies the same calculation id whose height createView uses per line, so the
		// button size matches the space reserved for it.
		controller.getCalculations().setup(R.id.block_view_testing_line_id, textView);

		owner.addView(textView);
	}

	@Override
	public int getType() {
		return -1;
	}

	@Override
	public void onResume(Activity activity) {

	}

	@Override
	public void onPause(Activity activity) {

	}

	private static class CustomTestAppException extends Exception {

		public CustomTestAppException(String message) {
			super(message);
		}

	}

}
