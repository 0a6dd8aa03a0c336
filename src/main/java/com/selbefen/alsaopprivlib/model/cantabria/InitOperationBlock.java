/*
 * Decodes a 16-byte block into a check nibble, operation and suboperation codes, a 20-bit record
 * count, a checksum byte, an EndOperationBlock built from bytes 5-15, and ruf and flag bits in
 * byte 15, and serializes these fields back into a block. Fields are laid out least significant
 * bit first. The constructor extracts them by bit range, and toByte rebuilds them by passing
 * binary strings, in the same order, to addBinaryTorBlock. That method shares the index and binary
 * cursor with addBinary. toByte calls calculateCheck5 first, so the check nibble it writes is
 * derived from the current operation, suboperation and recordCount.
 */
package com.selbefen.alsaopprivlib.model.cantabria;

import com.selbefen.alsaopprivlib.common.CantabriaUtils;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.exception.CheckBlockException;

import java.math.BigInteger;
import java.util.Arrays;

public class InitOperationBlock{

	   /**
	    * Bits 0-3 of byte 0; calculateCheck5 sets it from the first three packed bytes.
	    */
	   public int check5;
	   public int operation;
	   public int suboperation;
	   /**
	    * 20 bits: bits 4-7 of byte 1, then all of bytes 2 and 3, so values run from 0 to 1048575.
	    */
	   public int recordCount;
	   public byte checkSumBackup;
	   /**
	    * Decoded from bytes 5-15; toByte reads its getters, so it must be non-null before
	    * serializing.
	    */
	   public EndOperationBlock endOperationBackup;
	   public int ruf;
	   public int saveInitOperFlag;

	   /**
	    * Packing cursor: index is the next byte of blockData to write, and binary holds the bits
	    * of the current byte while it has fewer than 8. Each serialization resets both before
	    * packing.
	    */
	   private int index = 0;
	   private String binary = "";
	   public byte[] blockData ;

	    public int getCheck5() {
	        return check5;
	    }

	    public void setCheck5(int check5) {
	        this.check5 = check5;
	    }

	    public int getOperation() {
	        return operation;
	    }

	    public void setOperation(int operation) {
	        this.operation = operation;
	    }

	    public int getSuboperation() {
	        return suboperation;
	    }

	    public void setSuboperation(int suboperation) {
	        this.suboperation = suboperation;
	    }

	    public int getRecordCount() {
	        return recordCount;
	    }

	    public void setRecordCount(int recordCount) {
	        this.recordCount = recordCount;
	    }

	    public byte getCheckSumBackup() {
	        return checkSumBackup;
	    }

	    public void setCheckSumBackup(byte checkSumBackup) {
	        this.checkSumBackup = checkSumBackup;
	    }

	    public EndOperationBlock getEndOperationBackup() {
	        return endOperationBackup;
	    }

	    public void setEndOperationBackup(EndOperationBlock endOperationBackup) {
	        this.endOperationBackup = endOperationBackup;
	    }

	    public int getRuf() {
		return ruf;
	    }

	    public void setRuf(int ruf) {
		this.ruf = ruf;
	    }

	    public int getSaveInitOperFlag() {
	        return saveInitOperFlag;
	    }

	    public void setSaveInitOperFlag(int saveInitOperFlag) {
	        this.saveInitOperFlag = saveInitOperFlag;
	    }

	    /**
	     * Toggles between 0 and 1; any value other than 1, such as 0 or 5, becomes 1.
	     */
	    public void updateSaveInitOperFlag(){
	        if(saveInitOperFlag==1)
	            saveInitOperFlag=0;
	        else
                saveInitOperFlag=1;
		}

		/**
		 * Maps 0, 1 and 2 to operation codes 2, 3 and 4; any other value leaves operation
		 * unchanged, and a null argument throws on unboxing.
		 */
		public void updateOperation(Integer nContract) {
			if(nContract==0)
			    operation=2;
			else if(nContract==1)
			    operation=3;
			else if(nContract==2)
			    operation=4;
		}
 
	/**
	 * Any failure, such as an array too short to reach byte 15 or an exception from
	 * EndOperationBlock, is rethrown as CheckBlockException with ERR_INCONSISTENT_DATA.
	 */
	public InitOperationBlock(byte[] blockData) throws CheckBlockException {
		try{
        this.blockData = blockData;
		check5 = CantabriaUtils.extractBitRange(blockData[0], 0, 4);
		operation = CantabriaUtils.extractBitRange(blockData[0], 4, 3);

		// The lowest suboperation bit is bit 7 of byte 0 and the upper four are the low nibble of
		// byte 1, the same split toByte produces when a 5-bit field follows 7 packed bits.
		suboperation = CantabriaUtils.sumBitRange(CantabriaUtils.extractBitRange(blockData[1], 0, 4), 1, CantabriaUtils.extractBitRange(blockData[0], 7, 1));

		// Example: a high nibble of 3 in byte 1, byte 2 = 0x01 and byte 3 = 0x00 give 3 | 1<<4 =
		// 19.
		recordCount = CantabriaUtils.extractBitRange(blockData[1], 4, 4)
				| (CantabriaUtils.extractBitRange(blockData[2], 0, 8) & Utils.byteMask) << 4
				| (CantabriaUtils.extractBitRange(blockData[3], 0, 8) & Utils.byteMask) << 12;

		checkSumBackup = blockData[4];

		// Byte 15 is shared: the backup object receives it, and bits 1-6 and bit 7 are also read
		// here as ruf and saveInitOperFlag.
		endOperationBackup = new EndOperationBlock(Arrays.copyOfRange(blockData, 5, 16), true);

		ruf = CantabriaUtils.extractBitRange(blockData[15], 1, 6);

		saveInitOperFlag = CantabriaUtils.extractBitRange(blockData[15], 7, 1);

		}catch(Exception e){
			throw new CheckBlockException(Errors.ERR_INCONSISTENT_DATA); 
		}

	}

	 public boolean checkCheckSum() {
	        // Only bytes 0-2 are summed: check5 itself, operation, suboperation and the low
	        // recordCount nibble. Byte 3 is outside the check, and a zero result means valid.
	        byte obtainedCheckSum = Utils.checkSum4( Arrays.copyOfRange(blockData, 0, 3));
	        if(obtainedCheckSum == 0x00)
	        	return true;
	        return false;
	   }

	/**
	 * Packs check5 (as zero), operation, suboperation and recordCount into a 4-byte
	 * buffer and sets check5 to the 4-bit checksum of its first three bytes.
	 */
	public void calculateCheck5() {
		  // Leaves blockData as this 4-byte buffer until toByte replaces it with a fresh 16-byte
		  // one.
		  blockData= new byte[4];
	      binary = "";
	      index = 0;
	      // The nibble is packed as zero, so the sum is taken over the other fields before check5
	      // is overwritten with it.
	      check5 = 0x00;
	      addBinaryTorBlock(CantabriaUtils.toBinary((byte)check5 ).substring(8-4,8));
	      addBinaryTorBlock(CantabriaUtils.toBinary((byte)operation ).substring(8-3,8));
	      addBinaryTorBlock(CantabriaUtils.toBinary((byte)suboperation).substring(8 - 5, 8));
		  // 4+3+5+20 bits fill the 4 bytes exactly. The binary string is read as a decimal number
		  // and zero padded, e.g. 5 -> "101" -> 101 -> seventeen zeros then "101". Twenty digits
		  // exceed the long range, hence BigInteger.
		  addBinaryTorBlock(String.format("%020d",new BigInteger(Integer.toBinaryString(recordCount))));
		  check5 = Utils.checkSum4(Arrays.copyOfRange(blockData, 0, 3));
	    }
	 
	 /**
	  * Covers bytes 4-15, as toByte does, and a zero result means valid.
	  */
	 public boolean checkCheckSumBackup() {
	        byte obtainedCheckSum = Utils.checkSum8( Arrays.copyOfRange(blockData, 4, 16));
	        if(obtainedCheckSum == 0x00)
	        	return true;
	        return false;
	   }
	 
	 /** Serializes the block; byte 4 holds the checksum of the backup part. */ 
	 public byte[] toByte() {

	        // Must come first: it refreshes check5 and also resets blockData, binary and index,
	        // which is why all three are reinitialized right after.
	        calculateCheck5();
	        blockData= new byte[16];
	        binary = "";
	        index = 0;
	        addBinaryTorBlock(CantabriaUtils.toBinary((byte)check5 ).substring(8-4,8));
		    addBinaryTorBlock(CantabriaUtils.toBinary((byte)operation ).substring(8-3,8));
		    addBinaryTorBlock(CantabriaUtils.toBinary((byte)suboperation).substring(8 - 5, 8));
		    addBinaryTorBlock(String.format("%020d",new BigInteger(Integer.toBinaryString(recordCount))));
		    
			// After 4+3+5+20 = 32 bits the cursor is byte-aligned at index 4, so a whole zero byte
			// is written directly as a placeholder for the backup checksum.
			addBinary((byte) 0x00);
			 // The backup fields follow, each cut to its field width by the substring, for example
			 // 2 bits for each of the three pointers below.
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getOperation()).substring(8 - 3, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getSuboperation()).substring(8 - 5, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getTransitPointer()).substring(8 - 2, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getWalletPointer()).substring(8 - 2, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getWalletIncreasePointer()).substring(8 - 2, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getMovementPointer ()).substring(8 - 4, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getContract1TransitPointer()).substring(8 - 1, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getContract1WalletPointer ()).substring(8 - 1, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getContract2TransitPointer() ).substring(8 - 1, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getContract2WalletPointer() ).substring(8 - 1, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getContract3TransitPointer()).substring(8 - 1, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getContract3WalletPointer()).substring(8 - 1, 8));

			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getSpecFlagCard()).substring(8 - 3, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getSpecContract1TitleFlag().value).substring(8 - 3, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getSpecContract1FutureRechargeFlag().value).substring(8 - 3, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getSpecContract2TitleFlag ().value).substring(8 - 3, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getSpecContract2FutureRechargeFlag ().value).substring(8 - 3, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getSpecContract3TitleFlag ().value).substring(8 - 3, 8));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)  endOperationBackup.getSpecContract3FutureRechargeFlag ().value).substring(8 - 3, 8));

			 // Both fields follow the same decimal-padding rule. The backup fields plus ruf and the
			 // flag total 88 bits, filling bytes 5-15.
			 addBinaryTorBlock(String.format("%016d",Long.parseLong(Integer.toBinaryString(endOperationBackup.getWalletTransactionNumber()))));
			 addBinaryTorBlock(String.format("%020d",new BigInteger(Integer.toBinaryString(endOperationBackup.getPendingPaymentAmountWallet()))));
			 addBinaryTorBlock(CantabriaUtils.toBinary((byte)ruf).substring(8 - 6, 8));
		     addBinaryTorBlock(CantabriaUtils.toBinary((byte)saveInitOperFlag).substring(8 - 1, 8));
	        
	        // Computed while byte 4 still holds the zero placeholder, then stored in that byte.
	        blockData[4] = Utils.checkSum8(Arrays.copyOfRange(blockData, 4, 16));


	        return blockData;

	    }

		/**
		 * Writes a whole byte at the cursor without touching binary, so it lands on a byte
		 * boundary only when binary is empty.
		 */
		private void addBinary(byte value) {
			blockData[index] = value;
			index++;
	    }
		
		/**
		 * Fills the current byte from its low end: new bits are prepended above those already
		 * held. A field longer than the free space is split, with its low bits closing this byte
		 * and the rest starting the next. Example: binary "1010" plus "110011" takes "0011" to
		 * make "00111010", writes 0x3A and keeps "11". The input must contain only '0' and '1',
		 * since each full byte goes through Integer.parseInt with radix 2.
		 */
		private void addBinaryTorBlock(String aBinaryToAdd) {
			String binaryToAdd = aBinaryToAdd;
			// Free bits in the current byte, computed once on entry; it becomes 8 again after each
			// full byte is written.
			int position = 8 - binary.length();
	        while (binaryToAdd.length() > 0) {
	            if (binaryToAdd.length() <= position) {
	                binary = binaryToAdd + binary;
	            binaryToAdd = "";
	            } else { //binaryToAdd.length > position
	            	String value = binaryToAdd.substring(binaryToAdd.length() - position, binaryToAdd.length());
	        		binary = value + binary;
	                binaryToAdd = binaryToAdd.substring(0, binaryToAdd.length() - position);
	            }
	            if (binary.length() == 8) {
	                blockData[index] = (byte) Integer.parseInt(binary, 2);
	                index++;
	                position = 8;
	                binary = "";
	            }
	        }
	    }
	    
}
