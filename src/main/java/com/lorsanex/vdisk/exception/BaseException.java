/*
 * Root checked exception for this code's errors; it carries only a message.
 */
package com.lorsanex.vdisk.exception;

public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}
}
