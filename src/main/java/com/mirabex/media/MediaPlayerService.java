/*
 * Plays audio as an Android bound service in two ways: through a MediaPlayer for files and
 * on-demand audio (type TYPE_NATIVE), and through a StreamPlayer fed from a buffered, reconnecting
 * network stream for the live stream (TYPE_CLIB). Clients drive it through the IMediaService
 * binder returned by onBind. State changes go back to them as LocalBroadcastManager intents whose
 * action names and extra keys are built by initializeStaticValues, which has to run first. The
 * fields state, type, context, stopContext and pauseContext are shared by binder calls, worker
 * threads, player callbacks and system receivers, and stop, playCLib, stopCLib and playStream
 * synchronize on the service instance. Audio focus changes, phone calls, headset unplug, becoming
 * noisy and Bluetooth ACL changes stop or pause playback and may later restart it, while wifi and
 * CPU locks and a foreground notification are held around playback.
 */
package com.mirabex.media;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.mirabex.media.listeners.ProgressiveErrorListener;
import com.mirabex.media.listeners.ProgressiveStreamListener;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.media.utils.NetworkStreamProvider;
import com.mirabex.media.utils.NotificationSettings;
import com.mirabex.media.utils.StreamBufferingListener;
import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerWithDelayInterface;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * 
 * Service for play streaming and external audio
 * 
 */
public class MediaPlayerService extends Service implements
		HandlerWithDelayInterface {

	/**
	 * Values for the context field, echoed in the CONTEXT extra of each broadcast; CONTEXT_STREAM
	 * is the one that changes behaviour, choosing stopCLib over pauseNative on focus loss and
	 * playCLib on focus gain.
	 */
	public static final int CONTEXT_STREAM = 0; // main stream
	public static final int CONTEXT_FILE = 1; // other external audio
	public static final int CONTEXT_AD_BEFORE_STREAM = 2; // ad in radio
	public static final int CONTEXT_BREAKING_NEWS = 4; 
	public static final int CONTEXT_WEATHER_AUDIO  = 6; // weather audio
	public static final int CONTEXT_ALARM_INTRO = 7; // alarm intro
	public static final int CONTEXT_TRAFFIC_AUDIO = 8; // traffic news
	public static final int CONTEXT_PODCAST_APP  = 9; // podcasts
	
	/**
	 * Small icon for the foreground notification; public and mutable so the host app can replace
	 * the platform default before the notification is built.
	 */
	public static int ICON_FOR_NOTIFICATION_RES=android.R.drawable.ic_dialog_info;
	/**
	 * Title used when notificationSettings has no title of its own.
	 */
	public static String DEFAULT_NOTIFICATION_TITLE="";

	/**
	 * Values of type, which select the action set each notify method broadcasts; TYPE_NATIVE is
	 * the MediaPlayer path and TYPE_CLIB the StreamPlayer path. type starts at 0, which equals
	 * TYPE_PROXY, until playFile or playStream sets it.
	 */
	public static final int TYPE_PROXY = 0;
	public static final int TYPE_NATIVE = 1;
	public static final int TYPE_CLIB = 2;

	public static final int UNKNOWN_FORMAT = 4;
	public static final int AACP_FORMAT = 1;
	public static final int AAC_FORMAT = 2;
	public static final int MP3_FORMAT = 3;

	/**
	 * Extra key carrying one of the STOP_BY_* values in stop broadcasts.
	 */
	public static final String STOP_CONTEXT = "stop_context";
	/**
	 * Extra key carrying the MediaPlayer position in ms for stop and pause broadcasts, or
	 * POSITION_NOT_USED when none was read.
	 */
	public static final String NATIVE_POSITION = "native_position";
	/**
	 * Reasons for a stop, stored in stopContext by notifyStop; STOP_BY_INTERUPT is what lets
	 * AUDIOFOCUS_GAIN replay the live stream.
	 */
	public static final int STOP_BY_USER = 0;
	public static final int STOP_BY_END = 1;
	public static final int STOP_BY_INTERUPT = 2;
	public static final int STOP_BY_ERROR = 3;

	/**
	 * Reasons for a pause, stored in pauseContext by notifyPause; only PAUSE_BY_INTERUPT lets
	 * AUDIOFOCUS_GAIN resume the MediaPlayer.
	 */
	public static final int PAUSE_BY_USER = 4;
	public static final int PAUSE_BY_INTERUPT = 5;

	/**
	 * Values of state as returned by getState and the binder's state(); after onCreate the notify
	 * methods are its only writers.
	 */
	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_BUFFERING = 2;
	public static final int STATE_PAUSED = 3;

	public static final int POSITION_NOT_USED = -1;

	// Audio context
	public static final String CONTEXT = "context";

	// Audio mode
	public static final int HQ_AUDIO_MODE = 1;
	/**
	 * getAudioMode falls back to LQ_AUDIO_MODE; the chosen mode is passed to StreamPlayer.play.
	 */
	public static final int LQ_AUDIO_MODE = 2;
	public static final int RTSPPROXY_AUDIO_MODE = -1;

	/**
	 * Broadcast action names; each stays null until initializeStaticValues prefixes its *_VALUE
	 * with the app string, so an intent built earlier carries a null action.
	 */
	public static String NEED_RESTART_ACTION;
	private static final String NEED_RESTART_ACTION_VALUE = "MediaPlayerService.RestartService";
	public static String START_ACTION;
	private static final String START_ACTION_VALUE = "MediaPlayerService.Start";
	public static String STOP_ACTION;
	private static final String STOP_ACTION_VALUE = "MediaPlayerService.Stop";
	public static String STOP_NATIVE_ACTION;
	private static final String STOP_NATIVE_ACTION_VALUE = "MediaPlayerService.StopNative";
	public static String PAUSE_NATIVE_ACTION;
	private static final String PAUSE_NATIVE_ACTION_VALUE = "MediaPlayerService.PauseNative";
	public static String START_NATIVE_ACTION;
	private static final String START_NATIVE_ACTION_VALUE = "MediaPlayerService.StartNative";
	public static String RESUME_NATIVE_ACTION;
	private static final String RESUME_NATIVE_ACTION_VALUE = "MediaPlayerService.ResumeNative";
	public static String BUFFERING_NATIVE_ACTION;
	private static final String BUFFERING_NATIVE_ACTION_VALUE = "MediaPlayerService.BufferingNative";
	public static String RECONNECTED_STREAM_ACTION;
	private static final String RECONNECTED_STREAM_ACTION_VALUE = "MediaPlayerService.ReconnectedStream";

	public static String STOP_CLIB_ACTION;
	private static final String STOP_CLIB_ACTION_VALUE = "MediaPlayerService.StopCLib";
	public static String START_CLIB_ACTION;
	private static final String START_CLIB_ACTION_VALUE = "MediaPlayerService.StartCLib";
	public static String BUFFERING_CLIB_ACTION;
	private static final String BUFFERING_CLIB_ACTION_VALUE = "MediaPlayerService.BufferingCLib";
	
	public static String BUFFERING_ACTION;
	private static final String BUFFERING_ACTION_VALUE = "MediaPlayerService.Buffering";
	
	    // buffer update
	public static String BUFFER_UPDATE_ACTION;
	private static final String BUFFER_UPDATE_ACTION_VALUE = "MediaPlayerService.BufferingUpdate";
	    // buffer update for progressive
	public static String BUFFER_STATE_CHANGED_ACTION;
	private static final String BUFFER_STATE_CHANGED_ACTION_VALUE = "MediaPlayerService.BufferingStateChanged";
	    // buffer info for stream
	public static String STREAM_BUFERRING_ACTION;
	private static final String STREAM_BUFERRING_ACTION_VALUE = "MediaPlayerService.StreamBuffering";
	    // buffer update parameters
	public static String TARGET_AMOUNT;
	/**
	 * TARGET_AMOUNT, LOADED_AMOUNT, BUFFER_PERCENT and PLAY_PERCENT are extra keys rather than
	 * actions, prefixed the same way in initializeStaticValues.
	 */
	public static final String TARGET_AMOUNT_ACTION_VALUE = "targetAmount";
	public static String LOADED_AMOUNT;
	public static final String LOADED_AMOUNT_ACTION_VALUE = "loadedAmount";
	public static String BUFFER_PERCENT;
	public static final String BUFFER_PERCENT_ACTION_VALUE = "BufferPercent";
	public static String PLAY_PERCENT;
	public static final String PLAY_PERCENT_ACTION_VALUE = "PlayPercent";
	
	//metadata
	public static final String METADATA_RECEIVED_ACTION_VALUE = "MetadataReceived";
	/**
	 * METADATA_ENABLED carries a boolean under METADATA_HAS, and METADATA_RECEIVED carries the
	 * stream title under METADATA.
	 */
	public static String METADATA_RECEIVED;
	public static final String METADATA_ENABLED_ACTION_VALUE = "MetadataEnabled";
	public static String METADATA_ENABLED;
	public static final String METADATA_HAS_ACTION_VALUE = "MetadataHas";
	public static String METADATA_HAS;
	public static final String METADATA_ACTION_VALUE = "Metadata";
	public static String METADATA;
	
	public static String AFTER_NOTIFICATION_ACTION;
	private static final String AFTER_NOTIFICATION_ACTION_VALUE = "AFTER_NOTIFICATION";
	
	private static final boolean ENABLE_STREAM_SAVER = false;
	private static final boolean PLAY_FROM_SAVED_FILE = false;
	private static final String LOCAL_FILE_NAME = "25-05-2013_06-22-12.raw";

	
	public static final String EXTRA_SHOW_ERROR_MESSAGE = "SHOW_ERROR_MESSAGE";
	/**
	 * Non-zero id required by startForeground; the same id is reused each time updateNotification
	 * re-enters the foreground.
	 */
	public static final int  NOTIFICATION_ID=4445;
	/**
	 * Channel created on Android O and later in startServiceForagroundAndDisplayNotification with
	 * low importance.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "MediaPlayerService";
	
	/**
	 * Creates the listener on first call and returns the same one afterwards; it turns each
	 * bufferStateChanged callback into a BUFFER_STATE_CHANGED_ACTION broadcast through
	 * notifyBufferStateChanged.
	 */
	private ProgressiveStreamListener  getProgressiveStreamListener() {
		if(progressiveStreamListener == null){
			progressiveStreamListener = new ProgressiveStreamListener() {
				@Override
				public void bufferStateChanged(InputStream sender, long targetAmount, long loadedAmount) {
					notifyBufferStateChanged(targetAmount, loadedAmount);					
				}
			};
		}
		return progressiveStreamListener;
	}

	/**
	 * Preference keys read once in onCreate to size the AudioTrackPool; the defaults apply when a
	 * key is absent.
	 */
	public static final String PREF_MAX_SAMPLES_TO_WRITE = "PREF_MAX_SAMPLES_TO_WRITE";
	public static final int DEFAULT_MAX_SAMPLES_TO_WRITE = 512; //128 * 4

	public static final int DEFAULT_AUDIO_TRACK_SAMPLES = 300000;
	public static final String PREF_AUDIO_TRACK_SAMPLES = "PREF_AUDIO_TRACK_SAMPLES";

	/**
	 * Created lazily by getBroadcastErrorReciver so onCreate and onDestroy register and unregister
	 * the same instance.
	 */
	private BroadcastReceiver errorStopBroadcastReciver;

	/**
	 * Last URL played on either path; replayed after a focus gain or when a call ends, and
	 * returned by the binder's getUrl.
	 */
	private String url;
	/**
	 * Read from config.properties in onCreate; stays 0 when the property is missing or not a
	 * number.
	 */
	private int sampleRate;
	/**
	 * Last value passed by a caller; each notify method checks it before touching the foreground
	 * notification.
	 */
	private boolean showNotificationMessage = true;
	// current state of the service(playing,buffering,stopped)
	private int state;
	/**
	 * Set by stop and cleared by its worker thread once the MediaPlayer is gone; here it is only
	 * logged.
	 */
	private volatile boolean operationInProgress = false;
	private volatile boolean destroyed = false;
	/**
	 * Decode-error retries left for the current stream; reset to DECODE_ERROR_RETRY_ATTEMPTS each
	 * time playCLib starts the stream.
	 */
	private int restDecodeErrorRetryAttempts = 0;
	/**
	 * Built in onCreate from the preference sizes, handed to each StreamPlayer, and torn down at
	 * the end of onDestroy.
	 */
	private AudioTrackPool audioTrackPool;

	private static ProgressiveStreamListener progressiveStreamListener = null;
	
	/**
	 * The reconnecting stream most recently built by openInputDataStream; playStream and
	 * streamHasMetadata read its metadata offset.
	 */
	private NetworkReconectingStream networkStream;

	/**
	 * When something is playing, buffering or paused, stop tears down the MediaPlayer and runs
	 * stopCallback on its own worker thread while holding the service lock; otherwise the callback
	 * runs at once on the caller's thread.
	 */
	private void stopIfPlaying(Runnable stopCallback) {
		if (state == STATE_PLAYING || state == STATE_BUFFERING
				|| state == STATE_PAUSED) {
			MediaPlayerService.this.stop(true, STOP_BY_INTERUPT,
					showNotificationMessage, stopCallback);
		} else {
			if (stopCallback != null) {
				stopCallback.run();
			}
		}
	}

	/**
	 * Pauses only when the MediaPlayer path is active and actually playing; otherwise it just
	 * records showNotificationMessage. The position read before pause() goes out in the
	 * PAUSE_NATIVE_ACTION broadcast, and if pausing throws the player is stopped as interrupted
	 * instead.
	 */
	private void pauseNative(boolean showNotificationMessage, int pauseContext) {
		this.showNotificationMessage = showNotificationMessage;
		if (type == TYPE_NATIVE && state == STATE_PLAYING && mediaPlayer != null
				&& mediaPlayer.isPlaying()) {
			try {
				int position = mediaPlayer.getCurrentPosition();
				mediaPlayer.pause();
				notifyPause(STATE_PAUSED, pauseContext, position);
			} catch (Exception ex) {
				LogFactory.get().e(MediaPlayerService.class, "pausing failed" , ex);
				MediaPlayerService.this.stop(true, STOP_BY_INTERUPT,
						showNotificationMessage);
			}
		}
	}

	/**
	 * Used by the binder and the call handlers. It records PAUSE_BY_USER, so AUDIOFOCUS_GAIN will
	 * not resume it; after a call, CALL_STATE_IDLE resumes through radioInterrupted instead.
	 */
	private void pauseNative(boolean showNotificationMessage) {
		pauseNative(showNotificationMessage, PAUSE_BY_USER);
	}

	/**
	 * Requests audio focus first so later focus changes apply to this playback. No state check is
	 * made: any existing MediaPlayer on the native path is started, and notifyResume then reports
	 * STATE_PLAYING.
	 */
	private void resumeNative(boolean showNotificationMessage) {
		this.showNotificationMessage = showNotificationMessage;
        LogFactory.get().i(MediaPlayerService.class, "resumeNative");
		audioManager.requestAudioFocus(onAudioFocusChangeListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (type == TYPE_NATIVE && mediaPlayer != null) {
			try {
				mediaPlayer.start();
				notifyResume(STATE_PLAYING);
			} catch (Exception ex) {
				LogFactory.get().e(MediaPlayerService.class, "resume failed" , ex);
				MediaPlayerService.this.stop(true, STOP_BY_INTERUPT,
						showNotificationMessage);
			}
		}
	}
	
	/**
	 * Obtained in onCreate; focus is requested on each play or resume and abandoned in onDestroy.
	 */
	private AudioManager audioManager;
	/**
	 * On focus loss the live stream is stopped outright while MediaPlayer playback is paused; both
	 * are tagged as interruptions so a later AUDIOFOCUS_GAIN can undo them.
	 */
	private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Transient and permanent loss are handled alike, and only while something is playing
			// or buffering.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                LogFactory.get().i(MediaPlayerService.class, "AUDIOFOCUS_LOSS_TRANSIENT");
				if (state == STATE_PLAYING || state == STATE_BUFFERING) {
                    LogFactory.get().i(MediaPlayerService.class, "state == STATE_PLAYING || state == STATE_BUFFERING");
					if (context == CONTEXT_STREAM) {
                        LogFactory.get().i(MediaPlayerService.class, "stopCLib");
						stopCLib(STOP_BY_INTERUPT, false);
					} else {
                        LogFactory.get().i(MediaPlayerService.class, "pauseNative");
						pauseNative(false, PAUSE_BY_INTERUPT);
					}
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                LogFactory.get().i(MediaPlayerService.class, "AUDIOFOCUS_GAIN");

				if (context == CONTEXT_STREAM) {
                    LogFactory.get().i(MediaPlayerService.class, "context == CONTEXT_STREAM");
					// need to check old state
					if ((stopContext == STOP_BY_INTERUPT)
							&& (state == STATE_PAUSED || state == STATE_STOPPED)) {
                        LogFactory.get().i(MediaPlayerService.class, "playCLib");
						// Replays only if the last stop came from an interruption; after a user
						// stop, stopContext holds STOP_BY_USER and nothing restarts.
						MediaPlayerService.this.playCLib(url, CONTEXT_STREAM,
								true);
					}
				} else {
					// Resumes only a pause that focus loss caused, as recorded by notifyPause.
					if (pauseContext == PAUSE_BY_INTERUPT) {
                        LogFactory.get().i(MediaPlayerService.class, "resumeNative");
						resumeNative(false);
					}
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                LogFactory.get().i(MediaPlayerService.class, "AUDIOFOCUS_LOSS");

				if (state == STATE_PLAYING || state == STATE_BUFFERING) {
                    LogFactory.get().i(MediaPlayerService.class, "state == STATE_PLAYING || state == STATE_BUFFERING");

					if (context == CONTEXT_STREAM) {
                        LogFactory.get().i(MediaPlayerService.class, "stopCLib");
						stopCLib(STOP_BY_INTERUPT, false);
					} else {
                        LogFactory.get().i(MediaPlayerService.class, "pauseNative");
						pauseNative(false, PAUSE_BY_INTERUPT);
					}
				}
			}

		}
	};

	// -----------------------------MP3/AAC player
	// fields------------------------------//
	private int context;
	/**
	 * Non-null from playFile creating it until the stop worker releases it; while it is set,
	 * playFile will not build a second one.
	 */
	private MediaPlayer mediaPlayer = null;
	// position to seek to when the native player is prepared
	private int nativePosition;

	/**
	 * Text shown on the notification while buffering; replaced by playNativeContext, playCLib and
	 * playCLibContext, and sent with restart requests.
	 */
	private String playContext = "Starting radio";
	/**
	 * Main-looper handler behind post and postDelayed; nulled in onDestroy so later posts are
	 * dropped.
	 */
	private Handler handler;

	// -----------------------------AACP/AAC player
	// fields-----------------------------//
	private TelephonyManager telephonyManager = null;
	/**
	 * Current live-stream player; set by playStream and nulled on stop, on error or on decode
	 * error.
	 */
	private StreamPlayer streamPlayer = null;
	/**
	 * Reason for the last notifyStop, checked on AUDIOFOCUS_GAIN.
	 */
	private int stopContext;
	/**
	 * Stream the StreamPlayer reads; once playStream has wrapped it, this is the AudioInputStream
	 * around the cached packet stream.
	 */
	private BasePacketInputStream dataStream = null;
	private AudioInputStream audioInputStream = null;
	private int type; // StreamType
	private int pauseContext = PAUSE_BY_USER;
	/**
	 * Type captured when a call interrupts playback, so CALL_STATE_IDLE knows whether to resume
	 * the MediaPlayer or replay the stream.
	 */
	private int interruptedType;

	/**
	 * Decode errors are retried this many times by replaying the stream before falling back to a
	 * restart request; with 5, the sixth decode error since playCLib started the stream triggers
	 * tryRestartStream.
	 */
	public static final int DECODE_ERROR_RETRY_ATTEMPTS = 5;

	/**
	 * Set when a call interrupts playback; cleared when CALL_STATE_IDLE acts on it or a new play
	 * starts.
	 */
	private boolean radioInterrupted = false;

	/**
	 * Sent after a headset unplug, becoming noisy or a Bluetooth ACL change, whether or not
	 * anything was playing.
	 */
	private void notifyNeedRestart() {
		LogFactory.get().i(MediaPlayerService.class, "Notify - need restart service");
		Intent intent = new Intent(NEED_RESTART_ACTION);
		intent.putExtra(CONTEXT, context);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Records the new state, then sends the start action matching the current type; an unknown
	 * type is logged and the intent goes out with no action.
	 */
	private void notifyPlaying(int state) {
		this.state = state;	
		Intent intent = new Intent();
		intent.putExtra(CONTEXT, context);
		if (type == TYPE_PROXY) {
			intent.setAction(START_ACTION);
		} else if (type == TYPE_NATIVE) {
			intent.setAction(START_NATIVE_ACTION);
		} else if (type == TYPE_CLIB) {
			intent.setAction(START_CLIB_ACTION);
		} else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
			
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		if (showNotificationMessage) {
			updateNotification(songTitle);
		}
	}

	private void notifyBufferStateChanged(long targetAmount, long loadedAmount) {
		Intent intent = new Intent();
		intent.setAction(BUFFER_STATE_CHANGED_ACTION);
		intent.putExtra(CONTEXT, context);
		intent.putExtra(TARGET_AMOUNT, targetAmount);
		intent.putExtra(LOADED_AMOUNT, loadedAmount);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * BUFFER_PERCENT carries a buffered amount in ms rather than a percentage, computed in int as
	 * percent of the duration. Example: duration 240000 ms at 25 percent gives 25 * 240000 / 100 =
	 * 60000; PLAY_PERCENT carries the position in ms.
	 */
	private void notifyBufferUpdate(int duration, int position, int percent) {
		Intent intent = new Intent();
		intent.setAction(BUFFER_UPDATE_ACTION);
		intent.putExtra(CONTEXT, context);
		intent.putExtra(BUFFER_PERCENT, percent * duration / 100);
		intent.putExtra(PLAY_PERCENT, position);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Forwards the StreamBuffering fill percentage unchanged.
	 */
	private void notifyStreamBuffering(int percent) {
		Intent intent = new Intent();
		intent.setAction(STREAM_BUFERRING_ACTION);
		intent.putExtra(CONTEXT, context);
		intent.putExtra(BUFFER_PERCENT, percent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void notifyBuffering(int state) {
		notifyBuffering(state, false);
	}

	/**
	 * Picks its action by type the same way notifyPlaying does, using the buffering actions; while
	 * buffering, the notification shows playContext.
	 */
	private void notifyBuffering(int state, boolean withoutNotification) {
		this.state = state;
		Intent intent = new Intent();
		intent.putExtra(CONTEXT, context);
		if (type == TYPE_PROXY) {
			intent.setAction(BUFFERING_ACTION);
		} else if (type == TYPE_NATIVE) {
			intent.setAction(BUFFERING_NATIVE_ACTION);
		} else if (type == TYPE_CLIB) {
			intent.setAction(BUFFERING_CLIB_ACTION);
		} else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");
			
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		if (showNotificationMessage) {
			updateNotification(playContext);
		}
	}

	private void notifyStop(int state, int stopContext) {
		notifyStop(state, stopContext, POSITION_NOT_USED);
	}

	/**
	 * Records state and stopContext before broadcasting so AUDIOFOCUS_GAIN and the call listener
	 * see the new values; position is POSITION_NOT_USED unless a playing MediaPlayer was stopped.
	 */
	private void notifyStop(int state, int stopContext, int position) {
		LogFactory.get().e(MediaPlayerService.class, "in stop notification");
		this.state = state;
		this.stopContext = stopContext;
		Intent intent = new Intent();
		intent.putExtra(CONTEXT, context);
		intent.putExtra(STOP_CONTEXT, stopContext);
		intent.putExtra(NATIVE_POSITION, position);
		if (type == TYPE_PROXY) {
			intent.setAction(STOP_ACTION);
		} else if (type == TYPE_NATIVE) {
			intent.setAction(STOP_NATIVE_ACTION);
		} else if (type == TYPE_CLIB) {
			intent.setAction(STOP_CLIB_ACTION);
		} else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");

		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		if (showNotificationMessage) {
			updateNotification("");
		}
	}

	/**
	 * Only the MediaPlayer path has a resume action.
	 */
	private void notifyResume(int state) {
		this.state = state;
		Intent intent = new Intent();
		intent.putExtra(CONTEXT, context);
		if (type == TYPE_NATIVE) {
			intent.setAction(RESUME_NATIVE_ACTION);
		} else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");

		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		if (showNotificationMessage) {
			updateNotification("");
		}
	}

	/**
	 * Stores pauseContext so a focus gain can tell an interrupted pause from a user pause.
	 */
	private void notifyPause(int state, int pauseContext, int position) {
		this.state = state;
		this.pauseContext = pauseContext;
		Intent intent = new Intent();
		intent.putExtra(CONTEXT, context);
		if (type == TYPE_NATIVE) {
			intent.setAction(PAUSE_NATIVE_ACTION);
			intent.putExtra(NATIVE_POSITION, position);
		} else {
			LogFactory.get().e(MediaPlayerService.class, "Unknown playing type for notifying");

		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		if (showNotificationMessage) {
            updateNotification("");
		}
	}

	/**
	 * Seeks only on the MediaPlayer path; errors are logged and swallowed, so callers get no
	 * failure signal.
	 */
	private void seekNative(int position) {
		if (type == TYPE_NATIVE && mediaPlayer != null) {
			try {
				System.out.println("pos:" + mediaPlayer.getCurrentPosition()
						+ " seek to " + position);
				mediaPlayer.seekTo(position);
				System.out.println("pos2:" + mediaPlayer.getCurrentPosition());
			} catch (Exception ex) {
				LogFactory.get().e(MediaPlayerService.class, "", ex);
			}
		}
	}

	/**
	 * Returns 0 when the MediaPlayer path is inactive, no player exists, or the call throws.
	 */
	private int getNativeDuration() {
		int duration = 0;
		if (type == TYPE_NATIVE && mediaPlayer != null) {
			try {
				duration = mediaPlayer.getDuration();
			} catch (Exception ex) {
				LogFactory.get().e(MediaPlayerService.class, "", ex);
			}
		}
		return duration;
	}

	/**
	 * Same fallback to 0 as getNativeDuration.
	 */
	private int getPosition() {
		int position = 0;
		if (type == TYPE_NATIVE && mediaPlayer != null) {
			try {
				position = mediaPlayer.getCurrentPosition();
			} catch (Exception ex) {
				LogFactory.get().e(MediaPlayerService.class, "", ex);
			}
		}
		return position;
	}

	// -----------------------------strange
	// fields---------------------------------------------------//

	private IMediaPreferences preferences;
	/**
	 * Holds title, text and icon from setMediaNotifications; updateNotification overwrites the
	 * text.
	 */
	private NotificationSettings notificationSettings;
	/**
	 * Latest title from notifySongChanged, shown when playback starts.
	 */
	private String songTitle = "";

	/**
	 * Value stored and returned through the binder; nothing else here reads it.
	 */
	private String episodeAudioUrl = "";
	/**
	 * Tag for the wifi lock created in initWifiAndCPULocker.
	 */
	private String BLOOMBERG_WIFI_LOCKER = "Media player wifi locker";


	/**
	 * Both locks are reference-counted; lockWifiAndCPU and unlockWifiAndCPU check isHeld, so each
	 * lock is acquired at most once and a single release frees it.
	 */
	private WifiManager.WifiLock mWifiLock;
	private PowerManager.WakeLock wakeLock;

	// -----------------------------stream preparing player
	// fields----------------------------//

	private BasePacketInputStream packetInputStream = null;
	/**
	 * Cache of the last opened network stream and its URL, so prepareStream can start buffering
	 * early and playStream can reuse the same stream.
	 */
	private String packetInputStreamUrl = null;

	/**
	 * Opens or reuses the stream for url and starts its buffering thread before playback is asked
	 * for; failures are logged and ignored.
	 */
	public synchronized void prepareStream(String url) {
		try {
			StreamBuffering inputStream = (StreamBuffering) getPacketInputStream(url);
			if (inputStream != null) {
				LogFactory.get().i(MediaPlayerService.class, "Prepare Stream");
				inputStream.startThread();
			}

		} catch (Exception ex) {
			LogFactory.get().e(MediaPlayerService.class, ex.toString(), ex);
		}
	}

	/**
	 * URL comparison ignores case. A matching URL returns the cached stream untouched, a different
	 * URL closes the old stream before opening the new one, and the first call simply opens one;
	 * two URLs differing only in case share a stream.
	 */
	private BasePacketInputStream getPacketInputStream(String url)
			throws Exception {
		synchronized (this) {
			if (packetInputStream == null) {
				packetInputStreamUrl = url;
				packetInputStream = openInputDataStream(url,
						progressiveStreamErrorListener);
			} else if (!packetInputStreamUrl.equalsIgnoreCase(url)) {
				packetInputStream.close();
				packetInputStreamUrl = url;
				packetInputStream = openInputDataStream(url,
						progressiveStreamErrorListener);
			}
			return packetInputStream;
		}
	}

	/**
	 * Forgets the cache without closing anything, so callers close the stream themselves first.
	 */
	private void clearPacketInputStream() {
		packetInputStreamUrl = null;
		packetInputStream = null;
	}

	/**
	 * DEFAULT_TOTAL_BUFFER_SIZE is 256000 and DEFAULT_BUFFER_RESUME_DOWNLOAD is 235000; these and
	 * the start value apply only when preferences are missing or fail.
	 */
	private static final int BYTES_IN_KB = 1000;
	private static final int DEFAULT_TOTAL_BUFFER_SIZE = 256 * BYTES_IN_KB;
	private static final int DEFAULT_BUFFER_START_PLAY = 131072;
	private static final int DEFAULT_BUFFER_RESUME_DOWNLOAD = 235 * BYTES_IN_KB;
	/**
	 * Passed to AudioInputStream as its metadata buffer length.
	 */
	private static final int METADATA_BUFFER_LENGTH = 16384;

	/**
	 * Called by the network stream on failure. It tears down the player and streams as onError in
	 * playStream does and asks for a restart unless the state is already stopped, but it runs
	 * without taking the service lock.
	 */
	final ProgressiveErrorListener progressiveStreamErrorListener = new ProgressiveErrorListener() {
		public void error(Exception ex) {
			if (streamPlayer != null) {
				streamPlayer.stop();
				streamPlayer = null;
			}
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class, e.toString());
				}
				clearPacketInputStream();
				dataStream = null;
			}
			if (state != STATE_STOPPED) {
				notifyBuffering(STATE_BUFFERING, true);
				tryRestartStream();
			}
		}
	};

	/**
	 * Takes buffer sizes from preferences when they are bound, falling back to all three defaults
	 * if any read throws. It chains provider, reconnecting stream and StreamBuffering, and stores
	 * the reconnecting stream in networkStream as a side effect; the resume threshold is passed
	 * before the start threshold.
	 */
	private BasePacketInputStream openInputDataStream(String url,
			ProgressiveErrorListener errorListener) throws Exception {

		int streamTotalBuffer = DEFAULT_TOTAL_BUFFER_SIZE;
		int streamStart = DEFAULT_BUFFER_START_PLAY;
		int streamResume = DEFAULT_BUFFER_RESUME_DOWNLOAD;
		if (preferences != null) {
			try {
				streamTotalBuffer = preferences.getPrefTotalBufferSize();
				streamStart = preferences.getPrefBufferStartPlay();
				streamResume = preferences.getPrefBufferResumeDownload();
			} catch (Exception e) {
				LogFactory.get().e(MediaPlayerService.class, "Media preferenses get buffer settings error.", e);
				streamTotalBuffer = DEFAULT_TOTAL_BUFFER_SIZE;
				streamStart = DEFAULT_BUFFER_START_PLAY;
				streamResume = DEFAULT_BUFFER_RESUME_DOWNLOAD;
			}
		} else {
			LogFactory.get().e(MediaPlayerService.class, "Media preferenses is null, maybe service not bind?");
		}

		// MAX_RECONNECTIONS (1) is handed to the provider.
		NetworkStreamProvider provider = new NetworkStreamProvider(url,
				MAX_RECONNECTIONS, this);
		networkStream = new NetworkReconectingStream(
				provider);
		
		StreamBuffering result = new StreamBuffering(networkStream,
				streamTotalBuffer, streamResume, streamStart, false);
		result.setBufferingListener(streamBufferingListener);
		return result;
	}
	
	/**
	 * Starts from LQ_AUDIO_MODE, replaces it with the parsed preference default, then with
	 * getPrefAudioMode if that string is non-empty and numeric. Example: a default of "1" with
	 * mode "" gives 1, mode "2" gives 2, and mode "x" keeps 1.
	 */
	private int getAudioMode() {
		int mode = LQ_AUDIO_MODE;
		try
		{
			if (preferences!=null) {
				mode = Integer.parseInt(preferences.getAudioModeDefault());
			}
		}
		catch(Exception ex){
			LogFactory.get().e(MediaPlayerService.class, ex.toString());
		}

		String modeStr = "";
		try {
			if (preferences != null) {
				modeStr = preferences.getPrefAudioMode();
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaPlayerService.class, "Can't execute method", e);
		}

		if (StringUtils.isNotEmpty(modeStr)) {
			try {
				mode = Integer.parseInt(modeStr);
			} catch (Exception ex) {
				LogFactory.get().e(MediaPlayerService.class, ex.toString());
			}
		}
		return mode;
	}

	/**
	 * On a new thread, polls state every 700 ms and runs the action once state is neither playing
	 * nor buffering; the action itself runs on that polling thread.
	 */
	private void performWhenPlayerStopped(final Runnable startAACPlayer) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (getState() == STATE_PLAYING
						|| getState() == STATE_BUFFERING) {
					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
					}
				}

				startAACPlayer.run();

			}
		}, "performWhenPlayerStopped").start();

	}

	/**
	 * Builds a StreamPlayer for url, wires its callbacks, opens or reuses the buffered network
	 * stream, wraps it for metadata and starts playback, ending with a buffering broadcast. If no
	 * stream or player is available, it requests a restart instead of playing.
	 */
	private synchronized void playStream(final String url, final int context) {
		if (streamPlayer != null) {
			stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
			// stopCLib releases the wifi and CPU locks, so they are taken again here.
			lockWifiAndCPU();
		}

		radioInterrupted = false;
		this.url = url;
		type = TYPE_CLIB;
		this.context = context;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Sample rate and channel count are read from shared preferences; -1 is passed when a key
		// is absent.
		int sampleRate = sp.getInt("SampleRateFromService", -1);
		int channelsCount = sp.getInt("ChannelsCountFromService", -1);
        LogFactory.get().i(MediaPlayerService.class, "create stream player");
		streamPlayer = new StreamPlayer(audioTrackPool, sampleRate,
				channelsCount, MediaPlayerService.this, this);
		// The stream is reported as playing only when audio actually starts, not when play() is
		// called.
		streamPlayer.setOnAudioStarted(new Runnable() {

			@Override
			public void run() {
				notifyPlaying(STATE_PLAYING);
			}
		});

		// Ends without a restart request: it broadcasts STOP_BY_ERROR and drops both the stream
		// and the player under the service lock.
		streamPlayer.setOnAudioStoppedOnError(new Runnable() {

			@Override
			public void run() {
				synchronized (MediaPlayerService.this) {
					notifyStop(STATE_STOPPED, STOP_BY_ERROR);
					if (dataStream != null) {
						try {
							dataStream.close();
						} catch (Exception e) {
							LogFactory.get().e(MediaPlayerService.class, e.toString());
						}
						clearPacketInputStream();
						dataStream = null;
					}
					streamPlayer = null;
				}
			}
		});

		streamPlayer.setReopenStream(new Runnable() {
			@Override
			public void run() {

			}
		});
		// Recoverable error path: tear everything down, then, if not stopped, report buffering and
		// broadcast a restart request through tryRestartStream.
		streamPlayer.setOnError(new Runnable() {
			public void run() {
				synchronized (MediaPlayerService.this) {
				if (streamPlayer != null) {
					streamPlayer.stop();
					streamPlayer = null;
				}
				if (dataStream != null) {
					try {
						dataStream.close();
					} catch (Exception e) {
						LogFactory.get().e(MediaPlayerService.class, e.toString());
					}
					clearPacketInputStream();
					dataStream = null;
				}
				if (state != STATE_STOPPED) {
					notifyBuffering(STATE_BUFFERING, true);
					tryRestartStream();
				}
				}

			}
		});

		streamPlayer.setOnDecodeError(new Runnable() {
			@Override
			public void run() {
				// retry on a separate thread
				new Thread(new Runnable() {

					@Override
					public void run() {
						synchronized (MediaPlayerService.this) {
						if (streamPlayer != null) {
							streamPlayer.stop();
							streamPlayer = null;
						}
						if (dataStream != null) {
							try {
								dataStream.close();
							} catch (Exception e) {
								LogFactory.get()
								.e(MediaPlayerService.class, e.toString());
							}
							clearPacketInputStream();
							dataStream = null;
						}
						// try for 5 attempts
						if (restDecodeErrorRetryAttempts > 0) {
							restDecodeErrorRetryAttempts--;
							// report that buffering and try again
							notifyBuffering(STATE_BUFFERING, true);
							// The retry thread already holds the service monitor and playStream is
							// synchronized on the same object; Java monitors are reentrant, so
							// this call proceeds without blocking.
							playStream(url, context);
						} else {
							notifyBuffering(STATE_BUFFERING, true);
							tryRestartStream();
						}
						}
					}
				}, "retryAfterDecodeError").start();

			}
		});

		// A failure to open leaves dataStream null, which leads to tryRestartStream below.
		try {
			dataStream = getPacketInputStream(url);
		} catch (Exception ex) {
			LogFactory.get().e(MediaPlayerService.class, ex.toString(), ex);
		}

		Intent metadataIntent = new Intent(METADATA_ENABLED);
		if (dataStream != null) {
			// An offset of 0 is treated as no inline metadata, the same rule streamHasMetadata
			// uses; clients learn the answer at once through METADATA_ENABLED.
			if (networkStream.getMetaDataOffset() == 0) {
				metadataIntent.putExtra(METADATA_HAS, false);
			} else {
				metadataIntent.putExtra(METADATA_HAS, true);
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(metadataIntent);

			
			// The wrapper gets the metadata offset and a METADATA_BUFFER_LENGTH buffer; the
			// callbacks below turn its events into local broadcasts.
			audioInputStream = new AudioInputStream(dataStream,
					networkStream.getMetaDataOffset(),
					METADATA_BUFFER_LENGTH);
			audioInputStream.setOnMetadataChanged(new Runnable() {
				
				@Override
				public void run() {
					// Only the StreamTitle entry is forwarded; other metadata keys are ignored.
					Map<String, String> metadata = audioInputStream.getMetadata();
					if (metadata!=null && metadata.containsKey("StreamTitle")) {
						Intent metadataIntent = new Intent(METADATA_RECEIVED);
						metadataIntent.putExtra(METADATA, metadata.get("StreamTitle"));
						LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(metadataIntent);
					}
				}
			});
			
			audioInputStream.setOnMetadataOffsetChanged(new Runnable() {
				
				@Override
				public void run() {

					// Re-announces metadata availability whenever the offset changes, using the
					// same zero rule as above.
					if (audioInputStream.getMetadataOffset() == 0) {
						Intent metadataIntent = new Intent(METADATA_ENABLED);
						metadataIntent.putExtra(METADATA_HAS, false);
						LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(metadataIntent);
					}
					else
					{
						Intent metadataIntent = new Intent(METADATA_ENABLED);
						metadataIntent.putExtra(METADATA_HAS, true);
						LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(metadataIntent);
					}
				}
			});
			
			audioInputStream.setOnReconnected(new Runnable() {
				
				@Override
				public void run() {
					
					Intent intent = new Intent();
					intent.setAction(RECONNECTED_STREAM_ACTION);
					LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(intent);
				}
			});
			// From here the StreamPlayer reads through the wrapper, while packetInputStream still
			// holds the unwrapped stream for reuse and closing.
			dataStream = audioInputStream;
			
		}	
		

		if (dataStream != null && streamPlayer != null) {
			streamPlayer.play(dataStream, getAudioMode());
		} else {
			tryRestartStream();
		}

		notifyBuffering(STATE_BUFFERING, true);
	}

	/**
	 * Lets a client query metadata availability again; the answer arrives as a METADATA_ENABLED
	 * broadcast.
	 */
	private void requestStreamMetadataEnabled() {
		Intent metadataIntent = new Intent(METADATA_ENABLED);
		metadataIntent.putExtra(METADATA_HAS, streamHasMetadata());
		LocalBroadcastManager.getInstance(this).sendBroadcast(metadataIntent);
	}
	
	private boolean streamHasMetadata() {
		return networkStream!=null&&networkStream.getMetaDataOffset()>0;
	}
	
	/**
	 * Opens fileName from a stream-snapshot folder for this package on external storage; returns
	 * null when the file is missing.
	 */
	private InputStream openLocalFileStream(String fileName) {
		InputStream result = null;
			String filePath = Environment.getExternalStorageDirectory()
					+ "/stream-snapshot/"
					+ getPackageName() + "/" + fileName;
			try {
				 result = new FileInputStream(
						new File(filePath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		return result;
	}

	// -----------------------------error stop processing--------------------------//

	/*
	 * for all destroyed player
	 */
	private void tryRestartStream() {
		// Restarts nothing itself: it broadcasts the context, play context, notification flag and
		// URL so that a receiver can restart playback.
		LogFactory.get().e(MediaPlayerService.class, "in notify error");
		Intent intent = new Intent();
		intent.setAction("com.mirabex.tunekast3.errornotify");
		intent.putExtra("error context", context);
		intent.putExtra("error play context", playContext);
		intent.putExtra("error show notify", showNotificationMessage);
		intent.putExtra("error url", url);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Records the start position and takes the locks under the service lock, then lets
	 * stopIfPlaying tear down any current MediaPlayer, so the new player is created in the
	 * callback only after the old one is released.
	 */
	private void playFile(final String urlString, final int startPos,
			final int context) {
		synchronized (this) {

			radioInterrupted = false;
			nativePosition = startPos;

			lockWifiAndCPU();
		}

		this.stopIfPlaying(new Runnable() {
			public void run() {
				synchronized (MediaPlayerService.this) {
					// stop() releases the wifi and CPU locks, so they are taken again once it has
					// finished.
					lockWifiAndCPU();
					type = TYPE_NATIVE;
					MediaPlayerService.this.context = context;
					MediaPlayerService.this.url = urlString;
					notifyBuffering(STATE_BUFFERING);

					// Preparation is asynchronous; nativePreparedListener seeks and starts once it
					// completes, while a failure in setDataSource or prepareAsync stops with
					// STOP_BY_ERROR.
					if (mediaPlayer == null) {
                        LogFactory.get().i(MediaPlayerService.class, "start creating player");
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setOnPreparedListener(nativePreparedListener);
						mediaPlayer.setOnErrorListener(mediaPlayerErrorListener);
						mediaPlayer.setOnCompletionListener(nativeCompleteListener);
						mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
						try {
                            LogFactory.get().i(MediaPlayerService.class, "Set data sources for url: " + MediaPlayerService.this.url);
							mediaPlayer.setDataSource(MediaPlayerService.this.url);
							mediaPlayer.prepareAsync();
                            LogFactory.get().i(MediaPlayerService.class, "created player");
						} catch (Exception ex) {
                            LogFactory.get().e(MediaPlayerService.class, "Unexpected error", ex);
							stop(true, STOP_BY_ERROR, showNotificationMessage);
						}
					} else {
						// A leftover player is stopped instead of reused, and this request then
						// plays nothing.
						LogFactory.get().e(MediaPlayerService.class, "mediaPlayer is not null. Strange...");
						stop(true, STOP_BY_INTERUPT, showNotificationMessage);
					}

				}
			}
		});
	}

	/**
	 * Playing or buffering counts as working; paused and stopped do not.
	 */
	public boolean isWorking() {
		boolean isPlaying = getState() == STATE_PLAYING;
		isPlaying = isPlaying || (getState() == STATE_BUFFERING);
		if (!isPlaying) {
			LogFactory.get().e(MediaPlayerService.class, "Not playing => stopped");
		}
		return isPlaying;
	}

	// ------------------------mediplayer initializators and
	// listeners---------------------------//
	public static void initializeStaticValues(String appContext) {

		// Example: appContext "com.example.app" gives START_ACTION
		// "com.example.app.MediaPlayerService.Start". This must run before the service broadcasts
		// anything.
		NEED_RESTART_ACTION = appContext + "." + NEED_RESTART_ACTION_VALUE;
		BUFFERING_ACTION = appContext + "." + BUFFERING_ACTION_VALUE;
		START_ACTION = appContext + "." + START_ACTION_VALUE;
		STOP_ACTION = appContext + "." + STOP_ACTION_VALUE;
		STOP_NATIVE_ACTION = appContext + "." + STOP_NATIVE_ACTION_VALUE;
		PAUSE_NATIVE_ACTION = appContext + "." + PAUSE_NATIVE_ACTION_VALUE;
		START_NATIVE_ACTION = appContext + "." + START_NATIVE_ACTION_VALUE;
		RESUME_NATIVE_ACTION = appContext + "." + RESUME_NATIVE_ACTION_VALUE;
		BUFFERING_NATIVE_ACTION = appContext + "." + BUFFERING_NATIVE_ACTION_VALUE;
		RECONNECTED_STREAM_ACTION = appContext + "." + RECONNECTED_STREAM_ACTION_VALUE;

		STOP_CLIB_ACTION = appContext + "." + STOP_CLIB_ACTION_VALUE;
		START_CLIB_ACTION = appContext + "." + START_CLIB_ACTION_VALUE;
		BUFFERING_CLIB_ACTION = appContext + "." + BUFFERING_CLIB_ACTION_VALUE;

		BUFFER_UPDATE_ACTION = appContext + "." + BUFFER_UPDATE_ACTION_VALUE;
		BUFFER_STATE_CHANGED_ACTION = appContext + "."
				+ BUFFER_STATE_CHANGED_ACTION_VALUE;
		STREAM_BUFERRING_ACTION = appContext + "." + STREAM_BUFERRING_ACTION_VALUE;
		TARGET_AMOUNT = appContext + "." + TARGET_AMOUNT_ACTION_VALUE;
		LOADED_AMOUNT = appContext + "." + LOADED_AMOUNT_ACTION_VALUE;
		BUFFER_PERCENT = appContext + "." + BUFFER_PERCENT_ACTION_VALUE;
		PLAY_PERCENT = appContext + "." + PLAY_PERCENT_ACTION_VALUE;
		
		METADATA_RECEIVED = appContext + "." + METADATA_RECEIVED_ACTION_VALUE;
		METADATA_ENABLED = appContext + "." + METADATA_ENABLED_ACTION_VALUE;
		METADATA_HAS = appContext + "." + METADATA_HAS_ACTION_VALUE;
		METADATA = appContext + "." + METADATA_ACTION_VALUE;
		
		AFTER_NOTIFICATION_ACTION = appContext + "." + AFTER_NOTIFICATION_ACTION_VALUE;
	}

	/**
	 * Reconnection limit passed to each NetworkStreamProvider.
	 */
	public static final int MAX_RECONNECTIONS = 1;
	private static final int TIMEOUT = 10000;

	// common
	@Override
	public void onCreate() {
		super.onCreate();
		state = STATE_STOPPED;
		// Bound to the main looper, so runnables given to post and postDelayed run on the UI
		// thread whichever thread posts them.
		handler = new Handler(Looper.getMainLooper());
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(this);
		int audioTrackSamples = p.getInt(PREF_AUDIO_TRACK_SAMPLES,
				DEFAULT_AUDIO_TRACK_SAMPLES);
		int maxSamplesToWrite = p.getInt(PREF_MAX_SAMPLES_TO_WRITE,
				DEFAULT_MAX_SAMPLES_TO_WRITE);
		audioTrackPool = new AudioTrackPool(audioTrackSamples,
				maxSamplesToWrite);

        LogFactory.get().i(MediaPlayerService.class, "init service");
		audioManager = (AudioManager) getApplicationContext().getSystemService(
				Context.AUDIO_SERVICE);
		
		telephonyManager = (TelephonyManager) getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Call-state changes drive the phoneStateListener's interrupt and resume logic until
		// onDestroy stops listening.
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		notificationSettings = new NotificationSettings();
		// On Android M and later the outgoing-call receiver is registered only if
		// PROCESS_OUTGOING_CALLS is granted; the flag tells onDestroy whether to unregister it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasPermission = checkSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS);
			if (hasPermission == PackageManager.PERMISSION_GRANTED) {
				registerReceiver(outgoingCallReceiver, new IntentFilter(
						Intent.ACTION_NEW_OUTGOING_CALL));
				outgoingCallReceiver.setRegistred(true);
			}
		}else {
			registerReceiver(outgoingCallReceiver, new IntentFilter(
					Intent.ACTION_NEW_OUTGOING_CALL));
			outgoingCallReceiver.setRegistred(true);
		}
		// Registered with LocalBroadcastManager, unlike the system receivers below, so only
		// in-process local broadcasts reach it.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				getBroadcastErrorReciver(),
				new IntentFilter("com.mirabex.tunekast3.errorNotifyStop"));
		registerReceiver(headphonesReceiver, new IntentFilter(
				Intent.ACTION_HEADSET_PLUG));
		registerReceiver(audioBecomingNoisyReceiver, new IntentFilter(
				AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			IntentFilter a2dpFilter = new IntentFilter();
			a2dpFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			a2dpFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			registerReceiver(bluetoothConnectedReceiver, a2dpFilter);
		}

			sampleRate = 0;
			try {
				// A missing sampleRate property makes parseInt throw; the exception is caught and
				// the value stays 0.
				sampleRate = Integer.parseInt(loadConfigProperties().getProperty("sampleRate"));
			}catch(Exception e){
		        LogFactory.get().w(MediaPlayerService.class, "Can't parse sampleRate", e);
			}
			// The service goes foreground as soon as it is created, before any client binds.
			startServiceForagroundAndDisplayNotification();
		  initWifiAndCPULocker();
	}

	/**
	 * Reads assets/config.properties; on an IO failure it returns an empty Properties, so
	 * getProperty yields null.
	 */
	private Properties loadConfigProperties(){
		    Properties prop = new Properties();
		    try {
		        InputStream res = getAssets().open("config.properties");
		        try {
		            prop.load(res);
		        } finally {
		            res.close();
		        }
		    } catch (IOException e) {
		        LogFactory.get().e(MediaPlayerService.class, "can't load config.properies", e);
		    }
			return prop;
	}

	
	/**
	 * Creates both locks without acquiring them; they are taken only on the play paths.
	 */
	private void initWifiAndCPULocker() {
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
				BLOOMBERG_WIFI_LOCKER);

		mWifiLock.setReferenceCounted(true);

		PowerManager powerManager = (PowerManager) getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		wakeLock =
				powerManager
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "player_lock");
		wakeLock.setReferenceCounted(true);
	}

	/**
	 * The isHeld guards keep each reference count at one, so repeated calls from the play paths do
	 * not stack acquisitions.
	 */
	private void lockWifiAndCPU() {

		if (mWifiLock != null) {
			if (!mWifiLock.isHeld()) {
				mWifiLock.acquire();
			}
		}

		if (wakeLock != null) {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
		LogFactory.get().i(MediaPlayerService.class, "LOCK wifi and CPU");
	}

	/**
	 * A lock that is not held is left alone, so this can be called whether or not playback took
	 * the locks.
	 */
	private void unlockWifiAndCPU() {

		if (mWifiLock != null) {
			if (mWifiLock.isHeld()) {
				mWifiLock.release();
			}
		}
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		LogFactory.get().i(MediaPlayerService.class, "UNLOCK wifi and CPU");
	}

	/**
	 * Creates one receiver on first use so the same instance is registered and unregistered; on a
	 * local error-stop broadcast it marks the service stopped by interruption without touching the
	 * players.
	 */
	private BroadcastReceiver getBroadcastErrorReciver() {

		if (errorStopBroadcastReciver == null) {
			errorStopBroadcastReciver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					LogFactory.get().e(MediaPlayerService.class, "in error broadcast reciver");
					notifyStop(STATE_STOPPED, STOP_BY_INTERUPT);
				}
			};
		}
		return errorStopBroadcastReciver;
	}

	@Override
	public void onDestroy() {
		destroyed = true;

		super.onDestroy();

		// Clearing the handler turns post into a no-op and makes pending postDelayed wrappers skip
		// their runnable.
		handler = null;
		// Tears down the MediaPlayer without broadcasting; the release itself happens on the stop
		// worker thread.
		this.stop(false, STOP_BY_INTERUPT, showNotificationMessage);
		// stopCLib still broadcasts a stop if a stream player was active.
		this.stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				getBroadcastErrorReciver());
		stopServiceForagroundAndHideNotification();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Unregisters only if onCreate registered it, since unregisterReceiver throws for a
		// receiver that is not registered.
		if (outgoingCallReceiver.isRegistred()) unregisterReceiver(outgoingCallReceiver);
		unregisterReceiver(headphonesReceiver);
		unregisterReceiver(audioBecomingNoisyReceiver);
		
		// Mirrors the version check used for registration in onCreate.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			unregisterReceiver(bluetoothConnectedReceiver);
		}
		LogFactory.get().i(MediaPlayerService.class, "onDestroy- abandonAudioFocus");
		audioManager.abandonAudioFocus(onAudioFocusChangeListener);

		
		try {
			// Blocks the calling thread for one second before the audio track pool is destroyed,
			// giving the stop worker started above time to run.
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			LogFactory.get().e(MediaPlayerService.class, "", ex);
		}
		
		LogFactory.get().i(MediaPlayerService.class, "-----------stopping audio track pool--------");
		audioTrackPool.onDestroy();
		LogFactory.get().i(MediaPlayerService.class, "-----------audio track pool stopped--------");
		
		LogFactory.get().i(MediaPlayerService.class, "-----------service stopped--------");
	}

	// native player
	public void createNativePlayer(String urlString, int startPos,
			int context, boolean showNotificationMessage) {
		// Requests focus and stops the live stream if it is active, then hands off to playFile,
		// which deals with any existing MediaPlayer.
		this.showNotificationMessage = showNotificationMessage;
        LogFactory.get().i(MediaPlayerService.class, "createNativePlayer");
		audioManager.requestAudioFocus(onAudioFocusChangeListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if ((getState() == STATE_PLAYING || getState() == STATE_BUFFERING || getState() == STATE_PAUSED)
				&& getType() == TYPE_CLIB) {
			stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
		}
		playFile(urlString, startPos, context);
	}

	/**
	 * Stop with no completion callback.
	 */
	public void stop(boolean isNotifyStopped, int stopContext,
			boolean showNotificationMessage) {
		stop(isNotifyStopped, stopContext, showNotificationMessage, null);
	}

	/**
	 * Releases the locks at once, then tears down the MediaPlayer on a new "stop" thread. That
	 * thread synchronizes on the service, so it cannot proceed until this synchronized method
	 * returns; the broadcast and callback come after the release. With isNotifyStopped false,
	 * state is left unchanged.
	 */
	public synchronized void stop(final boolean isNotifyStopped,
			final int stopContext, boolean showNotificationMessage,
			final Runnable callback) {
        LogFactory.get().e(MediaPlayerService.class, "Operation in progress: " + operationInProgress);
        LogFactory.get().i(MediaPlayerService.class, "Stopping player");
		operationInProgress = true;
		unlockWifiAndCPU();

		this.showNotificationMessage = showNotificationMessage;
		new Thread("stop") {
			public void run() {
				synchronized (MediaPlayerService.this) {
					int position = POSITION_NOT_USED;
					if (mediaPlayer != null) {
                        LogFactory.get().i(MediaPlayerService.class, "stopping audio");
						try {
							// The position is captured only while playing, so stopping a paused
							// player reports POSITION_NOT_USED.
							if (mediaPlayer.isPlaying()) {
								position = mediaPlayer.getCurrentPosition();
							}
							mediaPlayer.stop();
						} catch (Exception ex) {
                            LogFactory.get().e(MediaPlayerService.class, "stopping error:", ex);
						}
						try {
							mediaPlayer.release();
						} catch (Exception ex) {
							LogFactory.get().e(MediaPlayerService.class, "release error:", ex);
						}

						
						mediaPlayer = null;
					}
                    LogFactory.get().i(MediaPlayerService.class, "closing server");
					if (isNotifyStopped) {
						notifyStop(STATE_STOPPED, stopContext, position);
					}
					operationInProgress = false;
					if (callback != null) {
						callback.run();
					}
				}
			}
		}.start();

	}

	/**
	 * Always stores the title, but refreshes the notification only while playing.
	 */
	public void notifySongChanged(String title) {
		songTitle = title;
		if (getState() == STATE_PLAYING && showNotificationMessage) {
			updateNotification(songTitle);
		}
	}

	/**
	 * Runs when prepareAsync finishes: it seeks to the requested start once, then resets
	 * nativePosition so a later prepare does not seek again. Playing is reported even if seek or
	 * start threw.
	 */
	private MediaPlayer.OnPreparedListener nativePreparedListener = new MediaPlayer.OnPreparedListener() {

		public void onPrepared(MediaPlayer mp) {
            LogFactory.get().i(MediaPlayerService.class, "start playing");
			try {
                LogFactory.get().i(MediaPlayerService.class, "Duration = " + mp.getDuration());
				if (nativePosition > 0) {
					mp.seekTo(nativePosition);
					nativePosition = 0;
				}
				mp.start();
			} catch (Exception ex) {
				LogFactory.get().e(MediaPlayerService.class, "", ex);
			}
			notifyPlaying(STATE_PLAYING);
		}
	};

	private MediaPlayer.OnCompletionListener nativeCompleteListener = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer player) {
			MediaPlayerService.this.stop(true, STOP_BY_END,
					showNotificationMessage);
		}
	};

	/**
	 * Reports buffering progress only while playing; a failed duration or position read is sent as
	 * 0.
	 */
	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mp.isPlaying()) {
				int buffered_duration = 0;
				try
				{
					buffered_duration = mp.getDuration();
				}catch (Exception e){
                    LogFactory.get().e(MediaPlayerService.class, "can't get duration", e);
				}
				int current_position_playback = 0;
				try {
					current_position_playback = mp.getCurrentPosition();
				} catch (Exception e) {
                    LogFactory.get().e(MediaPlayerService.class, "can't get current position", e);
				}
				notifyBufferUpdate(buffered_duration,
						current_position_playback, percent);
			}
		}
	};

	private StreamBufferingListener streamBufferingListener = new StreamBufferingListener() {
		
		@Override
		public void onBuffering(int parcent) {
			notifyStreamBuffering(parcent);
		}
	};
	
	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call the completion
	 * listener; passing false for showNotificationMessage keeps notifyStop from updating the
	 * notification.
	 */
	private MediaPlayer.OnErrorListener mediaPlayerErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
            LogFactory.get().e(MediaPlayerService.class, "Media plaer Error. What="
					+ what + ", Extra=" + extra);
			MediaPlayerService.this
					.stop(true, STOP_BY_ERROR, false);
			return true;
		}

	};

	private BroadcastReceiver headphonesReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Registering for the sticky ACTION_HEADSET_PLUG delivers the last plug state at once;
			// that replay is ignored so registering does not stop playback.
			if (isInitialStickyBroadcast()) {
				return;
			}
			String action = intent.getAction();
            LogFactory.get().i(MediaPlayerService.class, "in receiver Headset Plug");

			if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
				// State 0 means unplugged; plugging in only logs.
				int headSetState = intent.getIntExtra("state", 0);
                LogFactory.get().i(MediaPlayerService.class, "Headset plug, state (0-unplugged):" + headSetState);
                if (headSetState == 0) {
					
					// An unplug stops either path as a user stop, so a later focus gain will not
					// restart it.
					if (state == STATE_BUFFERING || state == STATE_PLAYING) {
						if (type == TYPE_NATIVE) {
							stop(true, STOP_BY_USER, showNotificationMessage);
						} else if (type == TYPE_CLIB) {
							stopCLib(STOP_BY_USER, showNotificationMessage);
						}
						else {
							LogFactory.get().w(MediaPlayerService.class, "Audio is not stopped because can't detect type of playing audio");
						}

					}
                    LogFactory.get().i(MediaPlayerService.class, "in receiver Headset Plug, restart service");
					notifyNeedRestart();
				}
			}
		}
	};

	
	/**
	 * Becoming noisy is not a sticky broadcast, so there is no initial-broadcast check; it stops
	 * playback as a user stop and always requests a restart.
	 */
	private BroadcastReceiver audioBecomingNoisyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogFactory.get().i(MediaPlayerService.class, "in receiver audioBecomingNoisyReceiver");
			if (state == STATE_BUFFERING || state == STATE_PLAYING) {
                LogFactory.get().i(MediaPlayerService.class, "something is playing");
				if (type == TYPE_NATIVE) {
                    LogFactory.get().i(MediaPlayerService.class, "stopping native");
					stop(true, STOP_BY_USER, showNotificationMessage);
				} else if (type == TYPE_CLIB) {
                    LogFactory.get().i(MediaPlayerService.class, "stopping clib");
                    stopCLib(STOP_BY_USER, showNotificationMessage);
				}
				else {
					LogFactory.get().w(MediaPlayerService.class, "Audio is not stopped because can't detect type of playing audio");
					}

			}
            LogFactory.get().i(MediaPlayerService.class, "in receiver audioBecomingNoisyReceiver restart service");
            notifyNeedRestart();

		}
	};


	/**
	 * Any ACL connect or disconnect, for any device, stops current playback as a user stop; the
	 * action is only logged and does not change the behaviour.
	 */
	private BroadcastReceiver bluetoothConnectedReceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			if (isInitialStickyBroadcast()) {
				return;
			}
			if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())){
				LogFactory.get().i(MediaPlayerService.class, "in receiver bluetooth connected");
			} else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())){
				LogFactory.get().i(MediaPlayerService.class, "in receiver bluetooth disconnected");
			} else {
				LogFactory.get().i(MediaPlayerService.class, "in receiver bluetooth unknown :" + intent.getAction());
			}
			if (state == STATE_BUFFERING || state == STATE_PLAYING) {
                LogFactory.get().i(MediaPlayerService.class, "something is playing");
				if (type == TYPE_NATIVE) {
                    LogFactory.get().i(MediaPlayerService.class, "stopping native");
					stop(true, STOP_BY_USER, showNotificationMessage);
				} else if (type == TYPE_CLIB) {
                    LogFactory.get().i(MediaPlayerService.class, "stopping clib");
					stopCLib(STOP_BY_USER, showNotificationMessage);
				}
				else {
					LogFactory.get().w(MediaPlayerService.class, "Audio is not stopped because can't detect type of playing audio");
					}

			}
            LogFactory.get().i(MediaPlayerService.class, "in receiver bluetooth restart service");
			notifyNeedRestart();
		}

	};

    /**
     * An outgoing call during playing or buffering records the type and interrupts playback;
     * resuming is left to the phone listener's CALL_STATE_IDLE branch.
     */
    private CustomBroadcastReceiver outgoingCallReceiver = new CustomBroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())
					&& (getState() == STATE_PLAYING || getState() == STATE_BUFFERING)) {
				radioInterrupted = true;
				interruptedType = type;
				switch (interruptedType) {
				case TYPE_PROXY:
					stop(true, STOP_BY_INTERUPT, showNotificationMessage);
					break;
				case TYPE_NATIVE:
					pauseNative(showNotificationMessage);
					break;
				case TYPE_CLIB:
					stopCLib(STOP_BY_INTERUPT, showNotificationMessage);
					break;
				}
			}
		}
	};

	/**
	 * Ringing interrupts playback the same way the outgoing-call receiver does, and idle resumes
	 * only what a call interrupted; other call states do nothing.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (getState() == STATE_PLAYING
						|| getState() == STATE_BUFFERING) {
					radioInterrupted = true;
					interruptedType = type;
					switch (interruptedType) {
					case TYPE_PROXY:
						MediaPlayerService.this.stop(true, STOP_BY_INTERUPT,
								showNotificationMessage);
						break;
					case TYPE_NATIVE:
						pauseNative(showNotificationMessage);
						break;
					case TYPE_CLIB:
						MediaPlayerService.this.stopCLib(STOP_BY_INTERUPT,
								showNotificationMessage);
						break;
					}
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// State must still be stopped or paused, so playback the user started during the
				// call is left alone.
				if (getState() == STATE_STOPPED
						|| getState() == STATE_PAUSED) {
					if (radioInterrupted) {
						radioInterrupted = false;
						switch (interruptedType) {
						case TYPE_PROXY:
							// A proxy interruption is not resumed.
							break;
						case TYPE_NATIVE:
							resumeNative(showNotificationMessage);
							break;
						case TYPE_CLIB:
                            LogFactory.get().i(MediaPlayerService.class, "playCLib - CALL_STATE_IDLE");
							// Replays the stored url as the main stream whatever context was
							// interrupted.
							playCLib(url, CONTEXT_STREAM, showNotificationMessage);
							break;
						}
					}
				}
				break;
			}
		}
	};

	// --------------------interface for accessing player
	// service---------------------//
	private final IMediaService.Stub m_binder = new IMediaService.Stub() {

		// Each binder method delegates to the service; calls can arrive on binder threads, so they
		// reach the same shared fields the system callbacks use.
		@Override
		public int getNativePosition() throws RemoteException {
			return getPosition();
		}

		@Override
		public int state() {
			return getState();
		}

		public void pause(boolean showNotificationMessage)
				throws RemoteException {
			pauseNative(showNotificationMessage);
		}

		public void resume(boolean showNotificationMessage)
				throws RemoteException {
			resumeNative(showNotificationMessage);
		}

		// stop, stopNative and stopContext tear down only the MediaPlayer path; the live stream
		// has its own stopCLib methods.
		public void stop(boolean showNotificationMessage) {
			MediaPlayerService.this.stop(true, STOP_BY_USER,
					showNotificationMessage);
		}

		@Override
		public void stopContext(int stopContext, boolean showNotificationMessage) {
			MediaPlayerService.this.stop(true, stopContext,
					showNotificationMessage);
		}

		@Override
		public void setStartContext(int context) {
			// Changes the context reported in broadcasts without starting or stopping anything.
			MediaPlayerService.this.context = context;
		}

		@Override
		public void playNativeContext(String context, String url, int position,
				int contextType, boolean showNotificationMessage) {
			// The first argument is the buffering label shown on the notification; contextType is
			// the audio context.
			playContext = context;
			MediaPlayerService.this.createNativePlayer(url, position,
					contextType, showNotificationMessage);
		}

		@Override
		public void notifySongChanged(String title) throws RemoteException {
			MediaPlayerService.this.notifySongChanged(title);

		}

		@Override
		public void seek(int position) throws RemoteException {
			seekNative(position);
		}

		@Override
		public void stopNative(boolean showNotificationMessage)
				throws RemoteException {
			MediaPlayerService.this.stop(true, STOP_BY_USER,
					showNotificationMessage);
		}

		@Override
		public void stopNativeContext(int contextType,
				boolean showNotificationMessage) throws RemoteException {
			MediaPlayerService.this.stop(true, contextType,
					showNotificationMessage);
		}

		@Override
		public int getDuration() throws RemoteException {
			return getNativeDuration();
		}

		@Override
		public String getUrl() throws RemoteException {
			return MediaPlayerService.this.url;
		}

		@Override
		public void prepareCLib(String url) throws RemoteException {
			// Starts buffering url ahead of playCLib, which reuses the same stream if the URL
			// matches ignoring case.
			MediaPlayerService.this.prepareStream(url);
		}

		@Override
		public void playCLib(String context, String url,
				boolean showNotificationMessage) throws RemoteException {
			MediaPlayerService.this.playContext = context;
            LogFactory.get().i(MediaPlayerService.class, "stub - playCLib - PlayCLib");
			// Always plays as CONTEXT_STREAM.
			MediaPlayerService.this.playCLib(url, CONTEXT_STREAM,
					showNotificationMessage);
		}

		@Override
		public void playCLibContext(String context, String url,
				int contextType, boolean showNotificationMessage) {
			MediaPlayerService.this.playContext = context;
            LogFactory.get().i(MediaPlayerService.class, "stub - playCLib - Playclibcontext");
			MediaPlayerService.this.playCLib(url, contextType,
					showNotificationMessage);
		}

		@Override
		public void stopCLib(boolean showNotificationMessage)
				throws RemoteException {
			MediaPlayerService.this.stopCLib(STOP_BY_USER,
					showNotificationMessage);
		}

		@Override
		public void stopCLibContext(int contextType,
				boolean showNotificationMessage) throws RemoteException {
			// contextType goes into the stop broadcast as the stop reason.
			MediaPlayerService.this.stopCLib(contextType,
					showNotificationMessage);
		}

		@Override
		public int getType() throws RemoteException {
			return MediaPlayerService.this.getType();
		}

		@Override
		public int getContext() throws RemoteException {
			return MediaPlayerService.this.getContext();

		}

		@Override
		public void setMediaPreferences(IMediaPreferences prefs)
				throws RemoteException {
			// Until preferences are set, buffer sizes and the audio mode fall back to their
			// defaults.
			preferences = prefs;

		}

		@Override
		public void setMediaNotifications(IMediaNotifications notifications)
				throws RemoteException {
			// The values are read once here; the notification uses these copies from then on.
			notificationSettings.setTitle(notifications.getNotificationTitle());
			notificationSettings.setText(notifications
					.getNotificationMessage());
			notificationSettings.setIcon(notifications
					.getNotificationIconId());

		}

		@Override
		public boolean isMediaPreferencesReady() throws RemoteException {
			return preferences != null;
		}

		@Override
		public boolean isWorking() throws RemoteException {
			return MediaPlayerService.this.isWorking();
		}

		@Override
		public String getEpisodeAudioUrl() throws RemoteException {
			return episodeAudioUrl;
		}

		@Override
		public void setEpisodeAudioUrl(String episodeAudioUrl)
				throws RemoteException {
			MediaPlayerService.this.episodeAudioUrl = episodeAudioUrl;

		}

		@Override
		public boolean isStreamHasMetadate() throws RemoteException {
			return streamHasMetadata();
		}

		@Override
		public void requestStreamMetadataEnabled() throws RemoteException {
			MediaPlayerService.this.requestStreamMetadataEnabled();
		}
	};

	public int getState() {
		return state;
	}

	public int getType() {
		return type;
	}

	public int getContext() {
		return context;
	}

	// --------------------CLib player for AAC/AACP
	// streams---------------------//

	public synchronized void playCLib(final String url, final int context,
			boolean showNotificationMessage) {
		// An empty URL does nothing.
		if (StringUtils.isNotEmpty(url)) {
			this.showNotificationMessage = showNotificationMessage;
            LogFactory.get().i(MediaPlayerService.class, "playCLib");
			audioManager.requestAudioFocus(onAudioFocusChangeListener,
					AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			lockWifiAndCPU();
			// state becomes STATE_BUFFERING here, before the check below, and notifyBuffering
			// picks its action from the previous type.
			notifyBuffering(STATE_BUFFERING);
			// With state already buffering, this is true exactly when the last type was not
			// TYPE_CLIB, for example after a MediaPlayer file.
			final boolean needStopNotCPlayer = (getState() == STATE_PLAYING
					|| getState() == STATE_BUFFERING || getState() == STATE_PAUSED)
					&& getType() != TYPE_CLIB;

			Runnable startAACPlayer = new Runnable() {
				public void run() {
                    LogFactory.get().i(MediaPlayerService.class, "starting CLib Player");
					// The retry budget is reset on each fresh start, not on decode-error retries.
					restDecodeErrorRetryAttempts = DECODE_ERROR_RETRY_ATTEMPTS;
					playStream(url, context);
				}
			};

			if (needStopNotCPlayer) {
				// The stream starts on the watcher's thread once the stop worker has broadcast
				// STATE_STOPPED.
				performWhenPlayerStopped(startAACPlayer);
				MediaPlayerService.this.stop(true, STOP_BY_INTERUPT,
						showNotificationMessage);
				// stop releases the locks, so they are taken again here.
				lockWifiAndCPU();
			} else {
				startAACPlayer.run();
			}
		}

	}

	/**
	 * Stops the player and reports the stop only if a player existed, then closes the wrapped
	 * stream and clears the cache. The packetInputStream branch runs only when dataStream was
	 * already null, such as a stream opened by prepareStream but never played.
	 */
	public synchronized void stopCLib(int stopContext,
			boolean showNotificationMessage) {

		this.showNotificationMessage = showNotificationMessage;

		unlockWifiAndCPU();

		if (streamPlayer != null) {
			streamPlayer.stop();
			streamPlayer = null;
			notifyStop(STATE_STOPPED, stopContext);
		}

		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ex) {
				LogFactory.get().e(MediaPlayerService.class, ex.toString());
			}
			clearPacketInputStream();
			dataStream = null;
		}

		if (packetInputStream != null) {
			try {
				packetInputStream.close();
			} catch (Exception ex) {
				LogFactory.get().e(MediaPlayerService.class, ex.toString());
			}
			clearPacketInputStream();
		}
	}

	/**
	 * StreamPlayer and NetworkStreamProvider receive the service, and this posts their runnables
	 * to the main thread; null runnables are ignored.
	 */
	@Override
	public void post(Runnable runnable) {
		if (handler != null && runnable != null) {
			handler.post(runnable);
		}
	}

	@Override
	public void postDelayed(final Runnable runnable, long delay) {
		if (handler != null && runnable != null) {
			// The handler is checked again at run time, so a runnable scheduled before onDestroy
			// is dropped.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (handler != null) {
						runnable.run();
					}
				}
			}, delay);
		}
	}
	/**
	 * Tracks whether startForeground is in effect, guarded by the service lock, so entering and
	 * leaving the foreground each happen once.
	 */
	private boolean serviceIsInForaground=false;
	
	/**
	 * On Android O and later a low-importance channel named after the app is created first, as
	 * startForeground needs a channel there; the notification is ongoing and opens
	 * notificationSettings' pending intent.
	 */
	private void startServiceForagroundAndDisplayNotification() {
		synchronized (this) {
			if(!serviceIsInForaground){
				serviceIsInForaground=true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					((android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new android.app.NotificationChannel(NOTIFICATION_CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()), android.app.NotificationManager.IMPORTANCE_LOW));
				}
				NotificationCompat.Builder builder=new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
				if(TextUtils.isEmpty(notificationSettings.getTitle())){
				builder.setContentTitle(DEFAULT_NOTIFICATION_TITLE);
				}else{
					builder.setContentTitle(notificationSettings.getTitle());	
				}
				builder.setContentText(notificationSettings.getText())
				.setSmallIcon(ICON_FOR_NOTIFICATION_RES)
				.setContentIntent(notificationSettings.getPendingIntent(this))
				.setOngoing(true);
				startForeground(NOTIFICATION_ID, builder.build());
							
			
			}
		}
		
	}
	
	/**
	 * Refreshes the notification by leaving and re-entering the foreground with the new text,
	 * under the service lock so another update cannot slip between the two steps.
	 */
	private void updateNotification(String text){
		synchronized (this) {
		notificationSettings.setText(text);
		stopServiceForagroundAndHideNotification();
		startServiceForagroundAndDisplayNotification();
		}
		

		
	}


	/**
	 * stopForeground(true) also removes the notification.
	 */
	private void stopServiceForagroundAndHideNotification(){
		synchronized (this) {
			if(serviceIsInForaground){
				stopForeground(true);
				serviceIsInForaground=false;
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		LogFactory.get().i(MediaPlayerService.class, "Bind service");
		// Re-entering the foreground is needed after onUnbind has left it.
		startServiceForagroundAndDisplayNotification();
		return m_binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
        LogFactory.get().i(MediaPlayerService.class, "Unbind service");
		// Unbinding drops foreground status and the notification even while audio is still
		// playing.
		stopServiceForagroundAndHideNotification();
		return super.onUnbind(intent);
	}


	
	/**
	 * From here to onTaskRemoved the lifecycle hooks only log and defer to Service.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        LogFactory.get().i(MediaPlayerService.class, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}


	
	@Override
	public void onLowMemory() {
        Log.i("MediaPlayerService", "Android log : low memory");

        LogFactory.get().i(MediaPlayerService.class, "onLowMemory");
		super.onLowMemory();
	}


	
	@Override
	public void onTrimMemory(int level) {
        LogFactory.get().i(MediaPlayerService.class, "onTrimMemory level : " + level);
	super.onTrimMemory(level);
	}


	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
        LogFactory.get().i(MediaPlayerService.class, "onStart, id : " + startId);
		super.onStart(intent, startId);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        LogFactory.get().i(MediaPlayerService.class, "onStartCommand, flags: " + flags + ", id : " + startId);

		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onRebind(Intent intent) {
        LogFactory.get().i(MediaPlayerService.class, "onRebind");
		super.onRebind(intent);
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
        LogFactory.get().i(MediaPlayerService.class, "onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receiver that remembers whether it was registered; onCreate sets the flag and onDestroy
	 * reads it before unregistering.
	 */
	public static abstract class CustomBroadcastReceiver extends BroadcastReceiver{
		private boolean registred=false;
		public boolean isRegistred() {
			return registred;
		}
		public void setRegistred(boolean registred) {
			this.registred = registred;
		}
	}

}
