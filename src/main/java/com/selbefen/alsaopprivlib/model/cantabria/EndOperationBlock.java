/*
 * Decodes the end-operation record from card bytes into fields, lets callers change the wallet
 * pointers, contract flags and save flag, and packs everything back into a fresh 16-byte block.
 * The constructor reads each field by bit offset and width through CantabriaUtils, and toByte
 * appends the same widths in the same order through the inherited bit buffer, so the two must
 * change together. Because toByte replaces blockData, a later checkCheckSum checks the new image
 * rather than the one read. An instance built from a backup image keeps saveEndOpeFlag at 0 until
 * it is set.
 */
package com.selbefen.alsaopprivlib.model.cantabria;

import com.selbefen.alsaopprivlib.common.CantabriaUtils;
import com.selbefen.alsaopprivlib.common.ContractState;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.exception.CheckBlockException;

import java.util.Arrays;

/**
 * End-operation block (sector 1, block 6). Its first 81 bits are the fields InitOperationBlock
 * keeps as its backup, packed low-order first in the same order and widths. The whole block adds
 * saveEndOpeFlag at bit 81 and, in byte 15, a checksum that makes checkSum8 of the block zero.
 */
public class EndOperationBlock extends CommonBlock {

	private int operation;
	private int suboperation;
	private int transitPointer;
	private int walletPointer;
	private int walletIncreasePointer;
	private int movementPointer;
	/**
	 * One-bit pointers per contract; the wallet ones are public and flipped by
	 * updateWalletPointer, which keeps them in 0-1 only if they start there.
	 */
	private int contract1TransitPointer;
	public int contract1WalletPointer;
	private int contract2TransitPointer;
	public int contract2WalletPointer;
	private int contract3TransitPointer;
	public int contract3WalletPointer;
	private int specFlagCard;
	/**
	 * Three-bit codes kept as ContractState, title then future recharge for each contract; toByte
	 * writes back their value field.
	 */
	private ContractState specContract1TitleFlag;
	private ContractState specContract1FutureRechargeFlag;
	private ContractState specContract2TitleFlag;
	private ContractState specContract2FutureRechargeFlag;
	private ContractState specContract3TitleFlag;
	private ContractState specContract3FutureRechargeFlag;
	/**
	 * Sixteen bits, so 0 to 65535.
	 */
	private int walletTransactionNumber;
	/**
	 * Twenty bits, so 0 to 1048575, the widest field.
	 */
	private int pendingPaymentAmountWallet;
	/**
	 * Bit 81, read only from a full block.
	 */
	public int saveEndOpeFlag;

	/**
	 * With backup true, blockData is the 11-byte image kept in bytes 5-15 of the init-operation
	 * block; otherwise it is the whole 16-byte block. Any failure becomes CheckBlockException(43).
	 */
	public EndOperationBlock(byte[] blockData, boolean backup) throws CheckBlockException {
		try {
			this.blockData = blockData;
			// Offsets are cumulative: each field starts where the previous one ended, e.g.
			// suboperation at 3 after operation's 3 bits, transitPointer at 3+5=8.
			operation = CantabriaUtils.getReverseBitSeqAsInt(blockData, 0, 3);
			suboperation = CantabriaUtils.getReverseBitSeqAsInt(blockData, 3, 5);
			transitPointer = CantabriaUtils.getReverseBitSeqAsInt(blockData, 8, 2);
			walletPointer = CantabriaUtils.getReverseBitSeqAsInt(blockData, 10, 2);
			walletIncreasePointer = CantabriaUtils.getReverseBitSeqAsInt(blockData, 12, 2);
			movementPointer = CantabriaUtils.getReverseBitSeqAsInt(blockData, 14, 4);
			contract1TransitPointer = CantabriaUtils.getReverseBitSeqAsInt(blockData, 18, 1);
			contract1WalletPointer = CantabriaUtils.getReverseBitSeqAsInt(blockData, 19, 1);
			contract2TransitPointer = CantabriaUtils.getReverseBitSeqAsInt(blockData, 20, 1);
			contract2WalletPointer = CantabriaUtils.getReverseBitSeqAsInt(blockData, 21, 1);
			contract3TransitPointer = CantabriaUtils.getReverseBitSeqAsInt(blockData, 22, 1);
			contract3WalletPointer = CantabriaUtils.getReverseBitSeqAsInt(blockData, 23, 1);
			specFlagCard = CantabriaUtils.getReverseBitSeqAsInt(blockData, 24, 3);
			specContract1TitleFlag = ContractState.getContractState(CantabriaUtils.getReverseBitSeqAsInt(blockData, 27, 3));
			specContract1FutureRechargeFlag = ContractState.getContractState(CantabriaUtils.getReverseBitSeqAsInt(blockData, 30, 3));
			specContract2TitleFlag = ContractState.getContractState(CantabriaUtils.getReverseBitSeqAsInt(blockData, 33, 3));
			specContract2FutureRechargeFlag = ContractState.getContractState(CantabriaUtils.getReverseBitSeqAsInt(blockData, 36, 3));
			specContract3TitleFlag = ContractState.getContractState(CantabriaUtils.getReverseBitSeqAsInt(blockData, 39, 3));
			specContract3FutureRechargeFlag = ContractState.getContractState(CantabriaUtils.getReverseBitSeqAsInt(blockData, 42, 3));
			walletTransactionNumber = CantabriaUtils.getReverseBitSeqAsInt(blockData, 45, 16);
			// This field ends at bit 80, so an 11-byte (88-bit) backup image holds every field
			// except the save flag.
			pendingPaymentAmountWallet = CantabriaUtils.getReverseBitSeqAsInt(blockData, 61, 20);
			if (!backup) {
				saveEndOpeFlag = CantabriaUtils.getReverseBitSeqAsInt(blockData, 81, 1);
			}
		} catch (Exception e) {
			throw new CheckBlockException(Errors.ERR_INCONSISTENT_DATA);
		}
	}

	/** Valid when checkSum8 over the whole 16-byte block, its checksum byte included, is zero. */
	public boolean checkCheckSum() {
		// The XOR of all 16 bytes is zero exactly when byte 15 equals the XOR of bytes 0-14, which
		// is how toByte fills it.
		return Utils.checkSum8(Arrays.copyOfRange(blockData, 0, 16)) == 0x00;
	}

	/** Contracts 0, 1 and 2; any other number gives 0. */
	public int getWalletPointerByContract(int nContract) {
		// Contracts are numbered from zero, the same 0-2 numbering that LogicCA's contract methods
		// take.
		if (nContract == 0)
			return contract1WalletPointer;
		else if (nContract == 1)
			return contract2WalletPointer;
		else if (nContract == 2)
			return contract3WalletPointer;
		return 0;
	}

	/** Any value other than 1 becomes 1, as in InitOperationBlock. */
	public void updateSaveEndOperFlag() {
		if (saveEndOpeFlag == 1)
			saveEndOpeFlag = 0;
		else
			saveEndOpeFlag = 1;
	}

	/** Flips the purse that contract nContract reads. */
	public void updateWalletPointer(int nContract) {
		// 1 - p turns 0 into 1 and 1 into 0; a number outside 0-2 changes nothing.
		if (nContract == 0)
			contract1WalletPointer = 1 - contract1WalletPointer;
		else if (nContract == 1)
			contract2WalletPointer = 1 - contract2WalletPointer;
		else if (nContract == 2)
			contract3WalletPointer = 1 - contract3WalletPointer;
	}

	/**
	 * Replaces the future-recharge state of one contract; toByte reads state.value, so state must
	 * not be null.
	 */
	public void updateFutureRechargeFlag(int nContract, ContractState state) {
		if (nContract == 0)
			specContract1FutureRechargeFlag = state;
		else if (nContract == 1)
			specContract2FutureRechargeFlag = state;
		else if (nContract == 2)
			specContract3FutureRechargeFlag = state;
	}

	/** Marks contract nContract ACTIVATED. */
	public void setSpecContractTitleFlag(int nContract) {
		// A number outside 0-2 changes nothing.
		if (nContract == 0)
			specContract1TitleFlag = ContractState.ACTIVATED;
		else if (nContract == 1)
			specContract2TitleFlag = ContractState.ACTIVATED;
		else if (nContract == 2)
			specContract3TitleFlag = ContractState.ACTIVATED;
	}

	/** The whole 16-byte block, checksum included. */
	public byte[] toByte() {
		// A new array, so the block given to the constructor is no longer used; binary and index
		// are the inherited packing buffer and position, reset so that repeated calls start again
		// at bit 0.
		blockData = new byte[16];
		binary = "";
		index = 0;
		// The total is 3+5+2+2+2+4+6*1+3+6*3+16+20+1 = 82 bits, matching the constructor's offsets
		// up to the save flag at 81.
		addBits(operation, 3);
		addBits(suboperation, 5);
		addBits(transitPointer, 2);
		addBits(walletPointer, 2);
		addBits(walletIncreasePointer, 2);
		addBits(movementPointer, 4);
		addBits(contract1TransitPointer, 1);
		addBits(contract1WalletPointer, 1);
		addBits(contract2TransitPointer, 1);
		addBits(contract2WalletPointer, 1);
		addBits(contract3TransitPointer, 1);
		addBits(contract3WalletPointer, 1);
		addBits(specFlagCard, 3);
		addBits(specContract1TitleFlag.value, 3);
		addBits(specContract1FutureRechargeFlag.value, 3);
		addBits(specContract2TitleFlag.value, 3);
		addBits(specContract2FutureRechargeFlag.value, 3);
		addBits(specContract3TitleFlag.value, 3);
		addBits(specContract3FutureRechargeFlag.value, 3);
		addBits(walletTransactionNumber, 16);
		addBits(pendingPaymentAmountWallet, 20);
		// Written even for a backup-built instance, where it is 0 unless updateSaveEndOperFlag
		// ran.
		addBits(saveEndOpeFlag, 1);
		// Bits 82-119 stay zero: six of them complete byte 10, which is written only when full.
		// Byte 15 is the checksum of bytes 0-14.
		addBits(0, 6);
		// Example: if bytes 0-14 XOR to 0x3C, byte 15 becomes 0x3C and the XOR of all 16 bytes is
		// 0.
		blockData[15] = Utils.checkSum8(Arrays.copyOfRange(blockData, 0, 15));
		return blockData;
	}

	/**
	 * Left-pads the binary text to width and then keeps only its last width digits, so an
	 * oversized value is cut to its low bits: addBits(9, 3) writes 001 from 1001.
	 */
	private void addBits(int value, int width) {
		String bits = Integer.toBinaryString(value);
		while (bits.length() < width) {
			bits = "0" + bits;
		}
		addBinaryTorBlock(bits.substring(bits.length() - width));
	}

	/**
	 * Plain accessors for the decoded or updated fields; the three contract wallet pointers are
	 * also public fields.
	 */
	public int getOperation() {
		return operation;
	}

	public int getSuboperation() {
		return suboperation;
	}

	public int getTransitPointer() {
		return transitPointer;
	}

	public int getWalletPointer() {
		return walletPointer;
	}

	public int getWalletIncreasePointer() {
		return walletIncreasePointer;
	}

	public int getMovementPointer() {
		return movementPointer;
	}

	public int getContract1TransitPointer() {
		return contract1TransitPointer;
	}

	public int getContract1WalletPointer() {
		return contract1WalletPointer;
	}

	public int getContract2TransitPointer() {
		return contract2TransitPointer;
	}

	public int getContract2WalletPointer() {
		return contract2WalletPointer;
	}

	public int getContract3TransitPointer() {
		return contract3TransitPointer;
	}

	public int getContract3WalletPointer() {
		return contract3WalletPointer;
	}

	public int getSpecFlagCard() {
		return specFlagCard;
	}

	public ContractState getSpecContract1TitleFlag() {
		return specContract1TitleFlag;
	}

	public ContractState getSpecContract1FutureRechargeFlag() {
		return specContract1FutureRechargeFlag;
	}

	public ContractState getSpecContract2TitleFlag() {
		return specContract2TitleFlag;
	}

	public ContractState getSpecContract2FutureRechargeFlag() {
		return specContract2FutureRechargeFlag;
	}

	public ContractState getSpecContract3TitleFlag() {
		return specContract3TitleFlag;
	}

	public ContractState getSpecContract3FutureRechargeFlag() {
		return specContract3FutureRechargeFlag;
	}

	public int getWalletTransactionNumber() {
		return walletTransactionNumber;
	}

	/**
	 * The value as decoded or left by the constructor; no method here changes it.
	 */
	public int getPendingPaymentAmountWallet() {
		return pendingPaymentAmountWallet;
	}
}
