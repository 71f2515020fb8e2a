/*
 * Drives the app under Robolectric from a script: run prepares the device, launches the launcher
 * activity, then hands each script line to command, pumps for 300 ms and lists the screen. pump
 * advances the main looper by the real time since the last pump and calls handOn. handOn turns
 * recorded starts into activities on the stack or into service calls, tears down finishing
 * activities and delivers their results, and fires alarms that are due. The stack's top is the
 * shown activity unless home is set; then roots is empty, so no view is found or listed.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone: Robolectric hosts the app as Android would on a device. It starts the
 * station stand-in server, launches the manifest's launcher activity, turns every intent the app
 * starts into the running activity or service, runs the main looper in real time, fires alarms, and
 * takes typed commands (see README) from the file named by the system property phone.script.
 * Not a test: surefire runs it only when asked by name (./phone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PhoneAudio.Track.class)
public class Phone {

	private static final int SERVER_PORT = 8089;
	private static final int CLIP_MILLIS = 5000;

	/** A running activity, with the caller and request code that wait for its result. */
	private static class Running {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final Intent intent;
		final int requestCode;

		Running(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	private final Deque<Running> stack = new ArrayDeque<>();
	private final Map<String, Service> services = new HashMap<>();
	private Application app;
	private long lastPump;
	/** The GPS's fix, reported again each second as a device's GPS does while the app listens. */
	private Location fix;
	/** A permission request that the system's dialog asks the user about: tap Allow or Deny. */
	private Running permissionRequest;
	private final Car car = new Car(this);
	/** The app's task was moved to the back (moveTaskToBack): the home screen shows, the app runs on. */
	private boolean home;
	private final WebRenderer web = new WebRenderer();

	@Test
	public void run() throws Exception {
		ShadowLog.stream = new PrintStream(new FileOutputStream("target/phone.log"), true);
		app = RuntimeEnvironment.getApplication();
		// The device's media player: every clip it is given plays for CLIP_MILLIS.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 200));
		PhoneAudio.install(); // the microphone at its real rate, the AAC encoder
		startServer();
		// The device's hardware: a microphone, and a GPS fix in Austin, TX (where the station is).
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.2672);
		fix.setLongitude(-97.7431);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		registerBoundServices();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		launch(launch, null, -1);
		lastPump = System.currentTimeMillis();
		pump(2000);
		print("start");
		String script = System.getProperty("phone.script");
		try (BufferedReader in = new BufferedReader(new FileReader(script))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				try {
					command(line);
				} catch (RuntimeException e) {
					System.out.println("! " + e);
				}
				pump(300);
				print(line);
			}
		}
	}

	private void startServer() throws Exception {
		try (ServerSocket probe = new ServerSocket(SERVER_PORT)) {
			probe.close();
		} catch (Exception inUse) {
			System.out.println("station server: port " + SERVER_PORT + " in use, using the server found there");
			return;
		}
		stationserver.StationServer.start(new File("stubs/server/data"), SERVER_PORT, new File("target/station-uploads"));
	}

	/** Robolectric hands bindService a binder only when it is registered first: as Android would, create each service and register it. */
	private void registerBoundServices() throws Exception {
		PackageManager pm = app.getPackageManager();
		ServiceInfo[] infos = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
		if (infos == null) {
			return;
		}
		// Every declared service other than a media browser service is created here at start, and
		// its binder registered, whether or not the app ever binds or starts it; on Android a
		// service is created only when it is started or bound.
		for (ServiceInfo info : infos) {
			Class<?> cls = Class.forName(info.name);
			if (MediaBrowserServiceCompat.class.isAssignableFrom(cls)) {
				continue; // a car binds it, not the phone
			}
			ComponentName name = new ComponentName(app, cls);
			Service service = service(name, new Intent().setComponent(name));
			IBinder binder = service.onBind(new Intent().setComponent(name));
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
			}
		}
	}

	@SuppressWarnings("unchecked")
	Service service(ComponentName name, Intent intent) throws Exception {
		Service service = services.get(name.getClassName());
		if (service == null) {
			ServiceController<? extends Service> controller = Robolectric.buildService(
					(Class<? extends Service>) Class.forName(name.getClassName()), intent);
			service = controller.create().get();
			services.put(name.getClassName(), service);
		}
		return service;
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, Activity caller, int requestCode) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
				// what the user would see offered to another app (a chooser's: its intent's)
				Intent offered = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
				System.out.println("phone: no app of this phone handles " + intent + (offered != null && offered.getExtras() != null ? " " + offered.getExtras() : ""));
				return;
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
		Running top = stack.peek();
		boolean wasHome = home;
		home = false;
		boolean launcher = Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
		if (top != null && launcher && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
			// as Android does, the launcher's intent brings the app's task forward with its top screen
			if (wasHome) {
				top.controller.restart().resume();
			}
			return;
		}
		if (top != null && top.controller.get().isResumed()) {
			top.controller.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		stack.push(new Running(controller, caller, intent, requestCode));
		controller.setup();
		if (top != null && !wasHome && !top.controller.get().isFinishing()) {
			top.controller.stop();
		}
	}

	/** Runs the phone for the given real time: the main looper, started intents, finished activities, alarms. */
	void pump(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastPump)));
			lastPump = now;
			handOn();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	private void handOn() throws Exception {
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			Activity caller = null;
			int requestCode = -1;
			for (Running r : stack) {
				ShadowActivity.IntentForResult forResult = shadowOf(r.controller.get()).peekNextStartedActivityForResult();
				if (forResult != null && forResult.intent.filterEquals(started)) {
					shadowOf(r.controller.get()).getNextStartedActivityForResult();
					caller = r.controller.get();
					requestCode = forResult.requestCode;
					break;
				}
			}
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
				permissionRequest = new Running(null, caller, started, requestCode);
			} else {
				launch(started, caller, requestCode);
			}
		}
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			ComponentName name = started.getComponent();
			if (name != null) {
				Service service = service(name, started);
				// Every start is delivered with flags 0 and start id 1, while Android gives each
				// start request its own increasing id.
				service.onStartCommand(started, 0, 1);
			}
		}
		List<Running> finished = new ArrayList<>();
		for (Running r : stack) {
			if (r.controller.get().isFinishing()) {
				finished.add(r);
			}
		}
		for (Running r : finished) {
			boolean wasTop = stack.peek() == r;
			stack.remove(r);
			Activity done = r.controller.get();
			if (done.isResumed()) {
				r.controller.pause();
			}
			r.controller.stop().destroy();
			if (r.caller != null && r.requestCode >= 0) {
				shadowOf(r.caller).receiveResult(r.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			}
			Running top = stack.peek();
			if (wasTop && top != null && !home && !top.controller.get().isFinishing()) {
				top.controller.restart().resume();
			}
		}
		for (Running r : stack) {
			if (shadowOf(r.controller.get()).isTaskMovedToBack()) {
				// moveTaskToBack: the task's top screen is paused and stopped, the home screen shows
				ReflectionHelpers.setField(shadowOf(r.controller.get()), "isTaskMovedToBack", false);
				Activity top = stack.peek().controller.get();
				if (top.isResumed()) {
					stack.peek().controller.pause();
				}
				if (!home) {
					stack.peek().controller.stop();
				}
				home = true;
			}
		}
		if (System.currentTimeMillis() - fix.getTime() >= 1000) {
			fix.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(fix));
		}
		web.load(roots());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			long now = wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
			if (alarm.triggerAtTime <= now) {
				alarms.fireAlarm(alarm);
			}
		}
	}

	private void command(String line) throws Exception {
		String[] parts = line.split("\\s+", 3);
		String verb = parts[0];
		String arg = line.substring(verb.length()).trim();
		switch (verb) {
			case "tap":
				if (permissionRequest != null && ("Allow".equals(arg) || "Deny".equals(arg))) {
					answerPermissions("Allow".equals(arg));
				} else if (!web.tap(roots(), arg)) {
					tap(find(arg));
				}
				break;
			case "type": {
				if (web.type(roots(), parts[1], parts.length > 2 ? parts[2] : "")) {
					break;
				}
				View view = find(parts[1]);
				((EditText) view).setText(parts.length > 2 ? parts[2] : "");
				break;
			}
			case "scroll": {
				// "scroll <id> up": back towards the top, a screenful at a time
				boolean up = arg.endsWith(" up");
				View view = find(up ? arg.substring(0, arg.length() - 3).trim() : arg);
				touch(view);
				if (view instanceof ScrollView) {
					View child = ((ScrollView) view).getChildAt(0);
					// A ScrollView jumps in one step to its end, or with up to its very top,
					// rather than moving as far as one swipe would on a device.
					view.scrollTo(0, up ? 0 : Math.max(0, child.getHeight() - view.getHeight()));
				} else if (view instanceof ListView) {
					// a screenful further, as a swipe would: the last item shown goes to the top
					ListView list = (ListView) view;
					int shown = list.getLastVisiblePosition() - list.getFirstVisiblePosition();
					list.setSelection(up ? Math.max(0, list.getFirstVisiblePosition() - shown)
							: Math.max(0, Math.min(list.getCount() - 1, list.getLastVisiblePosition())));
				} else {
					view.scrollBy(0, up ? -view.getHeight() : view.getHeight());
				}
				break;
			}
			case "back": {
				Dialog dialog = shownDialog();
				if (dialog != null && dialog.isShowing()) {
					dialog.onBackPressed();
				} else if (!stack.isEmpty() && !home) {
					// Back reaches the activity through onBackPressed only, not as a back key
					// event, so the key dispatch path that a device's back key goes through does
					// not see it.
					stack.peek().controller.get().onBackPressed();
				}
				break;
			}
			case "touch": {
				int cut = arg.lastIndexOf(' ');
				Finger.gesture(stack.isEmpty() ? null : stack.peek().controller.get(), find(arg.substring(0, Math.max(0, cut)).trim()), arg.substring(cut + 1));
				break;
			}
			case "wait":
				pump((long) (Double.parseDouble(arg) * 1000));
				break;
			case "screen":
				break;
			case "shot":
				shot(new File(arg));
				break;
			case "notifications":
				List<StatusBarNotification> shade = notifications();
				System.out.println("phone: " + shade.size() + " notification(s)");
				for (int i = 0; i < shade.size(); i++) {
					Notification n = shade.get(i).getNotification();
					System.out.println("  notification " + (i + 1) + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
							+ " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
				}
				break;
			case "notification": {
				// a tap on the n-th notification of the shade: the system sends its content intent
				PendingIntent content = notifications().get(Integer.parseInt(arg) - 1).getNotification().contentIntent;
				if (content == null) {
					throw new IllegalStateException("notification " + arg + " has no content intent");
				}
				// Only the content intent is sent: the notification stays in the shade even when
				// it is set to cancel itself on a tap, which on Android the system does.
				content.send();
				break;
			}
			case "car":
			case "say":
				car.command(verb, arg);
				break;
			default:
				System.out.println("phone: unknown command " + verb + " (tap, type, scroll, touch, back, wait, screen, shot, notifications, notification, car, say)");
		}
	}

	/** The notifications the app has posted and not cancelled, as the shade shows them. */
	private List<StatusBarNotification> notifications() {
		return List.of(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications());
	}

	private void answerPermissions(boolean allow) {
		String[] names = permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			if (allow) {
				shadowOf(app).grantPermissions(names[i]);
			}
			results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		Running request = permissionRequest;
		permissionRequest = null;
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		shadowOf(request.caller).receiveResult(request.intent, Activity.RESULT_OK, answer);
	}

	private void tap(View view) {
		touch(view);
		View child = view;
		boolean listened = false;
		for (View parent = parentOf(view); parent != null; child = parent, parent = parentOf(parent)) {
			listened |= child.hasOnClickListeners();
			if (parent instanceof AdapterView && !listened) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		// as a touch would, the tap goes to the nearest view that takes clicks, if it is enabled
		while (!view.isClickable() && parentOf(view) != null) {
			view = parentOf(view);
		}
		if (!view.isEnabled()) {
			throw new IllegalStateException((idName(view) == null ? "the view" : idName(view)) + " is not enabled");
		}
		view.performClick();
	}

	/** As on a device, the touch passes the window's activity first (which may count it as use); the gesture is then cancelled and the tap clicks as below. */
	private void touch(View view) {
		Activity top = stack.isEmpty() ? null : stack.peek().controller.get();
		if (top == null || view.getRootView() != top.getWindow().getDecorView()) {
			return;
		}
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
			top.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private static View parentOf(View view) {
		return view.getParent() instanceof View ? (View) view.getParent() : null;
	}

	/** The latest dialog, unless it belongs to an activity that another one now covers. */
	private Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Activity owner = dialog == null ? null : activityOf(dialog.getContext());
		return owner != null && !stack.isEmpty() && owner != stack.peek().controller.get() ? null : dialog;
	}

	private static Activity activityOf(Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	/** The screen's views: a showing popup window's (a Spinner's dropdown) and dialog's first, then the top activity's. */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		if (home) {
			return roots;
		}
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		if (popup != null && popup.isShowing() && !stack.isEmpty() && activityOf(popup.getContentView().getContext()) == stack.peek().controller.get()) {
			roots.add(popup.getContentView().getRootView());
		}
		Dialog dialog = shownDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			roots.add(dialog.getWindow().getDecorView());
		}
		if (!stack.isEmpty()) {
			roots.add(stack.peek().controller.get().getWindow().getDecorView());
		}
		return roots;
	}

	/** The first shown view with this id or text; {@code <key>#<n>}: the n-th. */
	private View find(String key) {
		Matcher indexed = Pattern.compile("(.+)#(\\d+)").matcher(key);
		int n = indexed.matches() ? Integer.parseInt(indexed.group(2)) : 1;
		String name = indexed.matches() ? indexed.group(1) : key;
		List<View> found = new ArrayList<>();
		for (View root : roots()) {
			find(root, name, found);
		}
		if (n < 1 || n > found.size()) {
			throw new IllegalArgumentException("no view shown with id or text '" + key + "'");
		}
		return found.get(n - 1);
	}

	private void find(View view, String key, List<View> found) {
		if (!view.isShown()) {
			return;
		}
		if (key.equals(idName(view)) || (view instanceof TextView && key.equals(((TextView) view).getText().toString()))) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				find(group.getChildAt(i), key, found);
			}
		}
	}

	private String idName(View view) {
		if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) {
			return null;
		}
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void print(String after) {
		Running top = stack.peek();
		System.out.println("== " + (top == null ? "no activity" : home ? "home screen (the app runs in the background)"
				: top.controller.get().getClass().getSimpleName()) + " (after " + after + ")");
		if (permissionRequest != null) {
			System.out.println("  permission: allow " + String.join(", ", permissionRequest.intent.getStringArrayExtra(
					PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + "? [Allow] [Deny]");
		}
		for (View root : roots()) {
			print(root);
		}
	}

	private void print(View view) {
		if (!view.isShown()) {
			return;
		}
		String id = idName(view);
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String text = ((TextView) view).getText().toString().replace('\n', ' ');
			System.out.println("  " + (id == null ? "-" : id) + ": " + (text.length() > 100 ? text.substring(0, 100) + "..." : text) + checked(view));
		} else if (id != null && view.isClickable()) {
			System.out.println("  " + id + " [" + view.getClass().getSimpleName() + "]" + checked(view));
		}
		web.print(view, id);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}

	private static String checked(View view) {
		return view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [checked]" : " [not checked]") : "";
	}

	private void shot(File file) throws Exception {
		View root = stack.peek().controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		Dialog dialog = shownDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("phone: screen saved to " + file.getAbsolutePath());
	}
}
