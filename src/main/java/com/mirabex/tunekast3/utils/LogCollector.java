/*
 * Builds a zip of the unencrypted file logger's log files, plus an optional heap dump, in the
 * cache folder logs, with file names stamped by the current time in milliseconds. The heap dump is
 * deleted once the zip is written or has failed, and a failed zip is deleted too. addToSentLogs
 * keeps only the path of the last sent zip in the default shared preferences and deletes the one
 * recorded before it.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.preference.PreferenceManager;

import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.axhive.logging.ToFileLoggerNoEncrypt;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the app's log files (and, when asked, a heap dump) into one zip file in the cache folder
 * "logs", to be sent to the station's support.
 */
public class LogCollector {

	public static final String LOGS_FOLDER = "logs";
	private static final String SHARED_SENT_LOGS = "SHARED_SENT_LOGS";

	private final Context context;

	@Inject
	public LogCollector(Context context) {
		// The application context is kept so the collector does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * The zip file, or null when it could not be written.
	 */
	public File saveLog(boolean writeHprof) {
		File folder = new File(context.getCacheDir(), LOGS_FOLDER);
		folder.mkdirs();
		long time = System.currentTimeMillis();
		List<File> files = new ArrayList<File>();
		Log log = LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
		// Only a ToFileLoggerNoEncrypt can list its files; with any other logger the zip holds at
		// most the heap dump.
		if (log instanceof ToFileLoggerNoEncrypt) {
			files.addAll(((ToFileLoggerNoEncrypt) log).listLogFiles());
		}
		File hprof = null;
		if (writeHprof) {
			hprof = new File(folder, "heap_" + time + ".hprof");
			try {
				// If the dump fails the file is not added, but the finally below still deletes
				// whatever path was created.
				Debug.dumpHprofData(hprof.getAbsolutePath());
				files.add(hprof);
			} catch (IOException e) {
				LogFactory.get().e(LogCollector.class, "Fail to write heap dump", e);
			}
		}
		// The same timestamp names the heap dump and the zip, so both belong to one call.
		File zip = new File(folder, "log_" + time + ".zip");
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
			try {
				byte[] buffer = new byte[8192];
				for (File file : files) {
					// Entries use bare file names, so two inputs with the same name in different
					// folders give a ZipException, handled like any other IOException below.
					out.putNextEntry(new ZipEntry(file.getName()));
					InputStream in = new FileInputStream(file);
					try {
						int count;
						// Copies in 8192-byte chunks until read returns -1, writing only count
						// bytes of each chunk.
						while ((count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
					} finally {
						in.close();
					}
					out.closeEntry();
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			LogFactory.get().e(LogCollector.class, "Fail to save log", e);
			// A partly written zip is removed and null is returned, as the method documents.
			zip.delete();
			zip = null;
		} finally {
			if (hprof != null) {
				hprof.delete();
			}
		}
		return zip;
	}

	/**
	 * Records the log as sent; the logs sent before it are deleted.
	 */
	public void addToSentLogs(File log) {
		if (log == null) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String previous = preferences.getString(SHARED_SENT_LOGS, null);
		// Sending the same zip twice keeps it, since the file is deleted only when the stored path
		// differs; at most one sent zip stays recorded.
		if (previous != null && !previous.equals(log.getAbsolutePath())) {
			new File(previous).delete();
		}
		preferences.edit().putString(SHARED_SENT_LOGS, log.getAbsolutePath()).commit();
	}
}
