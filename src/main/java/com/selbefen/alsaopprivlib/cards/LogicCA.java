package com.selbefen.alsaopprivlib.cards;

import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;

import com.selbefen.alsaopprivlib.common.CantabriaUtils;
import com.selbefen.alsaopprivlib.common.ContractFormat;
import com.selbefen.alsaopprivlib.common.DateTime;
import com.selbefen.alsaopprivlib.common.DateType;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.model.cantabria.ContractBlock;
import com.selbefen.alsaopprivlib.model.cantabria.CustomerBlock;
import com.selbefen.alsaopprivlib.model.cantabria.EmissionBlock;
import com.selbefen.alsaopprivlib.model.cantabria.EndOperationBlock;
import com.selbefen.alsaopprivlib.model.cantabria.InitOperationBlock;
import com.selbefen.alsaopprivlib.model.cantabria.InitializationBlock;
import com.selbefen.alsaopprivlib.model.cantabria.RechargeBlock;
import com.selbefen.alsaopprivlib.model.cantabria.TransitBlock;

import java.io.IOException;
/**
 * Reads and writes the blocks of a Cantabria MIFARE Classic 1K card. Sector 0 holds the
 * initialization and customer blocks, sector 1 the emission and operation blocks, sectors 10 to
 * 12 the contracts and sector 13 their pending recharges.
 */
public class LogicCA {

	/** First block of each contract sector: sectors 10, 11 and 12. */
	protected static final int[] BLOCK_CONTRACT_NUM = { 40, 44, 48 };

	/** Key of a contract sector that has no contract yet. */
	private static final String TRANSPORT_KEY = "FFFFFFFFFFFF";

	/** Trailer access bits written with the card's keys. */
	private static final String ACCESS_BITS = "FF078069";

	/**
	 * Key A and key B of each sector. These are placeholders: the operator's real keys are not in
	 * this repository and must be put here.
	 */
	private static final String[][] KEYS = {
			{ "A0A1A2A3A4A5", "B0B1B2B3B4B5" }, { "A1A1A1A1A1A1", "B1B1B1B1B1B1" },
			{ "A2A2A2A2A2A2", "B2B2B2B2B2B2" }, { "A3A3A3A3A3A3", "B3B3B3B3B3B3" },
			{ "A4A4A4A4A4A4", "B4B4B4B4B4B4" }, { "A5A5A5A5A5A5", "B5B5B5B5B5B5" },
			{ "A6A6A6A6A6A6", "B6B6B6B6B6B6" }, { "A7A7A7A7A7A7", "B7B7B7B7B7B7" },
			{ "A8A8A8A8A8A8", "B8B8B8B8B8B8" }, { "A9A9A9A9A9A9", "B9B9B9B9B9B9" },
			{ "AAAAAAAAAAAA", "BABABABABABA" }, { "ABABABABABAB", "BBBBBBBBBBBB" },
			{ "ACACACACACAC", "BCBCBCBCBCBC" }, { "ADADADADADAD", "BDBDBDBDBDBD" },
			{ "AEAEAEAEAEAE", "BEBEBEBEBEBE" }, { "AFAFAFAFAFAF", "BFBFBFBFBFBF" } };

	protected MifareClassic tagComm;
	protected byte[] tagId;
	protected InitializationBlock initializationBlock;
	protected CustomerBlock customerBlock;
	protected EmissionBlock emissionBlock;
	protected InitOperationBlock initOperationBlock;
	protected EndOperationBlock endOperationBlock;

	/** The card's key for the sector, as hex. */
	public String getKey(int sector, boolean keyB) {
		// sector must be 0 to 15, one row of KEYS per sector.
		return KEYS[sector][keyB ? 1 : 0];
	}

	/**
	 * The sector's three data blocks. When the key is refused, or a block cannot be read, its entry
	 * is null. A tag that has left the field throws TagLostException.
	 */
	public byte[][] readSectorByte(int sector, byte[] key, boolean keyB) throws TagLostException {
		// Entries are filled only after the key is accepted, so a refused key leaves all three
		// null.
		byte[][] blocks = new byte[3][];
		try {
			if (authenticate(sector, key, keyB)) {
				for (int i = 0; i < 3; i++) {
					// Block numbers are sector * 4 + i: sector 10 reads blocks 40-42. The fourth
					// block, the trailer, is never read.
					blocks[i] = tagComm.readBlock(sector * 4 + i);
				}
			}
		} catch (TagLostException e) {
			// Caught first because TagLostException is an IOException; otherwise the next catch
			// would swallow it like a refused sector.
			throw e;
		} catch (IOException e) {
			// The card refused the sector: the blocks not read stay null.
		}
		return blocks;
	}

	/** Gives a new contract's sector the card's keys in place of the transport key. */
	public boolean updateKeysContractSector(int nContract) {
		// Contract 1 starts at block 44, which is sector 11, so the trailer written is block 47.
		int sector = BLOCK_CONTRACT_NUM[nContract] / 4;
		// Trailer layout: key A (6 bytes), access bits (4 bytes), key B (6 bytes). It is
		// authenticated with the transport key as key B, so once the card's keys are written, a
		// second call for the same sector fails.
		return write(sector * 4 + 3, Utils.hexStringToByteArray(getKey(sector, false) + ACCESS_BITS + getKey(sector, true)),
				TRANSPORT_KEY);
	}

	public boolean saveCustomerBlock(CustomerBlock customerBlock) {
		return write(2, customerBlock.toByte());
	}

	public boolean saveInitOperationBlock(InitOperationBlock initOperationBlock) {
		return write(5, initOperationBlock.toByte());
	}

	public boolean saveEndOperationBlock(EndOperationBlock endOperationBlock) {
		return write(6, endOperationBlock.toByte());
	}

	public boolean saveContractBlock(ContractBlock contract, int nContract) {
		return write(BLOCK_CONTRACT_NUM[nContract], contract.toByte());
	}

	/** The transit block follows the contract in its sector. */
	public boolean saveTransitBlock(TransitBlock transitBlock, int nContract, ContractFormat format) {
		return write(BLOCK_CONTRACT_NUM[nContract] + 1, transitBlock.toByte());
	}

	public boolean saveRechargeContractBlock(RechargeBlock rechargeBlock, int nContract) {
		return write(CantabriaUtils.getRechargeBlock(BLOCK_CONTRACT_NUM[nContract] / 4), rechargeBlock.toByte());
	}

	public boolean deleteRechargeBlock(int nContract) {
		// Sixteen zero bytes clear the recharge block.
		return write(CantabriaUtils.getRechargeBlock(BLOCK_CONTRACT_NUM[nContract] / 4), new byte[16]);
	}

	/**
	 * Dates come as yyyyMMdd, "00000000" when absent. An end date makes an expiry contract;
	 * without one the contract is unlimited and dated from the start date. Years keep two digits.
	 */
	public void setDateTypeAndDateValueToContractBlock(String endDate, String initDate, ContractBlock contract) {
		// Only the exact text "00000000" counts as no end date. A null endDate throws here.
		if (!endDate.equals("00000000")) {
			contract.setDateType(DateType.TF_CADUCIDAD);
			contract.setExpirationDate(toDateTime(endDate));
		} else {
			contract.setDateType(DateType.TF_VENTA);
			if (!initDate.equals("00000000")) {
				contract.setActivationDate(toDateTime(initDate));
			}
		}
	}

	private static DateTime toDateTime(String date) {
		// Needs eight characters. "20240315" gives year 24, month 3, day 15; the century is
		// dropped.
		return new DateTime(Integer.parseInt(date.substring(2, 4)), Integer.parseInt(date.substring(4, 6)),
				Integer.parseInt(date.substring(6, 8)));
	}

	private boolean authenticate(int sector, byte[] key, boolean keyB) throws IOException {
		return keyB ? tagComm.authenticateSectorWithKeyB(sector, key) : tagComm.authenticateSectorWithKeyA(sector, key);
	}

	/** Writes one block with its sector's key B; false when the card refuses or is gone. */
	private boolean write(int block, byte[] data) {
		// Always the key B of the block's own sector: block 44 uses sector 11's key.
		return write(block, data, getKey(block / 4, true));
	}

	private boolean write(int block, byte[] data, String keyB) {
		try {
			// A refused key gives false without writing. Any IOException, a lost tag included,
			// also gives false here, unlike readSectorByte, which rethrows a lost tag.
			if (!authenticate(block / 4, Utils.hexStringToByteArray(keyB), true)) {
				return false;
			}
			tagComm.writeBlock(block, data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
