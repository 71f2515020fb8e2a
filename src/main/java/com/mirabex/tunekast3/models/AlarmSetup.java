/*
 * Holds one alarm's settings and run state, writes them out as a JSON string, and provides static
 * helpers that drive the alarm's timing and startup. getNextAlarmTime compares the alarm's hour
 * and minute with the current time of day and chooses how long to wait before checking again,
 * returning 0 once the alarm is due. startWaitPediod then arms a one-shot wakeup broadcast after
 * that wait, carrying the hour, minute and request code as extras. openAlarmActivity opens the
 * alarm screen in a running app, or launches the app through its splash screen after storing a
 * preference flag.
 */
package com.mirabex.tunekast3.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.activities.ActivatedAlarmActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSetup implements Serializable, JsonStorable {

	public static final String PRE_ALARM_DEFAULT_FILE_NAME = "beep.mp3";
	public static final String PRE_ALARM_CUSTOM_FILE_NAME = "preAmarm.mp3";
	public static final String COMMAND_NOT_AVAILABLE = "command_not_available.mp3";
	public static final String ALARMS_PATH = "/alarms/";
	public static final String ACTION_ON_ALARM = ".ACTION_ON_ALARM";;
	public static final String EXTRA_ALARM_HOUR = "ALARM_HOUR";
	public static final String EXTRA_ALARM_MINUTE = "ALARM_MINUTE";
	public static final String EXTRA_ALARM_INTENT_ID = "ALARM_INTENT_ID";
	public static final String EXTRA_ALARM_SOUND = "ALARM_SOUND";
	
	public static final int LOCK_BEFORE_CLOSE_ALARM = 5000;
	public static final int LOCK_BEFORE_ALARM_DELAY = 3000;
	public static final int LOCK_BEFORE_MAIN_ACTIVITY_DELAY = 10000;
	public static final int MAX_PLAY_ALARM_TIME = 60 * 1000;
	/**
	 * The ALARM_*_INTERVAL and ALARM_MID_TIME values are the waits that getNextAlarmTime returns,
	 * while the ALARM_WAIT_* values are thresholds on the time left before the alarm that choose
	 * among them.
	 */
	public static final long ALARM_BIG_INTERVAL = 120000; //2 min
	public static final long ALARM_SMALL_INTERVAL = 1000;
	public static final long ALARM_MID_TIME = 30 * 1000; //30 sec
	public static final long ALARM_WAIT_SMALL_INTERVAL = 1 * 60 * 1000;
	public static final long ALARM_WAIT_MID_TIME = 60 * 60 * 1000;
	public static final long ALARM_PRE_START_TIMEOUT = 60 * 1000 ;
	public static final String SHARED_ONE_MINUTE_PRE_START = "SHARED_ONE_MINUTE_PRE_START";
	
	/**
	 * Equals 102400.
	 */
	public static final long CUSTOM_PRE_ALARM_MAXIMUM_SIZE = 100 * 1024;

	//PRE-ALARM CONSTANTS
	public static final int PRE_ALARM_LENGTH = 5000;
	/**
	 * These two constants are the values compared against preAlarmType.
	 */
	public static final int PRE_ALARM_OFF = 0;
	public static final int PRE_ALARM_CUSTOM = 1;
	
	/**
	 * A fixed serialVersionUID keeps Java deserialization working across compatible field changes.
	 * Changing it makes instances serialized earlier fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = 8067242773197462354L;
	/**
	 * Starts at -1 and stays so until a setter call; getJsonData saves it under the key
	 * lastPendingIntentCode.
	 */
	private int lastPendingIntentCode = -1;
	private int currentStartHour;
	private int currentStartMinute;
	private boolean needPlayRadio;
	private boolean prepearedStart;
	private int preAlarmType;
	private int alarmHour = -1;
	private int alarmMinute = -1;
	private boolean isAlarmPlayed = false;
	private boolean isAlarmSet = false;
	private boolean isAlarmSetExternal = false;
	private boolean isUseGPS = false;
	private float alarmVolume = 0;
	private int shutdownDelay = -1;
	private long shutdownSetTime = -1;
	
	
	/**
	 * The pre-start accessors read and write currentStartHour and currentStartMinute, which
	 * getJsonData stores under those field names rather than under preStart names.
	 */
	public int getPreStartHour(){
		return currentStartHour;
	}
	public void setPreStartHour(int preStartHour){
		this.currentStartHour = preStartHour;
	}
	public int getPreStartMinute(){
		return currentStartMinute;
	}
	public void setPreStartMinute(int preStartMinute){
		this.currentStartMinute = preStartMinute;
	}
	public int getPreAlarmType(){
		return preAlarmType;
	}
	public void setPreAlarmType(int preAlarmType){
		this.preAlarmType = preAlarmType;
	}
	public boolean isNeedPlayRadio(){
		return needPlayRadio;
	}
	public void setNeedPlayRadion(boolean needPlayRadio){
		this.needPlayRadio = needPlayRadio;
	}
	public boolean isUseGPS() {
		return isUseGPS;
	}

	public void setUseGPS(boolean isUseGPS) {
		this.isUseGPS = isUseGPS;
	}
	
	public boolean isAlarmSetExternal() {
		return isAlarmSetExternal;
	}

	public void setAlarmSetExternal(boolean isAlarmSetExternal) {
		this.isAlarmSetExternal = isAlarmSetExternal;
	}
	
	public int getLastPendingIntentCode() {
		return lastPendingIntentCode;
	}

	public void setLastPendingIntentCode(int lastPendingIntentCode) {
		this.lastPendingIntentCode = lastPendingIntentCode;
	}
	
	public int getAlarmHour() {
		return alarmHour;
	}

	public void setAlarmHour(int alarmHour) {
		this.alarmHour = alarmHour;
	}
	
	public int getAlarmMinute() {
		return alarmMinute;
	}
	
	public void setAlarmMinute(int alarmMinute) {
		this.alarmMinute = alarmMinute;
	}
	
	public boolean isAlarmPlayed() {
		return isAlarmPlayed;
	}
	
	public void setAlarmPlayed(boolean isAlarmPlayed) {
		this.isAlarmPlayed = isAlarmPlayed;
	}
	
	public boolean isAlarmSet() {
		return isAlarmSet;
	}
	public void setAlarmSet(boolean state) {
		isAlarmSet = state;
	}

	public int getShutdownDelay() {
		return shutdownDelay;
	}
	public void setShutdownDelay(int shutdownDelay) {
		this.shutdownDelay = shutdownDelay;
	}

	public long getShutdownSetTime() {
		return shutdownSetTime;
	}
	/**
	 * The parameter is named shutdownDelay, but it is stored in shutdownSetTime, not in the
	 * shutdownDelay field.
	 */
	public void setShutdownSetTime(long shutdownDelay) {
		this.shutdownSetTime = shutdownDelay;
	}

	public float getAlarmVolume() {
		return alarmVolume;
	}
	public void setAlarmVolume(float alarmVolume) {
		this.alarmVolume = alarmVolume;
	}

	/**
	 * Writes 14 fields under keys equal to their field names. The context is not used, and
	 * prepearedStart is not written. JSONObject.put throws JSONException for a NaN or infinite
	 * double, so an alarmVolume of that kind makes this method log the error and return an empty
	 * string.
	 */
	public String getJsonData(Context context) {
		JSONObject json = new JSONObject();

		try {
			json.put("lastPendingIntentCode", this.lastPendingIntentCode);
			json.put("alarmHour", this.alarmHour);
			json.put("alarmMinute", this.alarmMinute);
			json.put("alarmVolume", this.alarmVolume);
			json.put("isAlarmPlayed", this.isAlarmPlayed);
			json.put("isAlarmSet", this.isAlarmSet);
			json.put("shutdownDelay", this.shutdownDelay);
			json.put("shutdownSetTime", this.shutdownSetTime);
			json.put("isAlarmSetExternal", this.isAlarmSetExternal);
			json.put("needPlayRadio", this.needPlayRadio);
			json.put("isUseGPS", this.isUseGPS);
			json.put("preAlarmType", this.preAlarmType);
			json.put("currentStartHour", this.currentStartHour);
			json.put("currentStartMinute", this.currentStartMinute);

		} catch (JSONException e) {
			LogFactory.get().e(AlarmSetup.class, "Save data to json error", e);
			return "";
		}
		return json.toString();
	}

	public void setJsonData(String data) {

	}

	@Override
	public boolean getLoadComplete() {
		return true;
	}

	@Override
	public void setLoadComplete(boolean complete) {
		
	}
	
    /**
     * Both times become milliseconds since midnight of the same day; the current millisecond is
     * ignored. For example, at 07:59:30 with an 08:00 alarm, currT is 28770000 and alarmT is
     * 28800000, so diffT is 30000. That is above 5000 and below 60000, so the method returns 1000.
     * The products fit in an int, because at most 23 * 3600000 = 82800000.
     */
    public static long getNextAlarmTime(int alarmHour, int alarmMin, long[] alarmCorrectionT) {
        final Calendar c = Calendar.getInstance();
        int currHour = c.get(Calendar.HOUR_OF_DAY);
        int currMin = c.get(Calendar.MINUTE);
        int currSec = c.get(Calendar.SECOND);

        long currT = currHour * 60 * 60 * 1000 + currMin * 60 * 1000
                + currSec * 1000;
        long alarmT = alarmHour * 60 * 60 * 1000 + alarmMin * 60 * 1000;

        long diffT = alarmT - currT;
		// Passes out the raw signed difference before it is classified; a null or empty array is
		// skipped, and only slot 0 is written.
		if (alarmCorrectionT != null && alarmCorrectionT.length > 0) {
			alarmCorrectionT[0] = diffT;
		}
        // The due window runs from 20 s late to 5 s early, both ends inclusive. At 07:59:57 with
        // an 08:00 alarm, diffT is 3000, so the method returns 0.
        if (diffT <= ALARM_SMALL_INTERVAL * 5 && diffT >= -20 * 1000) {
                return 0;
        }else if (diffT < 0L ){
                return ALARM_BIG_INTERVAL;
        }else if (diffT < ALARM_WAIT_SMALL_INTERVAL) {
                return ALARM_SMALL_INTERVAL;
        }else if (diffT < ALARM_WAIT_MID_TIME) {
                return ALARM_MID_TIME;
        } else {
                return ALARM_BIG_INTERVAL;
        }
    }
    
    /**
     * Does nothing in car mode. The action string reaches only the ActivatedAlarmActivity branch,
     * as the alarm_url extra.
     */
    public static void openAlarmActivity(Context context, String action, boolean preStart){
		if (!AutoHelper.isCarMode(context)) {
			boolean isCopy = MirabexAppUtils.getRunningInstance(context);
			if (isCopy) {
				Intent intent = new Intent();
				intent.setClass(context, ActivatedAlarmActivity.class);
				intent.setPackage(context.getPackageName());
				// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
				// is not an activity, for example a broadcast receiver.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("alarm_url", action);
				context.startActivity(intent);
			} else {
				if (preStart) {
					Intent intent = new Intent();
					// commit writes the flag synchronously, so it is already stored when the
					// splash screen starts and can read it.
					PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EXTRA_START_APP_ONE_MINUTE_BEFORE", true).commit();
					intent.setClass(context, SplashActivity.class);
					intent.setPackage(context.getPackageName());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MirabexAppUtils.openActivity(context, SplashActivity.class, intent);
				} else {
					Intent intent = new Intent();
					PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EXTRA_START_APP_AND_PLAY_ALARM", true).commit();
					intent.setClass(context, SplashActivity.class);
					intent.setPackage(context.getPackageName());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MirabexAppUtils.openActivity(context, SplashActivity.class, intent);
				}
			}
		}
    }

	/**
	 * Builds a broadcast restricted to this app's package, with the action set to the package name
	 * plus ACTION_ON_ALARM.
	 */
	public static void startWaitPediod(Context context, int hour, int minute, long period, int lastPendingIntent){
		Intent alarmIntent = new Intent(context.getPackageName() + ACTION_ON_ALARM);
		alarmIntent.setPackage(context.getPackageName());
		alarmIntent.putExtra(EXTRA_ALARM_INTENT_ID, lastPendingIntent);
		alarmIntent.putExtra(EXTRA_ALARM_HOUR, hour);
		alarmIntent.putExtra(EXTRA_ALARM_MINUTE, minute);
		// With FLAG_UPDATE_CURRENT, a matching intent with the same request code reuses the
		// existing PendingIntent and replaces its extras. AlarmManager.set with an equal
		// PendingIntent replaces the earlier alarm, so repeated calls with one code keep a single
		// pending wakeup.
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                context, lastPendingIntent, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
		// The trigger time is period milliseconds from now; for example, a period of 1000 fires
		// about one second later. set is inexact on newer platform levels, so delivery can be
		// deferred.
		alarmManager.set(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				period + SystemClock.elapsedRealtime(),
				alarmPendingIntent
		);
	}
}
