/*
 * Stand-in for com.axhive.logging.ToFileLogger (axhive logging library, not served by any
 * registry): logs to logcat and appends each line to a log file. The library's own format
 * (encrypted) is not rebuilt: lines are written as plain text. With no file given the file is
 * "log.txt" in the log folder "axhive-logs" under java.io.tmpdir (the app's cache folder on a
 * device). A file that has grown past 1 MB is started afresh when it is opened.
 */
package com.axhive.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class ToFileLogger extends Log {

	static final long MAX_FILE_SIZE = 1024 * 1024;

	private final File file;
	private Writer writer;

	public ToFileLogger() {
		this(new File(defaultFolder(), "log.txt"));
	}

	public ToFileLogger(File file) {
		this.file = file;
	}

	static File defaultFolder() {
		return new File(System.getProperty("java.io.tmpdir"), "axhive-logs");
	}

	public File getFile() {
		return file;
	}

	@Override
	protected void log(int priority, String tag, String msg, Throwable tr) {
		super.log(priority, tag, msg, tr);
		write(format(priority, tag, msg, tr));
	}

	protected synchronized void write(String line) {
		try {
			if (writer == null) {
				File folder = file.getParentFile();
				if (folder != null && !folder.isDirectory()) {
					folder.mkdirs();
				}
				boolean append = file.length() < MAX_FILE_SIZE;
				writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
			}
			writer.write(line);
			writer.flush();
		} catch (IOException e) {
			android.util.Log.w(tag(ToFileLogger.class), "Fail to write log file " + file, e);
			close();
		}
	}

	@Override
	public synchronized void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				android.util.Log.w(tag(ToFileLogger.class), "Fail to close log file " + file, e);
			}
			writer = null;
		}
	}
}
