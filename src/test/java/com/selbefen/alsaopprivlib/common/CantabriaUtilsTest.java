package com.selbefen.alsaopprivlib.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CantabriaUtilsTest {

	@Test
	public void readsBitFieldsAcrossBytesAndInTheLastByte() {
		byte[] bytes = { 0x12, (byte) 0xB4, (byte) 0xD6 };
		// Bits numbered from the top bit of bytes[0].
		assertEquals(0x0AD35, CantabriaUtils.getBitSeqAsInt(bytes, 4, 18));
		assertEquals(0x2B, CantabriaUtils.getBitSeqAsInt(bytes, 4, 8));
		assertEquals(0x6, CantabriaUtils.getBitSeqAsInt(bytes, 20, 4));
		// Bits numbered from the low bit of bytes[0].
		assertEquals(1, CantabriaUtils.getReverseBitSeqAsInt(bytes, 23, 1));
	}
}
