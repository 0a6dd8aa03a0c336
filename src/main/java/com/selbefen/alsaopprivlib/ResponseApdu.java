package com.selbefen.alsaopprivlib;

import com.selbefen.alsaopprivlib.common.Utils;

import java.util.Arrays;

/**
 * The card's answer to a RequestApdu: the data, then the status bytes SW1 and SW2.
 */
public class ResponseApdu {

	private byte[] data;
	private byte sw1;
	private byte sw2;

	/**
	 * Needs at least two bytes; with fewer, copyOf gets a negative length and throws. E.g. 01 02
	 * 90 00 gives data 0102, SW1 90 and SW2 00.
	 */
	public ResponseApdu(byte[] response) {
		data = Arrays.copyOf(response, response.length - 2);
		sw1 = response[response.length - 2];
		sw2 = response[response.length - 1];
	}

	/** Two upper-case hex digits, e.g. "90". */
	public String getSw1() {
		return Utils.byte2HexStr(new byte[] { sw1 }, 1);
	}

	public String getSw2() {
		return Utils.byte2HexStr(new byte[] { sw2 }, 1);
	}

	/**
	 * Empty when the card answered only with the status bytes.
	 */
	public String getDataHexadecimal() {
		return Utils.byte2HexStr(data, data.length);
	}
}
