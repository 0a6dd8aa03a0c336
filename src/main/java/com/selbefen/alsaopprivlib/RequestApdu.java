package com.selbefen.alsaopprivlib;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
* The Class Request Apdu.
*/
public class RequestApdu {
	/** R_VALUE_00. */
	public static final byte R_VALUE_00 = 0x00;

	/** R_VALUE_01. */
	public static final byte R_VALUE_01 = 0x01;

	/** R_VALUE_A4. */
	public static final byte R_VALUE_A4 = (byte) 0xA4;

	/** R_VALUE_0C. */
	public static final byte R_VALUE_0C = 0x0C;

	/** R_VALUE_02. */
	public static final byte R_VALUE_02 = 0x02;

	/** R_VALUE_04. */
	public static final byte R_VALUE_04 = 0x04;

	/** R_VALUE_3F00. */
	public static final byte[] R_VALUE_3F00 = { 0x3F, 0x00 };

	/** R_VALUE_B0. */
	public static final byte R_VALUE_B0 = (byte) 0xB0;

	/** R_VALUE_B2. */
	public static final byte R_VALUE_B2 = (byte) 0xB2;

	/** R_VALUE_80. */
	public static final byte R_VALUE_80 = (byte) 0x80;

	/** R_VALUE_C0. */
	public static final byte R_VALUE_C0 = (byte) 0xC0;

	/** R_VALUE_A1. */
	public static final byte R_VALUE_A1 = (byte) 0xA1;

	/** R_VALUE_08. */
	public static final byte R_VALUE_08 = 0x08;

	/** R_VALUE_16. */
	public static final byte R_VALUE_16 = 0x16;
	
	/** R_VALUE_20. */
	public static final byte R_VALUE_20 = 0x20;
	
	/** R_VALUE_07. */
	public static final byte R_VALUE_07 = 0x07;

	/** R_VALUE_39. */
	public static final byte R_VALUE_39 = 0x39;

	/** R_VALUE_3B. */
	public static final byte R_VALUE_3B = 0x3B;

	/** R_VALUE_BE. */
	public static final byte R_VALUE_BE = (byte) 0xBE;

	/** R_VALUE_CA. */
	public static final byte R_VALUE_CA = (byte) 0xCA;

	/** R_VALUE_CF. */
	public static final byte R_VALUE_CF = (byte) 0xCF;

	/** R_VALUE_DC. */
	public static final byte R_VALUE_DC = (byte) 0xDC;

	/** R_VALUE_82. */
	public static final byte R_VALUE_82 = (byte) 0x82;

	/** R_VALUE_81. */
	public static final byte R_VALUE_81 = (byte) 0x81;

	/** The cla. */
	public byte cla; //offset=0

	/** The ins. */
	public byte ins; //offset=1

	/** The p1. */
	public byte p1; //offset=2

	/** The p2. */
	public byte p2; //offset=3

	/** The lc. */
	public byte lc; //offset=4

	/** The data. */
	public byte[] data;

	/** The le. */
	public byte le; //offset=4 or lc + 5

	/**
	 * Gets the cla.
	 *
	 * @return the cla
	 */
	public byte getCla() {
		return cla;
	}

	/**
	 * Sets the cla.
	 *
	 * @param cla the new cla
	 */
	public void setCla(byte cla) {
		this.cla = cla;
	}

	/**
	 * Gets the ins.
	 *
	 * @return the ins
	 */
	public byte getIns() {
		return ins;
	}

	/**
	 * Sets the ins.
	 *
	 * @param ins the new ins
	 */
	public void setIns(byte ins) {
		this.ins = ins;
	}

	/**
	 * Gets the p1.
	 *
	 * @return the p1
	 */
	public byte getP1() {
		return p1;
	}

	/**
	 * Sets the p1.
	 *
	 * @param p1 the new p1
	 */
	public void setP1(byte p1) {
		this.p1 = p1;
	}

	/**
	 * Gets the p2.
	 *
	 * @return the p2
	 */
	public byte getP2() {
		return p2;
	}

	/**
	 * Sets the p2.
	 *
	 * @param p2 the new p2
	 */
	public void setP2(byte p2) {
		this.p2 = p2;
	}

	/**
	 * Gets the lc.
	 *
	 * @return the lc
	 */
	public byte getLc() {
		return lc;
	}

	/**
	 * Sets the lc.
	 *
	 * @param lc the new lc
	 */
	public void setLc(byte lc) {
		this.lc = lc;
	}

	/**
	 * Gets the le.
	 *
	 * @return the le
	 */
	public byte getLe() {
		return le;
	}

	/**
	 * Sets the le.
	 *
	 * @param le the new le
	 */
	public void setLe(byte le) {
		this.le = le;
	}

	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Sets the data.
	 *
	 * @param data the new data
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Gets the length.
	 *
	 * @return the length
	 */
	public int getLength() {
		// Four header bytes, plus one each for a nonzero Lc and Le, plus the data. For example,
		// lc=2 with two data bytes and le=0 gives 4+1+2 = 7. The lc value is not checked against
		// data.length.
		int length = 4;
	if(le != 0) length++;
	if(lc != 0) length++;
	if(data!=null)length+=data.length;
	return length;
}

	/**
	 * Gets the command.
	 *
	 * @return the command
	 */
	public byte[] getCommand() {
		// Lays the fields out in ISO 7816-4 order: CLA INS P1 P2, then Lc, data and Le. A zero lc
		// or le is left out entirely, so a 0x00 Le byte is never written.
		ByteBuffer target =  ByteBuffer.allocate(this.getLength());
		target.put(cla);
		target.put(ins);
		target.put(p1);
		target.put(p2);

		if(lc != 0) {
			target.put(lc);
		}

		if(data != null) {
			target.put(data);
		}

		if(le != 0) {
			target.put(le);
		}
		// The buffer was sized from getLength with the same rules, so array() is exactly the
		// command bytes.
		return target.array();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Bytes are added as signed values; for example, 0xA4 contributes -92.
		result = prime * result + cla;
		result = prime * result + Arrays.hashCode(data);
		result = prime * result + ins;
		result = prime * result + lc;
		result = prime * result + le;
		result = prime * result + p1;
		result = prime * result + p2;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RequestApdu other = (RequestApdu) obj;
		if (cla != other.cla)
			return false;
		// Data is compared by content, and two null arrays count as equal, matching
		// Arrays.hashCode in hashCode.
		if (!Arrays.equals(data, other.data))
			return false;
		if (ins != other.ins)
			return false;
		if (lc != other.lc)
			return false;
		if (le != other.le)
			return false;
		if (p1 != other.p1)
			return false;
		if (p2 != other.p2)
			return false;
		return true;
	}
}
