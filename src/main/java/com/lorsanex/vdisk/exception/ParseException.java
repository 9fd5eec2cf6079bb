/*
 * Checked BaseException that AbstractParser.parse throws in place of IO and JSON errors, keeping
 * their message.
 */
package com.lorsanex.vdisk.exception;

public class ParseException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
