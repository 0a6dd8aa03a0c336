/*
 * Decodes a 16-byte movement record whose fields sit at fixed bit offsets. toByte packs the same
 * fields back, in the same order and widths, through addBinaryTorBlock, which comes from
 * CommonBlock along with blockData, binary and index. The first 30 bits hold the date-time and
 * operator. Line, station, emission and journey follow at 14 bits each, then shorter codes up to
 * an 18-bit amount.
 */
package com.selbefen.alsaopprivlib.model.cantabria;

import com.selbefen.alsaopprivlib.common.CantabriaUtils;
import com.selbefen.alsaopprivlib.common.DateTime;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.exception.CheckBlockException;

import java.util.Arrays;

public class MovementHistoryBlock extends CommonBlock{  
	
	public int operation;
	public int suboperation;
	public int transbortFlag;
	public int cvj;
	public int contractCodTitle;
	public Integer amountRec;
	private DateTime decDateHour;
	private Integer operator;
	private Integer line;
	private Integer station;
	private Integer emission;
	private Integer journey;

    /**
     * Any exception while decoding is rethrown as CheckBlockException with ERR_INCONSISTENT_DATA.
     */
    public MovementHistoryBlock(byte[] blockData, byte walletPointer) throws CheckBlockException {

    	try{
		this.blockData=blockData;
        decDateHour = CantabriaUtils.getDateTimeDec(Arrays.copyOfRange(blockData, 0, 3));
        operator = CantabriaUtils.sumBitRange(CantabriaUtils.extractBitRange(blockData[3], 0, 7), 1, CantabriaUtils.extractBitRange(blockData[2], 7, 1));
        // getBitSeqAsInt takes a start bit and width; each field begins where the previous one
        // ends, e.g. line at 30 + 14 gives station's start of 44.
        line = CantabriaUtils.getBitSeqAsInt(blockData, 30,14);
        station = CantabriaUtils.getBitSeqAsInt(blockData, 44,14);
        emission = CantabriaUtils.getBitSeqAsInt(blockData, 58,14);
        journey = CantabriaUtils.getBitSeqAsInt(blockData, 72,14);
        operation = CantabriaUtils.getBitSeqAsInt(blockData, 86,3);
        suboperation = CantabriaUtils.getBitSeqAsInt(blockData, 89,5);
        transbortFlag = CantabriaUtils.getBitSeqAsInt(blockData, 94,1);
        cvj = CantabriaUtils.getBitSeqAsInt(blockData, 95,6);
        contractCodTitle = CantabriaUtils.getBitSeqAsInt(blockData, 101,8);
        // 109 + 18 ends at bit 126, leaving bit 127, which toByte fills with a zero.
        amountRec = CantabriaUtils.getBitSeqAsInt(blockData, 109,18);
		}catch(Exception e){
			throw new CheckBlockException(Errors.ERR_INCONSISTENT_DATA); 
		}

    }


      /*******************Generate Binary*****************************/
      public byte[] toByte() {
          // A fresh buffer and cursor on each call, so repeated calls don't accumulate. The
          // Integer fields are unboxed, so they must be non-null, as they are after a successful
          // constructor.
          blockData = new byte[16];
          binary = "";
          index = 0;
              // The date parts are cut to 7, 5, 5 and 6 bits, 23 in all, within the first 3 bytes
              // the constructor decodes them from.
              addBinaryTorBlock(CantabriaUtils.toBinary((byte) decDateHour.decadeMonth).substring(8 - 7, 8));
              addBinaryTorBlock(CantabriaUtils.toBinary((byte) decDateHour.day).substring(8 - 5, 8));
              addBinaryTorBlock(CantabriaUtils.toBinary((byte) decDateHour.hour).substring(8 - 5, 8));
              addBinaryTorBlock(CantabriaUtils.toBinary((byte) decDateHour.min).substring(8 - 6, 8));
              addBinaryTorBlock(CantabriaUtils.toBinary((byte)(int) operator).substring(8 - 7, 8));
              // The binary string is read as a decimal and zero padded, as long as the field.
              addBinaryTorBlock(String.format("%014d",Long.parseLong(Integer.toBinaryString(line))));
              addBinaryTorBlock(String.format("%014d",Long.parseLong(Integer.toBinaryString(station))));
              addBinaryTorBlock(String.format("%014d",Long.parseLong(Integer.toBinaryString(emission))));
              addBinaryTorBlock(String.format("%014d",Long.parseLong(Integer.toBinaryString(journey))));
              addBinaryTorBlock(CantabriaUtils.toBinary((byte)operation ).substring(8-3,8));
              addBinaryTorBlock(CantabriaUtils.toBinary((byte)suboperation ).substring(8-5,8));
              addBinaryTorBlock(CantabriaUtils.toBinary((byte)transbortFlag  ).substring(8-1,8));
              addBinaryTorBlock(CantabriaUtils.toBinary((byte)cvj ).substring(8-6,8));
              // substring(0, 8) keeps all 8 bits of the code.
              addBinaryTorBlock(CantabriaUtils.toBinary((byte)contractCodTitle  ).substring(8-8,8));
              // 18 decimal digits fit in a long, so no BigInteger is needed here.
              addBinaryTorBlock(String.format("%018d",Long.parseLong(Integer.toBinaryString(amountRec))));
              // The fields take 127 bits; a zero bit completes the last byte, which is written only
              // when full.
              addBinaryTorBlock("0");


              return blockData;
      }

	
}
