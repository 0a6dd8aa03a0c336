package com.selbefen.alsaopprivlib.common;

import com.feitian.reader.devicecontrol.Card;
import com.selbefen.alsaopprivlib.RequestApdu;
import com.selbefen.alsaopprivlib.ResponseApdu;
import com.selbefen.alsaopprivlib.exception.AlsaOpPrivException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Conversions between request strings, hex text and card bytes, the block checksums and the APDU
 * exchange with the card reader.
 */
public class Utils {

	/**
	 * Turns a signed byte into 0-255, so 0xFF prints as FF and not as a negative number.
	 */
	public static int byteMask = 0xFF;

	/** Largest answer of a short APDU: 256 data bytes plus SW1 and SW2. */
	private static final int RESPONSE_SIZE = 258;

	/** The first n characters as a decimal number, e.g. CaD("2400", 2) gives 24. */
	public static int CaD(String data, int n) {
		// Throws StringIndexOutOfBoundsException when data is shorter than n, and
		// NumberFormatException when the characters are not digits.
		return Integer.parseInt(data.substring(0, n));
	}

	/** n bytes from hex text, zero filled when the text is shorter. */
	public static byte[] CaH(String hex, int n) {
		// Longer text is cut to n bytes: CaH("AABBCC", 2) gives AA BB.
		return Arrays.copyOf(hexStringToByteArray(hex), n);
	}

	/** A number from the first n hex digits, e.g. CaN("6C", 2) gives 0x6C. */
	public static int CaN(String hex, int n) {
		return Integer.parseInt(hex.substring(0, n), 16);
	}

	/** Packed BCD of a decimal number: 150524 gives 0x150524. */
	public static long BCD(long value) {
		long bcd = 0;
		// Each decimal digit takes four bits. Zero and negative values give 0 because the loop
		// never runs. More than 16 digits do not fit in a long.
		for (int shift = 0; value > 0; shift += 4, value /= 10) {
			bcd |= (value % 10) << shift;
		}
		return bcd;
	}

	/** Upper-case hex text of the first len bytes. */
	public static String byte2HexStr(byte[] data, int len) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < len; i++) {
			// len must not exceed data.length.
			hex.append(String.format("%02X", data[i] & byteMask));
		}
		return hex.toString();
	}

	/** The bytes read from a card as ASCII text. */
	public static String hexToAscii(byte[] data) {
		StringBuilder text = new StringBuilder();
		for (byte b : data) {
			// Each byte becomes the character with the same code, 0-255.
			text.append((char) (b & byteMask));
		}
		return text.toString();
	}

	public static byte[] hexStringToByteArray(String hex) {
		// An odd final digit is ignored: "ABC" gives the single byte AB. Characters that are not
		// hex throw NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// Values above 7F wrap to negative bytes: "FF" becomes -1.
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/** A reversed copy; the argument is left as it is. */
	public static byte[] reverseByteArray(byte[] data) {
		byte[] reversed = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			reversed[i] = data[data.length - 1 - i];
		}
		return reversed;
	}

	/** XOR of the bytes: a block that holds its own checksum byte gives zero. */
	public static byte checkSum8(byte[] data) {
		byte sum = 0;
		for (byte b : data) {
			// An empty array gives 0.
			sum ^= b;
		}
		return sum;
	}

	/** XOR of the nibbles: a block that holds its own 4-bit checksum gives zero. */
	public static byte checkSum4(byte[] data) {
		byte sum8 = checkSum8(data);
		// Low nibble XOR high nibble of the byte sum: a sum of 0x5A gives 0xA ^ 0x5 = 0xF. The
		// mask drops the sign bits that >>> brings in after widening a negative byte.
		return (byte) ((sum8 ^ (sum8 >>> 4)) & 0x0F);
	}

	public static boolean isInteger(String value) {
		try {
			// A sign is accepted. Null, empty text and values outside the int range give false.
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** A strict calendar check: "00000000" or 20230230 fail with "yyyyMMdd". */
	public static boolean isThisDateValid(String date, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Without this, 20230230 would roll over to March 2 instead of failing.
		format.setLenient(false);
		try {
			format.parse(date);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * Sends the command through the reader and returns the card's answer. The reader's failures
	 * come back as AlsaOpPrivException with one of its MSG_ texts.
	 */
	public static ResponseApdu transApdus(RequestApdu request, Card card) throws AlsaOpPrivException {
		// Sized for the largest answer of a short APDU, so a normal answer always fits.
		byte[] response = new byte[RESPONSE_SIZE];
		int[] length = new int[1];
		checkReaderStatus(card.transApdu(request.getCommand(), response, length));
		// Fewer than two bytes cannot hold SW1 and SW2, which ResponseApdu takes from the end.
		if (length[0] < 2) {
			throw new AlsaOpPrivException(AlsaOpPrivException.MSG_APDU_ERROR);
		}
		// Only the bytes the reader reported are kept, so SW1 and SW2 are the last two.
		return new ResponseApdu(Arrays.copyOf(response, length[0]));
	}

	/** Turns a Card status other than OK into AlsaOpPrivException with the matching MSG_ text. */
	public static void checkReaderStatus(int status) throws AlsaOpPrivException {
		// The two statuses with their own message are tested first; any other status except OK is
		// an APDU error.
		if (status == Card.BUFFER_TOO_SMALL) {
			throw new AlsaOpPrivException(AlsaOpPrivException.MSG_RECEIVE_BUFF_ENOUGH);
		} else if (status == Card.CARD_ABSENT) {
			throw new AlsaOpPrivException(AlsaOpPrivException.MSG_CARD_ABSENT);
		} else if (status != Card.OK) {
			throw new AlsaOpPrivException(AlsaOpPrivException.MSG_APDU_ERROR);
		}
	}
}
