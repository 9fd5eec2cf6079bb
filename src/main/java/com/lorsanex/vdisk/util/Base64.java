/*
 * Thin static wrapper that fixes the android.util.Base64 flags in one place; DESedeUtil uses it
 * for its output.
 */
package com.lorsanex.vdisk.util;

/**
 * Base64 with commons-codec style names over android.util.Base64: the standard alphabet with
 * padding, no line breaks when encoding, whitespace skipped when decoding.
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] encodeBase64(byte[] binaryData) {
		return android.util.Base64.encode(binaryData, android.util.Base64.NO_WRAP);
	}

	/**
	 * Decodes Base64 text; empty input gives an empty array.
	 */
	public static byte[] decodeBase64(byte[] base64Data) {
		// Throws IllegalArgumentException on bad padding or characters outside the alphabet.
		return android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
	}
}
