/*
 * Streams a file through the java.security MD5 digest in 8 KB chunks and writes the 16-byte result
 * as lowercase hex.
 */
package com.lorsanex.vdisk.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file's contents, used as the upload's fileMD5 and for the server's existence check.
 */
public final class MD5 {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private MD5() {
	}

	/**
	 * The MD5 of the file at filePath as 32 lowercase hex digits, read through a buffer.
	 */
	public static String md5sum(String filePath) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(filePath);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
		} finally {
			// The stream is closed even when a read fails; the exception then propagates.
			in.close();
		}

		byte[] hash = digest.digest();
		StringBuilder sb = new StringBuilder(hash.length * 2);
		for (int i = 0; i < hash.length; i++) {
			// Each byte gives two digits, high nibble first. For 0xA7 (-89 as a byte) the shift
			// sign-extends to -6, the mask makes 10 ('a'), and the low nibble gives '7'.
			sb.append(HEX_DIGITS[(hash[i] >> 4) & 0x0f]);
			sb.append(HEX_DIGITS[hash[i] & 0x0f]);
		}
		return sb.toString();
	}
}
