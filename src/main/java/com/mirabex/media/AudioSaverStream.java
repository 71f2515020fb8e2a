package com.mirabex.media;

import android.content.Context;
import android.os.Environment;

import com.axhive.logging.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Passes the raw stream through and saves a copy of it (metadata included) to
 * &lt;external storage&gt;/stream-snapshot/&lt;package&gt;/&lt;dd-MM-yyyy_HH-mm-ss&gt;.raw, the place
 * MediaPlayerService plays a saved stream from. A tester option.
 */
public class AudioSaverStream extends InputStream {

	private final InputStream source;
	private OutputStream file;

	public AudioSaverStream(InputStream source, Context context, String url, int metaDataOffset) {
		this.source = source;
		File dir = new File(Environment.getExternalStorageDirectory(), "stream-snapshot/" + context.getPackageName());
		File path = new File(dir, new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(new Date()) + ".raw");
		try {
			dir.mkdirs();
			file = new FileOutputStream(path);
			LogFactory.get().i(AudioSaverStream.class, "Saving " + url + " (metadata interval " + metaDataOffset + ") to " + path);
		} catch (IOException ex) {
			LogFactory.get().e(AudioSaverStream.class, "Can't save the stream to " + path, ex);
		}
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count = source.read(buffer, offset, length);
		if (count > 0 && file != null) {
			file.write(buffer, offset, count);
		}
		return count;
	}

	/**
	 * Closes the copy; the source stays open for its owner.
	 */
	@Override
	public void close() throws IOException {
		if (file != null) {
			file.close();
			file = null;
		}
	}
}
