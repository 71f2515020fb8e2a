/*
 * Shared lifecycle for the app's screens. It counts live and resumed instances in static counters
 * and tells MirabexAppUtils when the radio goes to or leaves the background. It also finishes a
 * screen when a broadcast names that screen's class. Subclasses supply onLoad, onRestore and
 * onSave, which onCreate and onPause call at fixed points. Runtime permissions go through
 * permission(), which keeps each callback under a request code until onRequestPermissionsResult
 * answers it; every answer is posted through the main-thread handler wrapper.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.concurrent.atomic.AtomicInteger;

import roboguice.activity.RoboActivity;

/**
 * Base of the app's screens. RoboActivity injects the members before onCreate goes on; then the
 * handler wrapper is made, the managed objects are prepared and onLoad (fresh start) or onRestore
 * (recreated) runs before onCreate returns. onSave runs on every pause.
 */
public abstract class BaseActivity extends RoboActivity implements ClosableEntity {

	/**
	 * Sent through LocalBroadcastManager, so only broadcasts from inside this process reach the
	 * receiver registered for it; its "activity" extra names the class whose running copy should
	 * finish.
	 */
	public static final String ACTION_CLOSE_ANOTHER_COPY = "com.mirabex.KZENFM.CLOSE_ANOTHER_COPY_ACTIVITIES";

	/**
	 * Created and not yet destroyed app activities.
	 */
	public static AtomicInteger appActivityInstancesCounter = new AtomicInteger(0);

	/**
	 * Resumed and not yet paused app activities.
	 */
	public static AtomicInteger appActivityResumePauseCounter = new AtomicInteger(0);

	/**
	 * Source of permission request codes; requestPermission keeps only the low byte of each value.
	 */
	private static final AtomicInteger permissionRequestCodes = new AtomicInteger(1000);

	@Inject
	protected ObjectManagerHelper objectManager;
	@Inject
	protected StateController stateController;
	@Inject
	protected AnalyticsHelper analyticsHelper;
	@Inject
	protected AdIdProviderHelper adIdProviderHelper;
	@Inject
	protected DataManager dataManager;
	@Inject
	protected OmnitureHelper omnitureHelper;
	@Inject
	protected TestingHelper testingHelper;
	@Inject
	protected LocationProvider locationProvider;
	@Inject
	protected StorageDAO storageDAO;
	@Inject
	protected MirabexHttpUtils mirabexHttpUtils;
	@Inject
	protected BroadcastManager broadcastManager;

	protected SharedPreferences preferences;
	protected HandlerWrapper handlerWrapper;
	/**
	 * Turns true once the screen is finishing in onPause or reaches onDestroy, and is reported by
	 * isClosed(); ListScreenActivity's callbacks check it before touching views.
	 */
	protected boolean isClosed;

	/**
	 * The group of this instance's receivers in the BroadcastManager, dropped in onDestroy.
	 */
	protected BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter = new BroadcastManager.BroadcastGroupAdapter() {
		@Override
		public String getName() {
			// Simple class name plus the identity hash in hex, so the group name carries this
			// instance's identity as well as its class.
			return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(BaseActivity.this));
		}
	};

	/**
	 * Callbacks waiting for a permission answer, keyed by request code; each entry is removed when
	 * its answer arrives.
	 */
	private final SparseArray<RunnableWithParams<Integer>> permissionCallbacks = new SparseArray<RunnableWithParams<Integer>>();

	/**
	 * MirabexAppUtils.openActivity names the activity class it starts; a running copy of that class
	 * finishes.
	 */
	private final BroadcastReceiver closeAnotherCopyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String activity = intent.getStringExtra("activity");
			// Class.toString() yields "class " followed by the full name, so the extra must carry
			// that exact form; the isFinishing check keeps a screen that is already closing from
			// finishing again.
			if (BaseActivity.this.getClass().toString().equals(activity) && !isFinishing()) {
				LogFactory.get().i(BaseActivity.class, "Close another copy: " + activity);
				finish();
			}
		}
	};

	protected abstract void onLoad();

	protected abstract void onSave();

	protected abstract void onRestore();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appActivityInstancesCounter.incrementAndGet();
		isClosed = false;

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Subclasses pass this wrapper to their HTTP requests, and permission() posts through it,
		// so it is built before onLoad or onRestore runs.
		handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), (ClosableEntity) this);

		testingHelper.test(100, this, savedInstanceState);

		// Prepared before the receiver is registered and before onLoad or onRestore, so those see
		// ready managed objects; the mode argument is 3 on a fresh start and 2 on a recreation.
		ObjectManagerHelper.Builder
				.create(this, objectManager, savedInstanceState == null ? 3 : 2)
				.setStorageDAO(storageDAO)
				.prepareAll();

		// Registered for the whole created life of the screen, not only while it is resumed, so a
		// paused copy in the back stack is closed too; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(closeAnotherCopyReceiver,
				new IntentFilter(ACTION_CLOSE_ANOTHER_COPY));

		if (savedInstanceState == null) {
			onLoad();
		} else {
			onRestore();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		appActivityResumePauseCounter.incrementAndGet();
		testingHelper.test(101, this);
		// Every resume marks the radio as in the foreground and every pause marks it as in the
		// background. When screen A opens screen B, A pauses before B resumes, so the last call
		// leaves the radio in the foreground.
		MirabexAppUtils.setRadioInBackground(this, false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		appActivityResumePauseCounter.decrementAndGet();
		onSave();
		MirabexAppUtils.setRadioInBackground(this, true);
		// The flag turns true here only when the screen will not come back, so pending callbacks
		// stop before onDestroy; a plain pause leaves it false.
		if (isFinishing()) {
			testingHelper.test(104, this);
			isClosed = true;
		} else {
			testingHelper.test(103, this);
		}
	}

	@Override
	protected void onDestroy() {
		testingHelper.test(105, this);
		// Set again for a destroy that follows a pause without finishing, as when the system
		// recreates the screen on a configuration change.
		isClosed = true;
		appActivityInstancesCounter.decrementAndGet();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeAnotherCopyReceiver);
		broadcastManager.unregisterGroup(broadcastGroupAdapter);
		super.onDestroy();
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Called when the app has stayed in the background for a while (MirabexAppUtils).
	 */
	public void onGoBackground() {
		LogFactory.get().i(BaseActivity.class, getClass().getSimpleName() + ": go background");
	}

	/**
	 * Called when the app comes back from a reported background stay (MirabexAppUtils).
	 */
	public void onGoForaground() {
		LogFactory.get().i(BaseActivity.class, getClass().getSimpleName() + ": go foreground");
	}

	/**
	 * Asks for a runtime permission. The answer is 0 when granted, 1 when refused now, 2 when it
	 * was refused before (askedBefore 1) and the system will not ask again. Title and message, when
	 * given, explain the request before the system dialog.
	 */
	public void permission(int askedBefore, final String permission, String title, String message,
			final RunnableWithParams<Integer> onResult) {
		// Already granted: the answer 0 comes without any dialog, and it is posted rather than
		// called, so the callback always runs later on the handler.
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			handlerWrapper.postWithParam(onResult, 0);
		} else if (askedBefore == 1 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			// Before the first request the rationale check is also false, so askedBefore tells a
			// first request apart from a permanent refusal; only the refusal answers 2 without
			// asking.
			handlerWrapper.postWithParam(onResult, 2);
		} else if (message != null) {
			// The explanation dialog cannot be cancelled, so its OK button is the only way on, and
			// it always leads to the system request.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (title != null) {
				builder.setTitle(title);
			}
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					requestPermission(permission, onResult);
				}
			});
			builder.show();
		} else {
			requestPermission(permission, onResult);
		}
	}

	private void requestPermission(String permission, RunnableWithParams<Integer> onResult) {
		// Example: the counter moves from 1000 to 1001 and the code is 1001 & 0xff = 233; codes
		// stay within 0 to 255 and repeat every 256 requests.
		int requestCode = permissionRequestCodes.incrementAndGet() & 0xff;
		// The callback is stored before the request is made, so the answer always finds it.
		permissionCallbacks.put(requestCode, onResult);
		ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		RunnableWithParams<Integer> onResult = permissionCallbacks.get(requestCode);
		if (onResult != null) {
			// Removed before posting, so each callback answers one request.
			permissionCallbacks.remove(requestCode);
			// An empty result array, as from an interrupted request, counts as refused and answers
			// 1.
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			handlerWrapper.postWithParam(onResult, granted ? 0 : 1);
		}
	}

	/**
	 * A tap on the larger area counts as a tap on the target.
	 */
	protected void expandTouchArea(View area, final View target) {
		// Runs the target's own click listener, so one must be set on the target; any listener the
		// area had before is replaced.
		area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				target.performClick();
			}
		});
	}

	/**
	 * The screen header: its title and a back button that closes the screen.
	 */
	protected void setupHeader(CharSequence title) {
		// Both views are looked up in the current content view, so call this after setContentView
		// with a layout holding header_title_textview and header_back_button.
		setTitleText(title);
		setupBackButton();
	}

	protected void setupHeader(int titleId) {
		setupHeader(getText(titleId));
	}

	protected void setTitleText(CharSequence title) {
		((TextView) findViewById(R.id.header_title_textview)).setText(title);
	}

	protected void setupBackButton() {
		findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void showIndicator(ImageView indicator) {
		indicator.setVisibility(View.VISIBLE);
		// The background is set before it is read back, so the animation started is the one just
		// assigned; any other drawable is shown without starting.
		indicator.setBackgroundResource(R.drawable.activity_indicator_animation);
		Drawable background = indicator.getBackground();
		if (background instanceof AnimationDrawable) {
			((AnimationDrawable) background).start();
		}
	}

	protected void hideIndicator(ImageView indicator) {
		Drawable background = indicator.getBackground();
		// Stopping before hiding leaves no animation running on a hidden view; a view whose
		// background is not an animation is just hidden.
		if (background instanceof AnimationDrawable) {
			((AnimationDrawable) background).stop();
		}
		indicator.setVisibility(View.GONE);
	}

	/**
	 * Motorola list views draw their own overscroll background; the list is made transparent
	 * there so the indicator behind it shows.
	 */
	protected void makeTransparentListOnMotorola(ListView list) {
		if ("motorola".equalsIgnoreCase(Build.MANUFACTURER)) {
			list.setCacheColorHint(Color.TRANSPARENT);
			list.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public HandlerWrapper getHandlerWrapper() {
		return handlerWrapper;
	}

	public LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	public StorageDAO getStorageDAO() {
		return storageDAO;
	}

	public MirabexHttpUtils getMirabexHttpUtils() {
		return mirabexHttpUtils;
	}

	public OmnitureHelper getOmnitureHelper() {
		return omnitureHelper;
	}

	public AnalyticsHelper getAnalyticsHelper() {
		return analyticsHelper;
	}
}
