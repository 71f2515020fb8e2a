package com.mirabex.tunekast3.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Gives an audio without an id of its own a stable id made from its URL, so its download and
 * history entries are found again.
 */
public class DownloadsAudioIdGenerator {

	/**
	 * "audio_" followed by the MD5 of the URL in hex.
	 */
	public static String generateIdFrom(String url) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(String.valueOf(url).getBytes("UTF-8"));
			StringBuilder id = new StringBuilder("audio_");
			for (byte b : hash) {
				id.append(String.format("%02x", b & 0xff));
			}
			return id.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
