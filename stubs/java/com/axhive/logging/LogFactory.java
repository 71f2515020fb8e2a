/*
 * Stand-in for com.axhive.logging.LogFactory (axhive logging library, not served by any registry):
 * hands out the app's logger. get() logs each line to logcat, to the plain log file
 * (LogNames.SAVE_TO_FILE_NO_ENCRYPT, "app_log.txt" in the log folder under java.io.tmpdir) and
 * keeps the last 20 kB in memory (LogNames.SAVE_LAST). LogNames.SPECIAL_AD keeps the last 20 kB
 * of the ad lines, written through getBy(SPECIAL_AD). getBy(name) gives each of these loggers.
 */
package com.axhive.logging;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class LogFactory {

	public enum LogNames {
		SAVE_TO_FILE_NO_ENCRYPT,
		SAVE_LAST,
		SPECIAL_AD
	}

	/** True until the app's first start sequence has run in this process. */
	public static volatile boolean justNowStarted = true;

	private static final Map<LogNames, Log> loggers = new EnumMap<LogNames, Log>(LogNames.class);
	private static final Log logger;

	static {
		final ToFileLoggerNoEncrypt toFile = new ToFileLoggerNoEncrypt(
				new File(ToFileLogger.defaultFolder(), "app_log.txt"));
		final SaveLastLogger saveLast = new SaveLastLogger();
		loggers.put(LogNames.SAVE_TO_FILE_NO_ENCRYPT, toFile);
		loggers.put(LogNames.SAVE_LAST, saveLast);
		loggers.put(LogNames.SPECIAL_AD, new SaveLastLogger());
		logger = new Log() {
			@Override
			protected void log(int priority, String tag, String msg, Throwable tr) {
				super.log(priority, tag, msg, tr);
				String line = format(priority, tag, msg, tr);
				toFile.write(line);
				saveLast.keep(line);
			}

			@Override
			public void close() {
				toFile.close();
			}
		};
	}

	public static Log get() {
		return logger;
	}

	public static Log getBy(LogNames name) {
		return loggers.get(name);
	}

	public static void w(String msg, Throwable tr) {
		logger.log(Log.WARN, Log.tag(null), msg, tr);
	}
}
