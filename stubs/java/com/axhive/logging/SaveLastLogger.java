/*
 * Stand-in for com.axhive.logging.SaveLastLogger (axhive logging library, not served by any
 * registry): logs to logcat and keeps the last 20 kB of log text in memory, so that a log upload
 * can send it when no log file was written (MirabexHttpUtils.uploadLogs, InterstitialController).
 */
package com.axhive.logging;

public class SaveLastLogger extends Log {

	static final int DEFAULT_MAX_CHARS = 20 * 1024;

	private final int maxChars;
	private final StringBuilder last = new StringBuilder();

	public SaveLastLogger() {
		this(DEFAULT_MAX_CHARS);
	}

	public SaveLastLogger(int maxChars) {
		this.maxChars = maxChars;
	}

	@Override
	protected void log(int priority, String tag, String msg, Throwable tr) {
		super.log(priority, tag, msg, tr);
		keep(format(priority, tag, msg, tr));
	}

	void keep(String line) {
		synchronized (last) {
			last.append(line);
			if (last.length() > maxChars) {
				last.delete(0, last.length() - maxChars);
			}
		}
	}

	public String getLastLogs() {
		synchronized (last) {
			return last.toString();
		}
	}
}
