/*
 * Stand-in for com.axhive.logging.ToFileLoggerNoEncrypt (axhive logging library, not served by any
 * registry): a ToFileLogger writing plain text, whose log files LogCollector sends
 * (MirabexHttpUtils.uploadLogs reads them through listLogFiles()).
 */
package com.axhive.logging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ToFileLoggerNoEncrypt extends ToFileLogger {

	public ToFileLoggerNoEncrypt(File file) {
		super(file);
	}

	/** The log file when it exists and holds something, else an empty list. */
	public List<File> listLogFiles() {
		List<File> res = new ArrayList<File>();
		File file = getFile();
		if (file.isFile() && file.length() > 0) {
			res.add(file);
		}
		return res;
	}
}
