/*
 * One static call that encrypts a string with Triple-DES and returns the cipher text as Base64
 * text.
 */
package com.lorsanex.vdisk.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES encryption of the login account string. The server decodes it with the same scheme:
 * the key's UTF-8 bytes in a 24-byte key (zero-padded, cut at 24), DESede/ECB/PKCS5Padding over
 * the UTF-8 plain text, and the cipher text as standard Base64 without line breaks.
 */
public final class DESedeUtil {

	private static final String ALGORITHM = "DESede";

	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	private static final int KEY_LENGTH = 24;

	private DESedeUtil() {
	}

	public static String encrypt(String plain, String key) throws Exception {
		byte[] keyBytes = new byte[KEY_LENGTH];
		byte[] raw = key.getBytes("UTF-8");
		// Example: a 10-byte key fills bytes 0 to 9 and leaves 14 zero bytes, while a 30-byte key
		// is cut to its first 24.
		System.arraycopy(raw, 0, keyBytes, 0, Math.min(raw.length, KEY_LENGTH));

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, ALGORITHM));
		byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
		// Base64 output is pure ASCII, so US-ASCII turns it into a string without loss.
		return new String(Base64.encodeBase64(encrypted), "US-ASCII");
	}
}
