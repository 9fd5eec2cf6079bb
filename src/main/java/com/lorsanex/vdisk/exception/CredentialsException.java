/*
 * Checked BaseException subtype that carries only a message, like its parent.
 */
package com.lorsanex.vdisk.exception;

public class CredentialsException extends BaseException {

	private static final long serialVersionUID = 1L;

	public CredentialsException(String message) {
		super(message);
	}
}
