/*
 * Holds a recharge record. The constructor decodes a 16-byte block from getReverseBitSeqAsInt
 * offsets, a 4-byte date-time window at bytes 7-10 and a little-endian 16-bit charge at bytes
 * 14-15. toByte packs the fields back into a new 16-byte buffer through addBinaryTorBlock from
 * CommonBlock. The packed widths add up to 128 bits: 2+3+11+8+14+14+8, then 27 date bits, 25 ruf2
 * bits and 16 charge bits. purseValue is reachable only through its accessors; neither method maps
 * it to bytes.
 */
package com.selbefen.alsaopprivlib.model.cantabria;

import com.selbefen.alsaopprivlib.common.CantabriaUtils;
import com.selbefen.alsaopprivlib.common.ContractFormat;
import com.selbefen.alsaopprivlib.common.DateTime;
import com.selbefen.alsaopprivlib.common.DateType;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.exception.CheckBlockException;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class RechargeBlock extends CommonBlock  {
    
	private ContractFormat format;
    private DateType dateType;
    private DateTime dateTime;
    private int operator;
    private Integer line;
    private Integer station;
    private int emission;
    private int ruf;
    private int ruf2;
    private short chargeValue;
    private int purseValue;

    public ContractFormat getFormat() {
        return format;
    }

    public void setFormat(ContractFormat format) {
        this.format = format;
    }

    public DateType getDateType() {
        return dateType;
    }

    public void setDateType(DateType dateType) {
        this.dateType = dateType;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public Integer getLine() {
        return line;
    }

    public void setLine(Integer line) {
        this.line = line;
    }

    public Integer getStation() {
        return station;
    }

    public void setStation(Integer station) {
        this.station = station;
    }

    public int getEmission() {
        return emission;
    }

    public void setEmission(int emission) {
        this.emission = emission;
    }

    public int getRuf() {
        return ruf;
    }

    public int getRuf2() {
        return ruf2;
    }

    public void setRuf2(int ruf2) {
        this.ruf2 = ruf2;
    }

    public void setRuf(int ruf) {

        this.ruf = ruf;
    }

    public short getChargeValue() {
        return chargeValue;
    }

    public void setChargeValue(short chargeValue) {
        this.chargeValue = chargeValue;
    }

    public int getPurseValue() {
        return purseValue;
    }

    public void setPurseValue(int purseValue) {
        this.purseValue = purseValue;
    }
    
    /**
     * Leaves every field unset; format, dateType, dateTime, line and station must be assigned
     * before toByte, which dereferences or unboxes them.
     */
    public RechargeBlock() {
    	
    }


    /**
     * The offsets are consecutive: 0, 2, 5, 16, 24, 38 and 52 each follow the previous field's
     * width, ending at bit 60. Any exception becomes ERR_INCONSISTENT_DATA.
     */
    public RechargeBlock(byte[] blockData) throws CheckBlockException {
    	
    	try{
        this.blockData = blockData;

        format = ContractFormat.getContractFormat(CantabriaUtils.getReverseBitSeqAsInt(blockData,0,2));

        dateType = DateType.getDateType(CantabriaUtils.getReverseBitSeqAsInt(blockData, 2, 3));

        ruf = CantabriaUtils.getReverseBitSeqAsInt(blockData, 5, 11);

        operator = CantabriaUtils.getReverseBitSeqAsInt(blockData, 16, 8);

        line = CantabriaUtils.getReverseBitSeqAsInt(blockData, 24, 14);

        station = CantabriaUtils.getReverseBitSeqAsInt(blockData, 38, 14);

        emission = CantabriaUtils.getReverseBitSeqAsInt(blockData, 52, 8);

        // Bytes 7-10 span bits 56-87, which contain the 27 date bits that toByte writes at bits
        // 60-86.
        dateTime = CantabriaUtils.getDateTime4offset(Arrays.copyOfRange(blockData, 7, 11));

        // Starts at 87, right after the date bits, and runs 25 bits through 111, just before the
        // charge bytes.
        ruf2 = CantabriaUtils.getReverseBitSeqAsInt(blockData, 87, 25);

        // Little-endian: bytes 0x2C, 0x01 give 0x012C = 300, and a high byte with its top bit set
        // yields a negative short.
        chargeValue = ByteBuffer.wrap(Arrays.copyOfRange(blockData, 14, 16)).order(ByteOrder.LITTLE_ENDIAN).getShort();
		}catch(Exception e){
			throw new CheckBlockException(Errors.ERR_INCONSISTENT_DATA); 
		}
    }
    
    public byte[] toByte() {
        
        // Each call packs into a new buffer with a reset cursor.
        blockData = new byte[16];
        binary = "";
        index = 0;

        // Each byte-cast value keeps only the low bits chosen by the substring, e.g. format takes
        // 2 and dateType 3.
        addBinaryTorBlock(CantabriaUtils.toBinary((byte)format.value).substring(8-2,8));
        addBinaryTorBlock(CantabriaUtils.toBinary((byte)dateType.value).substring(8-3,8));
        // ruf, line, station and ruf2 go through decimal padding; ruf2's 25 digits need BigInteger.
        addBinaryTorBlock(String.format("%011d",Long.parseLong(Integer.toBinaryString(ruf))));
        addBinaryTorBlock(CantabriaUtils.toBinary((byte)operator).substring(8-8,8));
        addBinaryTorBlock(String.format("%014d",Long.parseLong(Integer.toBinaryString(line))));
        addBinaryTorBlock(String.format("%014d",Long.parseLong(Integer.toBinaryString(station))));
        // Emission is added as the whole 8-bit string of the cast byte, with no substring.
        addBinaryTorBlock(CantabriaUtils.toBinary((byte)emission));
        // Year, month, day, hour and minutes take 7+4+5+5+6 = 27 bits, occupying bits 60-86.
        addBinaryTorBlock(CantabriaUtils.toBinary((byte)dateTime.getYear()).substring(8-7,8));
        addBinaryTorBlock(CantabriaUtils.toBinary((byte)dateTime.month).substring(8-4,8));
        addBinaryTorBlock(CantabriaUtils.toBinary((byte)dateTime.day).substring(8-5,8));
        addBinaryTorBlock(CantabriaUtils.toBinary((byte)dateTime.hour).substring(8-5,8));
        addBinaryTorBlock(CantabriaUtils.toBinary((byte)dateTime.min).substring(8-6,8));
        addBinaryTorBlock(String.format("%025d",new BigInteger(Integer.toBinaryString(ruf2))));

        // Masking gives the unsigned 16-bit pattern, so a negative value such as -1 becomes
        // sixteen 1s and is added as is. Shorter strings are padded, e.g. 5 -> "0000000000000101".
        String binaryCharge = Integer.toBinaryString(chargeValue&0xFFFF);

        if (binaryCharge.length() == 16) {
        	addBinaryTorBlock(binaryCharge);
        }
        else {
        	addBinaryTorBlock(String.format("%016d",Long.parseLong(binaryCharge)));
        }

        return blockData;
    }
}
