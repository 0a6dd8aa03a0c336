/*
 * Maps a 16-byte customer block to typed fields and back. The byte-array constructor decodes each
 * field and rejects the block when a date is incoherent, the activation date is judged future or
 * the expiration date past, and last when the 8-bit checksum over all 16 bytes is not zero. toByte
 * resets the inherited buffer and rebuilds the same layout through addBinaryTorBlock and
 * addBinary, ending with a checksum of the first 15 bytes as byte 15. The no-argument constructor
 * leaves both validity dates, the custom flag and the language null, so they must be set before
 * toByte.
 */
package com.selbefen.alsaopprivlib.model.cantabria;

import com.selbefen.alsaopprivlib.common.CantabriaUtils;
import com.selbefen.alsaopprivlib.common.CustomFlag;
import com.selbefen.alsaopprivlib.common.DateTime;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.exception.CheckBlockException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
* Customer Block
*
*/
public class CustomerBlock extends CommonBlock{
	
	//Activation Date D (16bits)
	//Bits => year 1-7 , month 8-11 , day 12-16
	public DateTime activationDate;
	
	//Expiration Date D (16bits)
	//Bits => year 1-7 , month 8-11 , day 12-16
	public DateTime expirationDate;
	
	//(12bits)
	public int ruf;
	
	//(8bits)
	public short cardOperator;
	
	//Profile
	public short employeeProfile;
	
	//Custom Flag
	public CustomFlag customFlag;
	
	//Key Version( 4 bits )
	public int keyVersion;
	
	//Contract Operator N ( 3 bytes )
	public int contractOper1;
	public int contractOper2;
	public int contractOper3;
	
	
	//Birthdate (16bits)
	//Bits => year 1-7 , month 8-11 , day 12-16
	public DateTime birthDate;
	
	//Language ( 2 bytes in ASCII )
	public String language;
	
	//1 Byte Checksum
	public short check2;
	
	public DateTime getActivationDate() {
		return activationDate;
	}
	public void setActivationDate(DateTime activationDate) {
		this.activationDate = activationDate;
	}
	public DateTime getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(DateTime expirationDate) {
		this.expirationDate = expirationDate;
	}
	public int getRuf() {
		return ruf;
	}
	public void setRuf(int ruf) {
		this.ruf = ruf;
	}
	public short getCardOperator() {
		return cardOperator;
	}
	public void setCardOperator(short cardOperator) {
		this.cardOperator = cardOperator;
	}
	public short getEmployeeProfile() {
		return employeeProfile;
	}
	public void setEmployeeProfile(short employeProfile) {
		this.employeeProfile = employeProfile;
	}
	public CustomFlag getCustomFlag() {
		return customFlag;
	}
	public void setCustomFlag(CustomFlag customFlag) {
		this.customFlag = customFlag;
	}
	public int getKeyVersion() {
		return keyVersion;
	}
	public void setKeyVersion(int keyVersion) {
		this.keyVersion = keyVersion;
	}
	public int getContractOper1() {
		return contractOper1;
	}
	public void setContractOper1(int contractOper1) {
		this.contractOper1 = contractOper1;
	}
	public int getContractOper2() {
		return contractOper2;
	}
	public void setContractOper2(int contractOper2) {
		this.contractOper2 = contractOper2;
	}
	public int getContractOper3() {
		return contractOper3;
	}
	public void setContractOper3(int contractOper3) {
		this.contractOper3 = contractOper3;
	}
	
	/**
	 * Pointer 0, 1 or 2 selects the first, second or third contract operator; any other value is
	 * ignored without error.
	 */
	public void setContractOper(int contractOperPointer, int operator) {
		
		if(contractOperPointer==0)
			setContractOper1(operator);
		else if(contractOperPointer==1)
			setContractOper2(operator);
		else if(contractOperPointer==2)
			setContractOper3(operator);
		
		
	}
	public DateTime getBirthDate() {
		return birthDate;
	}
	public void setBirthDate(DateTime birthDate) {
		this.birthDate = birthDate;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public short getCheck2() {
		return check2;
	}
	public void setCheck2(short check2) {
		this.check2 = check2;
	}
	
	/**
	 * Creates a Customer Block
	 * 
	 * @param customerBlock Customer Block
	 */
	public CustomerBlock(byte[] customerBlock) throws CheckBlockException{
		// read all parameter block and store in variables

		try {
			// Keeps the caller's array itself rather than a copy.
			blockData=customerBlock;

			// Bytes 0-1 hold a 16-bit date; activation is checked in full before expiration is
			// read, so the first failing check decides which error is thrown.
			activationDate=CantabriaUtils.getDate(Arrays.copyOfRange(customerBlock, 0, 2));

			if(!CantabriaUtils.checkCoherenceDate(activationDate)){
				throw new CheckBlockException(Errors.ERR_INCOHERENT_DATE);
			}else if(!CantabriaUtils.checkActivationDate(activationDate)){ // Activation date in future.
				throw new CheckBlockException(Errors.ERR_FUTURE_ACTIVACION);
			}

			expirationDate=CantabriaUtils.getDate(Arrays.copyOfRange(customerBlock, 2, 4));

			if(!CantabriaUtils.checkCoherenceDate(expirationDate)){
				throw new CheckBlockException(Errors.ERR_INCOHERENT_DATE);
			}else if(!CantabriaUtils.checkExpiryDate(expirationDate)){ // Expiration date in the past
				throw new CheckBlockException(Errors.ERR_CARD_EXPIRED);
			}


			// The byte is widened with its sign, so stored values 0x80 to 0xFF read back as -128
			// to -1, here and for the profile; toByte casts back to byte, restoring the same bits.
			cardOperator=customerBlock[4];

			employeeProfile=customerBlock[5];

			// Byte 6 packs the custom flag in bits 0-1, the key version in bits 2-5, and the two
			// low bits of a 10-bit ruf in bits 6-7, with all of byte 7 above them; e.g. byte 6 =
			// 0xC9 gives flag 1, key version 2 and ruf low bits 3.
			customFlag=CustomFlag.getCustomFlag( ((customerBlock[6]<<6)&Utils.byteMask)>>>6 );

			//KeyVersion
			keyVersion=((customerBlock[6]<<2)&Utils.byteMask)>>>4;

			//Ruf
			ruf=((customerBlock[6]&Utils.byteMask)>>>6) | ((customerBlock[7]&Utils.byteMask)<<2);

			// Each contract operator takes one byte, 8 to 10, sign-extended like the card
			// operator.
			contractOper1=customerBlock[8];
			contractOper2=customerBlock[9];
			contractOper3=customerBlock[10];
			// Birthdate sits in bytes 11-12 and the language in bytes 13-14 as two ASCII
			// characters.
			birthDate=CantabriaUtils.getDate(Arrays.copyOfRange(customerBlock, 11, 13));
			language=new String(Arrays.copyOfRange(customerBlock, 13, 15), "ASCII");
			
			check2=customerBlock[15];

			//CHECK FINAL:Verify checksum
			byte checksum = Utils.checkSum8(Arrays.copyOfRange(customerBlock, 0, 16));

			// Runs only after every field is decoded and covers byte 15 itself. A
			// CheckBlockException thrown here or above is not caught below, and an array shorter
			// than 16 bytes ends in an ArrayIndexOutOfBoundsException instead.
			if(checksum!=0)
				throw new CheckBlockException(Errors.ERR_CHECKSUM_INVALID);

		} catch (UnsupportedEncodingException e) {
			// Only the ASCII charset lookup for the language can raise this.
			throw new CheckBlockException(Errors.ERR_INCONSISTENT_DATA);
		}
		
	}

	/**
	 * Only birthDate gets a default, an all-zero date; every other field stays null or zero.
	 */
	public CustomerBlock() {
		birthDate=new DateTime(0, 0, 0);
	}
	
	/**
	 * Returns the block as a byte array
	 * 
	 * @return byte[] - Customer Block
	 */
	public byte[] toByte(){
		
		// Resets the buffer, pending bits and write index so repeated calls start again from byte
		// 0.
		blockData=new byte[16];
		binary="";
		// addBinaryTorBlock places each new field above the pending bits, so within a byte the
		// first field lands lowest: the flag fills bits 0-1 of byte 6, the key version bits 2-5,
		// and the ten zero ruf bits finish byte 6 and fill byte 7.
		index=0;
		
		//Activation Date
		//year
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)activationDate.year).substring(1, 8));
		//month
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)activationDate.month).substring(4, 8));
		//day
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)activationDate.day).substring(3, 8));
		
		//Expiration Date
		//year
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)expirationDate.year).substring(1, 8));
		//month
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)expirationDate.month).substring(4, 8));
		//day
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)expirationDate.day).substring(3, 8));
		
		//Card Operator
		addBinary((byte)cardOperator);
		
		//Profile
		addBinary((byte)employeeProfile);
		
		//Custom Flag
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)customFlag.value).substring(6, 8));
		
		//Key Version
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)keyVersion).substring(4, 8));
		
		//Ruf
		addBinaryTorBlock("0000000000");
		
		//Contract Operator
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)contractOper1));
		// Each operator is cast to byte, so only its low 8 bits survive; bytes 8 to 10 receive the
		// three operators in order.
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)contractOper2));
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)contractOper3));
		
		//Birthdate
		//year
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)birthDate.year).substring(1, 8));
		//month
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)birthDate.month).substring(4, 8));
		//day
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)birthDate.day).substring(3, 8));
		
		//Language ( 2 Bytes ASCII)
		byte[] lang = Utils.hexStringToByteArray(asciiToHex(language)); //En ASCII son dos casillas
		
		// addBinary writes whole bytes at the index, which lines up only because the 16 birthdate
		// bits leave nothing pending; the language must yield at least two bytes or indexing
		// fails.
		addBinary(lang[0]);
		addBinary(lang[1]);
		
		//Check2 (1 Byte)
		addBinary(Utils.checkSum8(Arrays.copyOfRange(blockData, 0, 15)));
		
		return blockData;
		
		
	}

	/**
	 * Each char becomes its code in hex without padding, so "es" gives "6573"; a null string fails
	 * at toCharArray.
	 */
	private static String asciiToHex(String asciiValue)
	{
	        char[] chars = asciiValue.toCharArray();
	        StringBuffer hex = new StringBuffer();
	        for (int i = 0; i < chars.length; i++) 
	        {
	            hex.append(Integer.toHexString(chars[i]));
	        }
	        return hex.toString();
	}
	
	
	
}
