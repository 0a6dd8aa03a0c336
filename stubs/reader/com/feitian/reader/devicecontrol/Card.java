package com.feitian.reader.devicecontrol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the card reader maker's SDK class, which no registry serves. It holds no card: it
 * frames each command onto the reader's output stream and reads the reader's answer from its
 * input stream. Whatever is at the other end of the streams (the Bluetooth reader and its card)
 * answers.
 *
 * Framing, both ways: one byte, a two-byte big-endian length, then that many bytes.
 * To the reader the byte is the command: 0x62 power the card on, 0x63 power it off, 0x6F send
 * the APDU that follows. From the reader it is the status: 0x00 done (the payload is the ATR for
 * power on and the card's answer, data and SW1 SW2, for an APDU), 0x01 no card; any other value
 * is a reader error.
 */
public class Card {

	public static final int OK = 0;
	public static final int CARD_ABSENT = 1;
	public static final int READER_ERROR = 2;
	public static final int BUFFER_TOO_SMALL = 3;

	private static final int POWER_ON = 0x62;
	private static final int POWER_OFF = 0x63;
	private static final int APDU = 0x6F;

	private final InputStream in;
	private final OutputStream out;
	private byte[] atr = new byte[0];
	private byte[] answer;

	public Card(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	/** Powers the card on and keeps its ATR. */
	public int PowerOn() {
		int status = exchange(POWER_ON, new byte[0]);
		if (status == OK) {
			atr = answer;
		}
		return status;
	}

	public int PowerOff() {
		atr = new byte[0];
		return exchange(POWER_OFF, new byte[0]);
	}

	/** The ATR of the last power on; empty before it. */
	public byte[] getAtr() {
		return atr;
	}

	/** Sends one APDU; the card's answer goes to response and its length to responseLength[0]. */
	public int transApdu(byte[] command, byte[] response, int[] responseLength) {
		int status = exchange(APDU, command);
		if (status != OK) {
			return status;
		}
		if (answer.length > response.length) {
			return BUFFER_TOO_SMALL;
		}
		System.arraycopy(answer, 0, response, 0, answer.length);
		responseLength[0] = answer.length;
		return OK;
	}

	private int exchange(int command, byte[] payload) {
		try {
			out.write(command);
			out.write(payload.length >> 8);
			out.write(payload.length & 0xFF);
			out.write(payload);
			out.flush();
			int status = read();
			answer = new byte[(read() << 8) | read()];
			for (int i = 0; i < answer.length; i++) {
				answer[i] = (byte) read();
			}
			return status <= CARD_ABSENT ? status : READER_ERROR;
		} catch (IOException e) {
			return READER_ERROR;
		}
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new IOException("reader closed the connection");
		}
		return b;
	}
}
