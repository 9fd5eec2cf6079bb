package com.lorsanex.vdisk.model;

import java.io.Serializable;

/**
 * Plain serializable holder: code and type default to 0 and message to null until set. Keep
 * serialVersionUID fixed so stored instances still deserialize.
 */
public class ErrorMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** code */
	private int code;
	/** message */
	private String message;
	/** type */
	private int type;

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
}
