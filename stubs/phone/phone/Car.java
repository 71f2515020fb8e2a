package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.media.CapturingResult;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.mirabex.tunekast3.auto.AndroidAutoService;
import com.mirabex.tunekast3.auto.DisplayInfo;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Stand-in for the car (the Android Auto head unit and the phone's Android Auto host) and for the
 * part of the phone's system that carries media-session traffic (the media session service), which
 * Robolectric leaves out: its sessions talk to a no-op binder. The car binds the app's media
 * browser service as Android Auto does, browses it through onGetRoot/onLoadChildren, and sends the
 * driver's picks and voice queries as transport controls through the session's token, as the car's
 * media controller does; the system part hands each one to the session's callback binder, and keeps
 * the playback state and metadata that the session publishes, as the system does for its controllers.
 * Commands: car, car &lt;media id&gt;, car play &lt;media id&gt;, car say &lt;text&gt;, say &lt;text&gt; (see README).
 */
class Car {

	/** Android Auto's package, the client that asks the service for its root. */
	private static final String CAR_PACKAGE = "com.google.android.projection.gearhead";
	private static final long ROOT_MILLIS = 30000;
	/** The live stream fills its buffer in real time: about a minute. */
	private static final long SETTLE_MILLIS = 90000;

	private final Phone phone;
	private final Application app = RuntimeEnvironment.getApplication();
	private AndroidAutoService service;
	private String rootId;
	/** What the session last published to the system. */
	private PlaybackState state;
	private MediaMetadata metadata;
	private int updates;
	private long updated;

	Car(Phone phone) {
		this.phone = phone;
	}

	void command(String verb, String arg) throws Exception {
		if ("say".equals(verb)) {
			say(arg);
		} else if (arg.isEmpty()) {
			connect();
		} else if (arg.startsWith("play ")) {
			transport().playFromMediaId(arg.substring(5).trim(), null);
			printSession();
		} else if (arg.startsWith("say ")) {
			transport().playFromSearch(arg.substring(4).trim(), new Bundle());
			printSession();
		} else {
			printChildren(arg);
		}
	}

	/** As the car does: binds the media browser service, asks for its root and lists it once its items have loaded. */
	private void connect() throws Exception {
		bind();
		MediaBrowserServiceCompat.BrowserRoot root = service.onGetRoot(CAR_PACKAGE, Process.myUid(), new Bundle());
		rootId = root.getRootId();
		System.out.println("car: connected, root " + rootId);
		// the service loads the station's data after it starts: the car shows the root once it has items (list it again later with car root)
		long end = System.currentTimeMillis() + ROOT_MILLIS;
		while (System.currentTimeMillis() < end && (children(rootId) == null || children(rootId).isEmpty())) {
			phone.pump(500);
		}
		printChildren(rootId);
	}

	/** Creates the service as Android does when it is bound, hands its session to the system part, and binds it as a media browser. */
	private void bind() throws Exception {
		if (service != null) {
			return;
		}
		ComponentName name = new ComponentName(app, AndroidAutoService.class);
		Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
		service = (AndroidAutoService) phone.service(name, bind);
		route((MediaSession) service.getMediaSession().getMediaSession());
		IBinder binder = service.onBind(bind);
		// a media browser of the app itself (the splash screen's) binds it with this intent too
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
	}

	private List<MediaItem> children(String id) {
		CapturingResult<List<MediaItem>> result = new CapturingResult<>();
		service.onLoadChildren(id, result);
		return result.isSent() ? result.get() : null;
	}

	private void printChildren(String id) {
		connected();
		List<MediaItem> items = children(id);
		if (items == null) {
			System.out.println("car: " + id + " has no children");
			return;
		}
		System.out.println("car: " + id + " (" + items.size() + " items)");
		for (MediaItem item : items) {
			System.out.println("car:   " + item.getMediaId() + " | " + item.getDescription().getTitle()
					+ (item.getDescription().getSubtitle() == null ? "" : " | " + item.getDescription().getSubtitle())
					+ " [" + (item.isBrowsable() ? "browsable" : "") + (item.isBrowsable() && item.isPlayable() ? "," : "")
					+ (item.isPlayable() ? "playable" : "") + "]");
		}
	}

	/** The transport controls of a media controller on the session's token, as the car's system holds one. */
	private MediaControllerCompat.TransportControls transport() throws Exception {
		connected();
		return new MediaControllerCompat(app, service.getSessionToken()).getTransportControls();
	}

	/**
	 * The Assistant's voice query on the phone: MEDIA_PLAY_FROM_SEARCH to the app's activity that
	 * takes it (SplashActivity), which joins the media session and sends the query as a transport control.
	 */
	private void say(String text) throws Exception {
		bind();
		Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
				.putExtra(SearchManager.QUERY, text)
				.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(search);
		printSession();
	}

	private void connected() {
		if (service == null) {
			throw new IllegalStateException("the car is not connected: type car first");
		}
	}

	/** Runs the phone until the session publishes a settled state (playing, paused, stopped, error) that stays 2 s, or 90 s pass, then prints it. */
	private void printSession() throws Exception {
		int before = updates;
		long end = System.currentTimeMillis() + SETTLE_MILLIS;
		do {
			phone.pump(500);
		} while (System.currentTimeMillis() < end && (updates == before || !settled()
				|| System.currentTimeMillis() - updated < 2000));
		System.out.println("car: session " + DisplayInfo.playBackToString(
				state == null ? null : PlaybackStateCompat.fromPlaybackState(state)));
		System.out.println("car: session " + DisplayInfo.mediaMetadataToString(
				metadata == null ? null : MediaMetadataCompat.fromMediaMetadata(metadata)));
	}

	private boolean settled() {
		int s = state == null ? PlaybackState.STATE_NONE : state.getState();
		return s == PlaybackState.STATE_PLAYING || s == PlaybackState.STATE_PAUSED
				|| s == PlaybackState.STATE_STOPPED || s == PlaybackState.STATE_ERROR;
	}

	/**
	 * The system's part for one session: its binder to the system records what it publishes, and
	 * its token's controller binder hands each transport control (play, pause, playFromMediaId,
	 * playFromSearch...) to the session's callback binder as onPlay, onPause..., with the caller's
	 * package, pid and uid, as the system's session record does.
	 */
	private void route(MediaSession session) throws Exception {
		final ISession toSystem = (ISession) field(MediaSession.class, "mBinder").get(session);
		final ISessionCallback callback = (ISessionCallback) field(MediaSession.class, "mCbStub").get(session);
		MediaSession.Token token = session.getSessionToken();
		final ISessionController controller = token.getBinder();
		final ISessionController routed = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
				new Class<?>[] {ISessionController.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if ("getPlaybackState".equals(method.getName())) {
							return state;
						} else if ("getMetadata".equals(method.getName())) {
							return metadata;
						}
						Method on = callbackMethod(method, args);
						if (on != null) {
							Object[] onArgs = new Object[args.length + 2];
							onArgs[0] = args[0];
							onArgs[1] = Process.myPid();
							onArgs[2] = Process.myUid();
							System.arraycopy(args, 1, onArgs, 3, args.length - 1);
							return call(on, callback, onArgs);
						}
						return call(method, controller, args);
					}
				});
		field(MediaSession.Token.class, "mBinder").set(token, routed);
		field(MediaSession.class, "mBinder").set(session, Proxy.newProxyInstance(ISession.class.getClassLoader(),
				new Class<?>[] {ISession.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if ("setPlaybackState".equals(method.getName())) {
							state = (PlaybackState) args[0];
							updates++;
							updated = System.currentTimeMillis();
						} else if ("setMetadata".equals(method.getName())) {
							metadata = (MediaMetadata) args[0];
						} else if ("getController".equals(method.getName())) {
							return routed;
						}
						return call(method, toSystem, args);
					}
				}));
	}

	/** The session callback's method for a controller's transport control: play(pkg) is onPlay(pkg, pid, uid). */
	private static Method callbackMethod(Method control, Object[] args) {
		if (args == null || args.length == 0 || !(args[0] instanceof String)) {
			return null;
		}
		String name = "on" + Character.toUpperCase(control.getName().charAt(0)) + control.getName().substring(1);
		for (Method m : ISessionCallback.class.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (m.getName().equals(name) && types.length == args.length + 2 && types[0] == String.class
					&& types[1] == int.class && types[2] == int.class) {
				return m;
			}
		}
		return null;
	}

	private static Object call(Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static Field field(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
