/*
 * Rebuilds an AlarmSetup from its stored JSON text. Each absent key falls back to a value meaning
 * unset: -1 for times, codes and delays, false for flags, and 0 for the volume and pre-alarm
 * fields.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AlarmSetup;

import org.json.JSONObject;

/**
 * Reads the keys AlarmSetup.getJsonData writes. Nothing stored yet gives an alarm that is not set.
 */
public class AlarmSetupParser extends SimpleJsonParserSerializer<AlarmSetup> {

    @Override
    protected AlarmSetup newModel() {
        return new AlarmSetup();
    }

    @Override
    public AlarmSetup parse(String data) {
        // TextUtils.isEmpty is true for both null and "", so when no text has been saved the
        // method returns a fresh model instead of passing empty text to super.parse.
        return TextUtils.isEmpty(data) ? newModel() : super.parse(data);
    }

    @Override
    protected void doDeserialize(AlarmSetup alarmSetup, JSONObject jsonObject) {
        // The -1 defaults mark a field as not chosen. For example, missing alarmHour and
        // alarmMinute give -1 and -1, not midnight.
        alarmSetup.setLastPendingIntentCode(jsonObject.optInt("lastPendingIntentCode", -1));
        alarmSetup.setAlarmHour(jsonObject.optInt("alarmHour", -1));
        alarmSetup.setAlarmMinute(jsonObject.optInt("alarmMinute", -1));
        // optDouble returns a double, which is narrowed to float; a missing volume becomes 0.0.
        alarmSetup.setAlarmVolume((float) jsonObject.optDouble("alarmVolume", 0));
        alarmSetup.setAlarmPlayed(jsonObject.optBoolean("isAlarmPlayed", false));
        alarmSetup.setAlarmSet(jsonObject.optBoolean("isAlarmSet", false));
        alarmSetup.setShutdownDelay(jsonObject.optInt("shutdownDelay", -1));
        alarmSetup.setShutdownSetTime(jsonObject.optLong("shutdownSetTime", -1));
        alarmSetup.setAlarmSetExternal(jsonObject.optBoolean("isAlarmSetExternal", false));
        alarmSetup.setNeedPlayRadion(jsonObject.optBoolean("needPlayRadio", false));
        alarmSetup.setUseGPS(jsonObject.optBoolean("isUseGPS", false));
        alarmSetup.setPreAlarmType(jsonObject.optInt("preAlarmType", 0));
        // Unlike alarmHour and alarmMinute, these default to 0 rather than -1, so a missing value
        // reads as hour 0, minute 0.
        alarmSetup.setPreStartHour(jsonObject.optInt("currentStartHour", 0));
        alarmSetup.setPreStartMinute(jsonObject.optInt("currentStartMinute", 0));
    }
}
