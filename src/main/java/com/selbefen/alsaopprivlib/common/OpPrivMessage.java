package com.selbefen.alsaopprivlib.common;

/**
 * A step's report from a reader to its activity: the message type and, for the answers, the
 * result string.
 */
public class OpPrivMessage {

	private int type;
	private String message;

	/**
	 * message is null for the steps that carry no answer; BluetoothReaderImpl fills it only for 14
	 * and 15.
	 */
	public OpPrivMessage(int type, String message) {
		this.type = type;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
