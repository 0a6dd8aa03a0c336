/*
 * Checks the Cantabria card block classes. Hand-built 16-byte images are checked against each
 * constructor's CheckBlockException codes. In round trips, a block is set through setters, written
 * with toByte and read back through the byte constructor, using values that fill a byte or go
 * beyond 16 bits.
 */
package com.selbefen.alsaopprivlib.model.cantabria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbefen.alsaopprivlib.common.ContractFormat;
import com.selbefen.alsaopprivlib.common.ContractState;
import com.selbefen.alsaopprivlib.common.CustomFlag;
import com.selbefen.alsaopprivlib.common.DateTime;
import com.selbefen.alsaopprivlib.common.DateType;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.exception.CheckBlockException;

import org.junit.Test;

import java.util.Arrays;

public class CantabriaBlocksTest {

	/** Spain (724), region and sub-region "S", application 0, initialized 2020-01-01. */
	private static byte[] initialization() {
		byte[] block = new byte[16];
		block[1] = (byte) 0xB5;
		block[2] = 'S';
		block[4] = 'S';
		block[8] = (byte) 0x94;
		block[9] = 0x08;
		return block;
	}

	/** Sets byte 15 so that the block's checksum is zero. */
	private static byte[] sealed(byte[] block) {
		// The seal holds only for the bytes as they are now, so it must come after every other
		// change; the checksum case changes byte 12 after sealing to get 24.
		block[15] ^= Utils.checkSum8(block);
		return block;
	}

	/**
	 * Returns 0 when the constructor accepts the block, else the exception's error code.
	 */
	private static int initializationError(byte[] block) {
		try {
			new InitializationBlock(block);
			return 0;
		} catch (CheckBlockException e) {
			return e.getErrorCode();
		}
	}

	private static int customerError(DateTime activation, DateTime expiration, boolean seal) {
		CustomerBlock customer = new CustomerBlock();
		customer.setActivationDate(activation);
		customer.setExpirationDate(expiration);
		customer.setCustomFlag(CustomFlag.NOT_CUSTOMIZED);
		customer.setLanguage("es");
		byte[] block = customer.toByte();
		// Flipping the low bit of byte 15 breaks the checksum, and the sealed case returns 0 only
		// if toByte wrote a valid one.
		if (!seal) {
			block[15] ^= 1;
		}
		try {
			new CustomerBlock(block);
			return 0;
		} catch (CheckBlockException e) {
			return e.getErrorCode();
		}
	}

	@Test
	public void initializationBlockErrorCodes() {
		assertEquals(0, initializationError(sealed(initialization())));
		// Each case changes one byte of a good block and seals it again, so only that field can
		// raise the code.
		byte[] country = initialization();
		country[1] = (byte) 0xB4;
		assertEquals(21, initializationError(sealed(country)));
		byte[] region = initialization();
		region[4] = 'M';
		assertEquals(22, initializationError(sealed(region)));
		byte[] application = initialization();
		application[6] = 7;
		assertEquals(23, initializationError(sealed(application)));
		byte[] month = initialization();
		month[9] = 0x0F; // month 14
		assertEquals(20, initializationError(sealed(month)));
		byte[] checksum = sealed(initialization());
		// Changed after sealing, so only the checksum fails: 24.
		checksum[12] ^= 0x10;
		assertEquals(24, initializationError(checksum));
	}

	@Test
	public void customerBlockErrorCodes() {
		// Two-digit years, 2020 and 2099, on either side of today.
		DateTime past = new DateTime(20, 1, 1);
		DateTime future = new DateTime(99, 12, 31);
		assertEquals(0, customerError(past, future, true));
		// Month 13 gives 20, the same code as the bad month in the initialization block.
		assertEquals(20, customerError(new DateTime(20, 13, 1), future, true));
		// Activation in the future gives 19; expiration in the past gives 9.
		assertEquals(19, customerError(future, future, true));
		assertEquals(9, customerError(past, past, true));
		assertEquals(24, customerError(past, future, false));
	}

	@Test
	public void endOperationBlockReadsBackFromBackupAndFromItself() throws CheckBlockException {
		byte[] image = new byte[16];
		image[0] = (byte) 0xEB; // operation 3, suboperation 29
		image[1] = (byte) 0x9C;
		image[2] = (byte) 0x5A;
		image[6] = (byte) 0xFF; // wallet transaction number 2040
		image[9] = (byte) 0xFF; // pending payment 1046528
		image[10] = 0x01;
		EndOperationBlock end = new EndOperationBlock(image, false);
		// Three flags are changed on a decoded image; the reads below check both these and the
		// fields carried over from the image.
		end.updateWalletPointer(1);
		end.setSpecContractTitleFlag(0);
		// Flag indexes count from zero: index 2 reads back through
		// getSpecContract3FutureRechargeFlag, and title flag 0 through getSpecContract1TitleFlag.
		end.updateFutureRechargeFlag(2, ContractState.CHARGED);
		byte[] written = end.toByte();

		EndOperationBlock itself = new EndOperationBlock(written, false);
		// The checksum still holds after the changes, so toByte recomputes it.
		assertTrue(itself.checkCheckSum());
		assertEquals(3, itself.getOperation());
		assertEquals(29, itself.getSuboperation());
		assertEquals(1, itself.getWalletPointerByContract(1));
		assertEquals(ContractState.ACTIVATED, itself.getSpecContract1TitleFlag());
		assertEquals(ContractState.CHARGED, itself.getSpecContract3FutureRechargeFlag());
		assertEquals(2040, itself.getWalletTransactionNumber());
		assertEquals(1046528, itself.getPendingPaymentAmountWallet());

		InitOperationBlock init = new InitOperationBlock(new byte[16]);
		init.setEndOperationBackup(itself);
		init.setRecordCount(1500);
		// The flag is updated after the backup and count are set, just before toByte; the backup
		// must then read back byte for byte.
		init.updateSaveInitOperFlag();
		InitOperationBlock initRead = new InitOperationBlock(init.toByte());
		assertEquals(1500, initRead.getRecordCount());
		assertTrue(initRead.checkCheckSumBackup());
		assertArrayEquals(written, initRead.getEndOperationBackup().toByte());
	}

	@Test
	public void contractAndRechargeBlocksReadBackWideFields() throws CheckBlockException {
		ContractBlock contract = new ContractBlock();
		contract.setFormat(ContractFormat.WALLET);
		contract.setDateType(DateType.TF_ACTIVACION);
		// 255 fills a byte. 1500 and 40000 need more than 8 bits, and 40000 is out of signed
		// 16-bit range. 600000 needs more than 16 bits, so truncation or sign errors show up on
		// read-back.
		contract.setOperator(255);
		contract.setLine(0);
		contract.setStation(0);
		contract.setPeriodType(1500);
		contract.setPeriodNum(40000);
		contract.setPurse1(600000);
		ContractBlock contractRead = new ContractBlock(contract.toByte());
		assertEquals(255, contractRead.getOperator());
		assertEquals(1500, contractRead.getPeriodType());
		assertEquals(40000, contractRead.getPeriodNum());
		assertEquals(600000, contractRead.getPurse1());

		RechargeBlock recharge = new RechargeBlock();
		recharge.setFormat(ContractFormat.WALLET_RECHARGE);
		recharge.setDateType(DateType.TF_CADUCIDAD);
		recharge.setDateTime(new DateTime(29, 12, 31));
		recharge.setLine(5000);
		recharge.setStation(6996);
		// 10000 fits in a short, so the cast keeps it.
		recharge.setChargeValue((short) 10000);
		RechargeBlock rechargeRead = new RechargeBlock(recharge.toByte());
		assertEquals(5000, (int) rechargeRead.getLine());
		assertEquals(6996, (int) rechargeRead.getStation());
		assertEquals(10000, rechargeRead.getChargeValue());
	}

	@Test
	public void movementHistoryBlockFillsItsFieldWidths() throws CheckBlockException {
		// Every field read as all ones is written back as all ones: 127 bits.
		byte[] ones = new byte[16];
		Arrays.fill(ones, (byte) 0xFF);
		byte[] written = ones.clone();
		// Byte 15 keeps only its top seven bits: 15 full bytes plus 7 bits make the 127.
		written[15] = 0x7F;
		assertArrayEquals(written, new MovementHistoryBlock(ones, (byte) 0).toByte());
	}
}
