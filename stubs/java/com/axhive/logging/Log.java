/*
 * Stand-in for com.axhive.logging.Log (axhive logging library, not served by any registry):
 * the logger type LogFactory hands out. This base writes each line to logcat (android.util.Log),
 * tagged with the simple name of the class given; subclasses also keep or store the line.
 */
package com.axhive.logging;

public class Log {

	static final int INFO = android.util.Log.INFO;
	static final int WARN = android.util.Log.WARN;
	static final int ERROR = android.util.Log.ERROR;

	private static final String DEFAULT_TAG = "App";

	public void i(Class<?> cls, String msg) {
		log(INFO, tag(cls), msg, null);
	}

	public void i(String msg) {
		log(INFO, DEFAULT_TAG, msg, null);
	}

	public void w(Class<?> cls, String msg) {
		log(WARN, tag(cls), msg, null);
	}

	public void w(Class<?> cls, String msg, Throwable tr) {
		log(WARN, tag(cls), msg, tr);
	}

	public void w(String msg) {
		log(WARN, DEFAULT_TAG, msg, null);
	}

	public void e(Class<?> cls, String msg) {
		log(ERROR, tag(cls), msg, null);
	}

	public void e(Class<?> cls, String msg, Throwable tr) {
		log(ERROR, tag(cls), msg, tr);
	}

	/** Flushes and releases what the logger holds open; logging afterwards opens it again. */
	public void close() {
	}

	protected void log(int priority, String tag, String msg, Throwable tr) {
		String text = String.valueOf(msg);
		if (tr != null) {
			text = text + '\n' + android.util.Log.getStackTraceString(tr);
		}
		android.util.Log.println(priority, tag, text);
	}

	static String tag(Class<?> cls) {
		return cls == null ? DEFAULT_TAG : cls.getSimpleName();
	}

	/** One line as the storing loggers keep it: time, level, tag, message and stack trace. */
	static String format(int priority, String tag, String msg, Throwable tr) {
		StringBuilder sb = new StringBuilder();
		sb.append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US)
				.format(new java.util.Date()));
		sb.append(' ').append(priority == ERROR ? 'E' : priority == WARN ? 'W' : 'I');
		sb.append('/').append(tag).append(": ").append(msg);
		if (tr != null) {
			sb.append('\n').append(android.util.Log.getStackTraceString(tr));
		}
		sb.append('\n');
		return sb.toString();
	}
}
