package com.selbefen.alsaopprivlib.shadows;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the NFC controller and a MIFARE Classic 1K card under Robolectric, which has no
 * MifareClassic shadow; compiled with the tests and the example only. The card in the field is an
 * image of 64 blocks of 16 bytes held in memory. Keys A and B are taken from each sector's
 * trailer (bytes 0-5 and 10-15 of its last block); reads and writes are refused outside the sector
 * last authenticated, and a write to a trailer changes the sector's keys. Once the card is taken
 * away, every call throws TagLostException.
 */
@Implements(MifareClassic.class)
public class ShadowMifareClassic extends ShadowBasicTagTechnology {

	private static byte[] card;
	private int authenticatedSector = -1;

	/** Puts a card image (1024 bytes, kept and changed in place) in the field. */
	public static void putInField(byte[] image) {
		card = image;
	}

	/** Takes the card out of the field and returns its image. */
	public static byte[] takeAway() {
		byte[] image = card;
		card = null;
		return image;
	}

	@Implementation
	protected void __constructor__(Tag tag) {
	}

	@Implementation
	protected boolean authenticateSectorWithKeyA(int sector, byte[] key) throws IOException {
		return authenticate(sector, key, 0);
	}

	@Implementation
	protected boolean authenticateSectorWithKeyB(int sector, byte[] key) throws IOException {
		return authenticate(sector, key, 10);
	}

	@Implementation
	protected byte[] readBlock(int block) throws IOException {
		check(block);
		return Arrays.copyOfRange(card, block * 16, block * 16 + 16);
	}

	@Implementation
	protected void writeBlock(int block, byte[] data) throws IOException {
		check(block);
		// There is no check that data is 16 bytes: longer data is cut to 16, whereas MifareClassic
		// throws IllegalArgumentException.
		System.arraycopy(data, 0, card, block * 16, 16);
	}

	private boolean authenticate(int sector, byte[] key, int keyOffset) throws TagLostException {
		inField();
		int trailer = (sector * 4 + 3) * 16 + keyOffset;
		authenticatedSector = Arrays.equals(key, Arrays.copyOfRange(card, trailer, trailer + 6)) ? sector : -1;
		return authenticatedSector == sector;
	}

	private void check(int block) throws IOException {
		inField();
		if (block / 4 != authenticatedSector) {
			throw new IOException("sector " + block / 4 + " is not authenticated");
		}
	}

	private static void inField() throws TagLostException {
		if (card == null) {
			throw new TagLostException("the card has left the field");
		}
	}
}
