/*
 * Binds MediaPlayerService and wraps its IMediaService binder. initialize registers the
 * stream-error receiver and starts the bind. onServiceConnected pushes the preferences and
 * notifications stubs first, then publishes the binder in the volatile service field, and then
 * posts every queued isReadyAsync runnable on its own handler. Each forwarding method copies
 * service into a local before the null check and the call, logs any RemoteException and falls back
 * to a default. play stores the url list that the error receiver walks to pick the next url.
 */
package com.mirabex.media;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectResource;

/**
 * The app's side of MediaPlayerService: binds it, forwards calls to its binder (answering "stopped"
 * while it is not bound), runs the isReadyAsync work once it is bound, and hands it the buffer and
 * notification settings. When the live stream fails the service broadcasts
 * "com.mirabex.tunekast3.errornotify"; the facade then plays the next stream url, and after the
 * last one broadcasts "com.mirabex.tunekast3.errorNotifyStop" for the service and the app.
 */
@Singleton
public class MediaServiceFacade {

	private static final String ERROR_NOTIFY_ACTION = "com.mirabex.tunekast3.errornotify";
	private static final String ERROR_NOTIFY_STOP_ACTION = "com.mirabex.tunekast3.errorNotifyStop";

	/**
	 * Injected from resources; play passes it to the service as the play context.
	 */
	@InjectResource(R.string.default_play_context)
	private String playContext;

	private Context context;
	private HandlerWrapper handlerWrapper;
	/**
	 * Holds the result of bindService; unbindService is called only when this is true.
	 */
	private boolean bound = false;
	/**
	 * Volatile because the forwarding methods and posted runnables read it on other threads than
	 * the connection callbacks that set it.
	 */
	private volatile IMediaService service = null;
	/**
	 * Each runnable paired with the handler it must run on; emptied on connect and in onDestroy.
	 */
	private final List<Pair<Runnable, HandlerWrapper>> waitingForService = new ArrayList<Pair<Runnable, HandlerWrapper>>();
	/**
	 * Copy of the urls last given to play; the error receiver looks the failed url up here.
	 */
	private List<String> streamUrls = new ArrayList<String>();

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LogFactory.get().i(MediaServiceFacade.class, "Media service connected");
			IMediaService connected = IMediaService.Stub.asInterface(binder);
			// Settings go in before service is assigned, so a queued runnable never sees an
			// unconfigured service.
			try {
				connected.setMediaPreferences(preferences);
				connected.setMediaNotifications(notifications);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "Can't set media settings", ex);
			}
			service = connected;
			// Posted, not run here, so each runnable runs on its caller's handler.
			for (Pair<Runnable, HandlerWrapper> waiting : waitingForService) {
				waiting.second.post(waiting.first);
			}
			waitingForService.clear();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogFactory.get().w(MediaServiceFacade.class, "Media service disconnected");
			// Calls made while disconnected fall back to defaults, and isReadyAsync queues again
			// until the service reconnects.
			service = null;
		}
	};

	private final BroadcastReceiver streamErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// These defaults apply when the broadcast lacks the extra.
			final int errorContext = intent.getIntExtra("error context", MediaPlayerService.CONTEXT_STREAM);
			final String errorPlayContext = intent.getStringExtra("error play context");
			final boolean showNotification = intent.getBooleanExtra("error show notify", true);
			String url = intent.getStringExtra("error url");
			// Example: with urls [a, b, c], a failure of b gives next 2 and plays c; a failure of
			// c gives 3, equal to size, and sends the stop broadcast; an unknown url gives -1 + 1
			// = 0 and also stops.
			int next = streamUrls.indexOf(url) + 1;
			if (next > 0 && next < streamUrls.size()) {
				final String nextUrl = streamUrls.get(next);
				LogFactory.get().w(MediaServiceFacade.class, "Stream " + url + " failed, playing " + nextUrl);
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						// The service is read again when the runnable runs, since it may have
						// disconnected after the broadcast.
						IMediaService s = service;
						if (s != null) {
							try {
								// Retries with the failed stream's own play context and error
								// context, not the injected playContext.
								s.playCLibContext(errorPlayContext, nextUrl, errorContext, showNotification);
							} catch (RemoteException ex) {
								LogFactory.get().e(MediaServiceFacade.class, "playCLibContext", ex);
							}
						}
					}
				});
			} else {
				LogFactory.get().e(MediaServiceFacade.class, "Stream " + url + " failed, no more stream urls");
				Intent stop = new Intent(ERROR_NOTIFY_STOP_ACTION);
				stop.putExtra(MediaPlayerService.CONTEXT, errorContext);
				stop.putExtra(MediaPlayerService.EXTRA_SHOW_ERROR_MESSAGE, showNotification);
				// Uses the facade's context field; the receiver's context parameter shadows it.
				LocalBroadcastManager.getInstance(MediaServiceFacade.this.context).sendBroadcast(stop);
			}
		}
	};

	/**
	 * Buffer sizes in bytes from the settings (stored as strings, defaults in the resources).
	 */
	private final IMediaPreferences.Stub preferences = new IMediaPreferences.Stub() {
		@Override
		public int getPrefTotalBufferSize() {
			// Each value is stored as a string under a resource-named key and converted by
			// intPreference.
			return intPreference(R.string.pref_total_buffer_size, R.string.total_buffer_size_default);
		}

		@Override
		public int getPrefBufferStartPlay() {
			return intPreference(R.string.pref_buffer_start_play, R.string.buffer_start_play_default);
		}

		@Override
		public int getPrefBufferResumeDownload() {
			return intPreference(R.string.pref_buffer_resume_download, R.string.buffer_resume_download_default);
		}

		@Override
		public String getAudioModeDefault() {
			// The default mode is returned as the decimal string of HQ_AUDIO_MODE.
			return String.valueOf(MediaPlayerService.HQ_AUDIO_MODE);
		}

		/**
		 * The app has no audio mode setting.
		 */
		@Override
		public String getPrefAudioMode() {
			return "";
		}
	};

	private final IMediaNotifications.Stub notifications = new IMediaNotifications.Stub() {
		@Override
		public String getNotificationTitle() {
			// Reads context, so these calls need initialize to have run first.
			return context.getString(R.string.app_name);
		}

		@Override
		public String getNotificationMessage() {
			return context.getString(R.string.notification_message);
		}

		@Override
		public int getNotificationIconId() {
			return MediaPlayerService.ICON_FOR_NOTIFICATION_RES;
		}
	};

	/**
	 * The key and the default are both string resources; the stored string, or the default, goes
	 * through Integer.parseInt.
	 */
	private int intPreference(int key, int defaultValue) {
		String value = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(context.getString(key), context.getString(defaultValue));
		return Integer.parseInt(value);
	}

	/**
	 * Binds the service. The retry of the next stream url goes through handlerWrapper, so it is
	 * dropped once its owner is closed.
	 */
	public void initialize(Context context, HandlerWrapper handlerWrapper) {
		this.context = context;
		this.handlerWrapper = handlerWrapper;
		// Registered before binding, so error broadcasts from the first play are caught.
		LocalBroadcastManager.getInstance(context).registerReceiver(streamErrorReceiver,
				new IntentFilter(ERROR_NOTIFY_ACTION));
		// BIND_AUTO_CREATE creates the service if it is not running.
		bound = context.bindService(new Intent(context, MediaPlayerService.class), connection,
				Context.BIND_AUTO_CREATE);
		LogFactory.get().i(MediaServiceFacade.class, "Bind media service: " + bound);
	}

	/**
	 * Posts runnable through handlerWrapper once the service is bound (at once if it is).
	 */
	public void isReadyAsync(Runnable runnable, HandlerWrapper handlerWrapper) {
		if (service != null) {
			// Even when already bound, the runnable is posted, so it never runs inside this call.
			handlerWrapper.post(runnable);
		} else {
			waitingForService.add(new Pair<Runnable, HandlerWrapper>(runnable, handlerWrapper));
		}
	}

	public boolean isReady() {
		return service != null;
	}

	public void onDestroy() {
		// A null context means initialize never ran, so there is nothing to unregister or unbind.
		if (context != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(streamErrorReceiver);
			if (bound) {
				context.unbindService(connection);
				bound = false;
			}
		}
		waitingForService.clear();
		// After this, every forwarding method falls back to its default until initialize binds
		// again.
		service = null;
	}

	/**
	 * MediaPlayerService.STATE_*; stopped while not bound.
	 */
	public int getState() {
		IMediaService s = service;
		if (s != null) {
			try {
				return s.state();
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "state", ex);
			}
		}
		// Also returned when the remote call fails.
		return MediaPlayerService.STATE_STOPPED;
	}

	public int getContext() {
		IMediaService s = service;
		if (s != null) {
			try {
				return s.getContext();
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "getContext", ex);
			}
		}
		// Defaults to the stream context while unbound or on failure.
		return MediaPlayerService.CONTEXT_STREAM;
	}

	public void setServiceStartContext(int context) {
		IMediaService s = service;
		if (s != null) {
			try {
				s.setStartContext(context);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "setStartContext", ex);
			}
		}
	}

	/**
	 * Plays a file or clip with the Android player; position in ms.
	 */
	public void playNative(String playContext, String url, int position, int context, boolean showNotificationMessage) {
		IMediaService s = service;
		if (s != null) {
			try {
				s.playNativeContext(playContext, url, position, context, showNotificationMessage);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "playNativeContext", ex);
			}
		}
	}

	public void stopNative(int stopContext, boolean showNotificationMessage) {
		IMediaService s = service;
		if (s != null) {
			try {
				s.stopNativeContext(stopContext, showNotificationMessage);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "stopNativeContext", ex);
			}
		}
	}

	public void stopNative(boolean showNotificationMessage) {
		IMediaService s = service;
		if (s != null) {
			try {
				s.stopNative(showNotificationMessage);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "stopNative", ex);
			}
		}
	}

	public void pauseNative(boolean showNotificationMessage) {
		IMediaService s = service;
		if (s != null) {
			try {
				s.pause(showNotificationMessage);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "pause", ex);
			}
		}
	}

	public void resumeNative(boolean showNotificationMessage) {
		IMediaService s = service;
		if (s != null) {
			try {
				s.resume(showNotificationMessage);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "resume", ex);
			}
		}
	}

	public void seekNative(int position) {
		IMediaService s = service;
		if (s != null) {
			try {
				s.seek(position);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "seek", ex);
			}
		}
	}

	public int getNativeDuration() {
		IMediaService s = service;
		if (s != null) {
			try {
				return s.getDuration();
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "getDuration", ex);
			}
		}
		// 0 while unbound or on failure.
		return 0;
	}

	public int getNativePosition() {
		IMediaService s = service;
		if (s != null) {
			try {
				return s.getNativePosition();
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "getNativePosition", ex);
			}
		}
		// 0 while unbound or on failure.
		return 0;
	}

	/**
	 * Plays the live stream from urls[index]; on failure the following urls are tried in turn.
	 */
	public void play(ArrayList<String> urls, int index, boolean showNotificationMessage) {
		// The list is copied and stored even when nothing is played, so later error broadcasts
		// still walk it and changes to the caller's list do not affect it.
		streamUrls = new ArrayList<String>(urls);
		IMediaService s = service;
		// An index at or beyond the list size plays nothing.
		if (s != null && index < urls.size()) {
			try {
				// Uses the injected playContext; the error receiver later retries with the context
				// carried in the broadcast.
				s.playCLib(playContext, urls.get(index), showNotificationMessage);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "playCLib", ex);
			}
		}
	}

	/**
	 * Stops the live stream.
	 */
	public void stop(boolean showNotificationMessage) {
		IMediaService s = service;
		if (s != null) {
			try {
				s.stopCLib(showNotificationMessage);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "stopCLib", ex);
			}
		}
	}

	/**
	 * Stops the live stream with the given MediaPlayerService.STOP_* reason.
	 */
	public void stop(int stopContext, boolean showNotificationMessage) {
		IMediaService s = service;
		if (s != null) {
			try {
				s.stopCLibContext(stopContext, showNotificationMessage);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "stopCLibContext", ex);
			}
		}
	}

	/**
	 * Starts buffering the first stream url before it is played.
	 */
	public void prepareStream(List<String> urls) {
		IMediaService s = service;
		// A null or empty list plays nothing; only the first url is prepared.
		if (s != null && urls != null && !urls.isEmpty()) {
			try {
				s.prepareCLib(urls.get(0));
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "prepareCLib", ex);
			}
		}
	}

	public String getUrl() {
		IMediaService s = service;
		if (s != null) {
			try {
				return s.getUrl();
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "getUrl", ex);
			}
		}
		// null while unbound or on failure.
		return null;
	}

	/**
	 * The app keeps the playing episode's id here.
	 */
	public String getEpisodeAudioUrl() {
		IMediaService s = service;
		if (s != null) {
			try {
				return s.getEpisodeAudioUrl();
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "getEpisodeAudioUrl", ex);
			}
		}
		// null while unbound or on failure.
		return null;
	}

	public void setEpisodeAudioUrl(String episodeAudioUrl) {
		IMediaService s = service;
		if (s != null) {
			try {
				s.setEpisodeAudioUrl(episodeAudioUrl);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "setEpisodeAudioUrl", ex);
			}
		}
	}

	/**
	 * Hands the now-playing title to the service for its notification.
	 */
	public void notifySongChanged(String title) {
		IMediaService s = service;
		if (s != null) {
			try {
				s.notifySongChanged(title);
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "notifySongChanged", ex);
			}
		}
	}

	/**
	 * Has the service broadcast whether the stream carries metadata.
	 */
	public void requestMetadataEnabled() {
		IMediaService s = service;
		if (s != null) {
			try {
				s.requestStreamMetadataEnabled();
			} catch (RemoteException ex) {
				LogFactory.get().e(MediaServiceFacade.class, "requestStreamMetadataEnabled", ex);
			}
		}
	}
}
