/*
 * Checked BaseException that AbstractParser.parse throws when a failed response carries code 10.
 */
package com.lorsanex.vdisk.exception;

public class RedirectsException extends BaseException {

	private static final long serialVersionUID = 1L;

	public RedirectsException(String message) {
		super(message);
	}

}
