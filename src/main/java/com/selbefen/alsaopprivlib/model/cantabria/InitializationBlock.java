/*
 * Decodes and validates a 16-byte initialization block, throwing a CheckBlockException whose error
 * code names the first check that fails. The checks run in this order: country code 724, region
 * and subregion "S", application code 0 or 100, a coherent date, and finally an 8-bit checksum of
 * all sixteen bytes equal to zero. Only keyversion, countryCode, region, subRegion,
 * applicationCode and initDate come from the bytes. The other fields keep Java defaults until
 * their setters are called.
 */
package com.selbefen.alsaopprivlib.model.cantabria;

import com.selbefen.alsaopprivlib.common.CantabriaUtils;
import com.selbefen.alsaopprivlib.common.DateTime;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.exception.CheckBlockException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class InitializationBlock{
	private int version;
	/** value = 724d */
	private int countryCode;
	/** value = "S" */
	private String region;	//ASCII
	/** value = "S" */
	private String subRegion;	//ASCII
	/** value = 0 or 100d */
	private Integer applicationCode;
	private String initMachine;
	
	/** initialization date */
	private DateTime initDate;
	private int category;
	private int serieNumber;
	private int sam;
	/** KeysVersion */
	private int keyversion;
	/** Control CheckSum of blockData-->8 Bits*/ 
	private int check1;
	
	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public int getCountryCode() {
		return countryCode;
	}
	
	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
	}
	
	public String getRegion() {
		return region;
	}
	
	public void setRegion(String region) {
		this.region = region;
	}
	
	public String getSubRegion() {
		return subRegion;
	}
	
	public void setSubRegion(String subRegion) {
		this.subRegion = subRegion;
	}
	
	public Integer getApplicationCode() {
		return applicationCode;
	}
	
	public void setApplicationCode(Integer applicationCode) {
		this.applicationCode = applicationCode;
	}
	
	public String getInitMachine() {
		return initMachine;
	}
	
	public void setInitMachine(String initMachine) {
		this.initMachine = initMachine;
	}
	
	public DateTime getInitDate() {
		return initDate;
	}
	
	public void setInitDate(DateTime initDate) {
		this.initDate = initDate;
	}
	
	public int getCategory() {
		return category;
	}
	
	public void setCategory(int category) {
		this.category = category;
	}
	
	public int getSerieNumber() {
		return serieNumber;
	}
	
	public void setSerieNumber(int serieNumber) {
		this.serieNumber = serieNumber;
	}
	
	public int getSam() {
		return sam;
	}
	
	public void setSam(int sam) {
		this.sam = sam;
	}
	
	public int getKeyversion() {
		return keyversion;
	}
	
	public void setKeyversion(int keyversion) {
		this.keyversion = keyversion;
	}
	
	public int getCheck1() {
		return check1;
	}
	
	public void setCheck1(int check1) {
		this.check1 = check1;
	}
	
	public InitializationBlock(byte[] blockData) throws CheckBlockException {
		try{
		// Upper nibble of byte 14; the mask keeps the byte unsigned, so the shift brings in zeros.
		keyversion = (blockData[14]&Utils.byteMask)>>>4;

        // 10 bits: the top two bits of byte 0 become bits 0-1 and byte 1 becomes bits 2-9.
        // Example: 724 needs byte 1 = 0xB5 (181 × 4 = 724) with both top bits of byte 0 clear.
        countryCode = ((blockData[0]&0xC0)>>>6) | ((blockData[1]&Utils.byteMask)<<2);

        if(countryCode != 724) {
        	throw new CheckBlockException(Errors.ERR_COUNTRY_CODE_INVALID);
        }

        // Two ASCII bytes, passed through trimZeros before the comparison.
        region = CantabriaUtils.trimZeros(new String(Arrays.copyOfRange(blockData, 2, 4), "ASCII"));

        if(!region.equals("S")) {
        	throw new CheckBlockException(Errors.ERR_REGION_CODE_INVALID);
        }

        subRegion = CantabriaUtils.trimZeros(new String(Arrays.copyOfRange(blockData, 4, 6), "ASCII"));

        if(!subRegion.equals("S")) {
        	throw new CheckBlockException(Errors.ERR_REGION_CODE_INVALID);
        }

        // The byte is signed, so 0x80-0xFF give negative values that fail the check below; 100 is
        // 0x64.
        applicationCode = (int) blockData[6];

        if(applicationCode!=0 && applicationCode!=100) {
        	throw new CheckBlockException(Errors.ERR_APPLICATION_CODE_INVALID);
        }

        initDate = CantabriaUtils.getDate(Arrays.copyOfRange(blockData, 8, 10));

        if(!CantabriaUtils.checkCoherenceDate(initDate)) {
        	throw new CheckBlockException(Errors.ERR_INCOHERENT_DATE);
        }

        // Runs last, so a block with a bad country, region, application code or date reports that
        // error even if its checksum is also wrong.
        byte obtainedCheckSum = Utils.checkSum8(Arrays.copyOfRange(blockData, 0, 16));

        if(obtainedCheckSum != 0x00) {
        	throw new CheckBlockException(Errors.ERR_CHECKSUM_INVALID);
        }
        
		}catch(UnsupportedEncodingException e){
			// Only UnsupportedEncodingException from the String decoding is mapped here; runtime
			// exceptions, such as one from a short array, pass through unchanged.
			throw new CheckBlockException(Errors.ERR_INCONSISTENT_DATA); 
		}

	}
	
}
