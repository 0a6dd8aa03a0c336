package com.selbefen.alsaopprivlib.model.cantabria;

/**
 * Transit block written beside a new contract; it starts empty.
 */
public class TransitBlock extends CommonBlock {

	public TransitBlock() {
		// Sixteen zero bytes. toByte returns this same array, not a copy.
		blockData = new byte[16];
	}

	public byte[] toByte() {
		return blockData;
	}
}
