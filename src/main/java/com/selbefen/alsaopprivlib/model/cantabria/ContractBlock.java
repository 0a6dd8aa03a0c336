package com.selbefen.alsaopprivlib.model.cantabria;

import com.selbefen.alsaopprivlib.common.CantabriaUtils;
import com.selbefen.alsaopprivlib.common.ContractFormat;
import com.selbefen.alsaopprivlib.common.DateTime;
import com.selbefen.alsaopprivlib.common.DateType;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.exception.CheckBlockException;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

/**
* Contains the information of a Contract Block
*
*/
public class ContractBlock extends CommonBlock {
	
	//2 bits => 1-0  							0  Trip , 1 If Wallet 
	private ContractFormat format;  												
	
	//3 bits => 4-3-2
	private DateType dateType; 
	
	//3 bits => 7-6-5
	private int geogValidity;
	
	//(Bits = 8)
	private int titleCod;       	//Title Code.
	
	//(Bits = 8)
	private int operator;			//Operator
	
	//(Bits = 14)
	private Integer line;				//Line Number
	
	//(Bits = 14)
	private Integer station;			//Station
	
	//(Bits = 8)
	private int emission;			//Emission
	
	//(_year:Bits = 7) => 1-2-3-4-5-6-7
	//(_month:Bits = 4) => 1-2-3-4
	//(_day:Bits = 5) => 1-2-3-4-5
	//(_hour:Bits = 5) => 1-2-3-4-5
	//(_min:Bits = 6) => 1-2-3-4-5-6
	private DateTime saleDate=new DateTime(0, 0, 0);			//Sale Date
	
	//(_year:Bits = 7) => 1-2-3-4-5-6-7
	//(_month:Bits = 4) => 1-2-3-4
	//(_day:Bits = 5) => 1-2-3-4-5
	//(_hour:Bits = 5) => 1-2-3-4-5
	//(_min:Bits = 6) => 1-2-3-4-5-6
	private DateTime  expirationDate=new DateTime(2099, 12, 31);	//Expiration Date
	
	//(_year:Bits = 7) => 1-2-3-4-5-6-7
	//(_month:Bits = 4) => 1-2-3-4
	//(_day:Bits = 5) => 1-2-3-4-5
	//(_hour:Bits = 5) => 1-2-3-4-5
	//(_min:Bits = 6) => 1-2-3-4-5-6
	private DateTime activationDate=new DateTime(0, 0, 0);	//Activation Date
	
	//Time departure
	private String time;
	
	//Period Type (Bits = 11)
	private int periodType; 
	
	//The number of periods activated on the contract
	private int periodNum;
	
			
	//It is composed of 3 bytes
	//byte1 => (Bits = 1) => 7
	//byte2 => (Bits = 8)
	//byte3 => (Bits = 8)
	private byte[] ruf;
	
	//(Bits = 14)
	private int destination;		//Destination
	
	//number of trips remaining in the balance
	//(Bits = 10)
	private int tripsNumber;
	
	//Partial contract amount - pointer 0
	private int purse1;
	
	//Partial contract amount - pointer 1
	private int purse2;
	
	
	
	public ContractBlock getRechargeBlock() {
		return rechargeBlock;
	}

	public void setRechargeBlock(ContractBlock rechargeBlock) {
		this.rechargeBlock = rechargeBlock;
	}

	private ContractBlock rechargeBlock;
	
	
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

	public int getGeogValidity() {
		return geogValidity;
	}

	public void setGeogValidity(int geogValidity) {
		this.geogValidity = geogValidity;
	}

	public int getTitleCod() {
		return titleCod;
	}

	public void setTitleCod(int titleCod) {
		this.titleCod = titleCod;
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

	public DateTime getSaleDate() {
		return saleDate;
	}

	public void setSaleDate(DateTime saleDate) {
		this.saleDate = saleDate;
	}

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

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getPeriodType() {
		return periodType;
	}

	public void setPeriodType(int periodType) {
		this.periodType = periodType;
	}

	public int getPeriodNum() {
		return periodNum;
	}

	public void setPeriodNum(int periodNum) {
		this.periodNum = periodNum;
	}

	

	public int getDestination() {
		return destination;
	}

	public void setDestination(int destination) {
		this.destination = destination;
	}

	public int getTripsNumber() {
		return tripsNumber;
	}

	public void setTripsNumber(int tripsNumber) {
		this.tripsNumber = tripsNumber;
	}

	public int getPurse1() {
		return purse1;
	}

	public void setPurse1(int purse1) {
		this.purse1 = purse1;
	}

	public int getPurse2() {
		return purse2;
	}

	public void setPurse2(int purse2) {
		this.purse2 = purse2;
	}
	
	/**
	 * Pointer 0 is purse1 and pointer 1 is purse2; any other pointer returns 0.
	 */
	public int getAmount(int pointer){
		
		if(pointer==0){
			return purse1;
		}else if(pointer==1){
			return purse2;
		}else{
			return 0;
		}
	}
	
	/**
	 * Writes the purse that pointer does not select; the caller then flips its wallet pointer to
	 * that purse, so the old balance stays until the new one is in use.
	 */
	public void setAmount(Integer amount, int pointer){
		
		if(pointer==0){
			this.purse2 = amount;
		}else if(pointer==1){
			this.purse1 = amount;
		}
	
	}

	/**
	 * Only ruf is set here. format, dateType, line and station start null, so toByte throws until
	 * they are set.
	 */
	public ContractBlock() {
		
		ruf=new byte[3];
		
	}
	
	
	/**
	 * Creates a Contract Block from a byte array
	 * 
	 * @param contractBlock - Contract Block
	 */
	public ContractBlock(byte[] contractBlock) throws CheckBlockException{
		
		// Any failure while parsing is rethrown as CheckBlockException 43, including a null array
		// or one too short for the bytes read.
		try {
			
			// The caller's array is kept, not copied, so later changes to it show through
			// blockData until toByte replaces it.
			blockData=contractBlock;
			
			//Format (Bits = 2)
			format = ContractFormat.getContractFormat(CantabriaUtils.extractBitRange(contractBlock[0],0,2));
			
			//Date Type (Bits = 3) => 3-4-5
			dateType = DateType.getDateType(CantabriaUtils.extractBitRange( contractBlock[0],2, 3));
			
			//Local Zoning (Bits = 3) => 6-7-8
			geogValidity=CantabriaUtils.extractBitRange( contractBlock[0],5,3);
			
			//Title Code (Bits = 8)
			titleCod=contractBlock[1] & Utils.byteMask;
			
			//Operator (Bits = 8 ) 
			operator=contractBlock[2] & Utils.byteMask;
			
			//Line Number
			byte[] aLine = new byte[] {0x0, 0x0, 0x0, 0x0};
			// Line is 14 bits: all of byte 3 as the low part, with the low six bits of byte 4
			// above it.
			aLine[2] = CantabriaUtils.extractBitRange( contractBlock[4],0,6);
			aLine[3] = contractBlock[3];
			line = ByteBuffer.wrap(aLine).getInt();
			
			//Station (Bits = 14 )
			byte[] aStation = new byte[] {0x00, 0x00, 0x00, 0x00};
			// Station is the next 14 bits: the top two bits of byte 4, all of byte 5 and the low
			// four bits of byte 6.
			aStation[2] = (byte) CantabriaUtils.sumBitRange(CantabriaUtils.extractBitRange(contractBlock[6],0, 4),2, CantabriaUtils.extractBitRange(contractBlock[5],6, 2));
			aStation[3] = (byte) CantabriaUtils.sumBitRange(CantabriaUtils.extractBitRange(contractBlock[5],0, 6),2, CantabriaUtils.extractBitRange(contractBlock[4],6,2));
			station = ByteBuffer.wrap(aStation).getInt();
			
			//Emission (Bits = 8)
			emission = CantabriaUtils.sumBitRange(CantabriaUtils.extractBitRange(contractBlock[7], 0, 4),4,CantabriaUtils.extractBitRange(contractBlock[6], 4, 4));
			
			// Bytes 7-10 hold the 27-bit date that starts at bit 60, after emission. The top bit
			// of byte 10 belongs to ruf.
			if(dateType==DateType.TF_VENTA){				
				activationDate = CantabriaUtils.getDateTime4offset(Arrays.copyOfRange(contractBlock, 7, 11));
			}else if(dateType==DateType.TF_CADUCIDAD){				
				expirationDate = CantabriaUtils.getDateTime4offset(Arrays.copyOfRange(contractBlock, 7, 11));
			}else if(dateType==DateType.TF_ACTIVACION){
				
				//Period Type (Bits = 11), in place of the date from bit 60
				periodType = CantabriaUtils.getReverseBitSeqAsInt(contractBlock, 60, 11);
				
				//Period Number (Bits = 16)
				periodNum = CantabriaUtils.getReverseBitSeqAsInt(contractBlock, 71, 16);
				
								
			}
			
			// Any other format leaves ruf null, and destination, trips and both purses at 0.
			if(format==ContractFormat.TRIP){
				//Ruf
				ruf=new byte[] {CantabriaUtils.extractBitRange(contractBlock[10],7,1),contractBlock[11],contractBlock[12]};	
				
				//Destination
				byte[] byteDestination=new byte[] {0x00, 0x00, 0x00, 0x00};	
				byteDestination[2] = CantabriaUtils.extractBitRange(contractBlock[14],0, 6);
				byteDestination[3] = contractBlock[13];
				
				destination = ByteBuffer.wrap(byteDestination).getInt();
				
				//Trips Number
				byte[] byteTripsNumber=new byte[] {0x00, 0x00, 0x00, 0x00};
				// Trips number is the last 10 bits: the top two bits of byte 14 below all eight
				// bits of byte 15.
				byteTripsNumber[2] = CantabriaUtils.extractBitRange(contractBlock[15],6, 2);
				byteTripsNumber[3] = (byte) CantabriaUtils.sumBitRange(CantabriaUtils.extractBitRange(contractBlock[15],0, 6),2,CantabriaUtils.extractBitRange(contractBlock[14],6, 2));
				
				tripsNumber = ByteBuffer.wrap(byteTripsNumber).getInt();
				
			}else if(format==ContractFormat.WALLET){
				
				//Ruf
				ruf=new byte[] {CantabriaUtils.extractBitRange(contractBlock[10],7,1)};
				
				//Purse - Pointer 0
				byte[] bytePurse=new byte[] {0x00, 0x00, 0x00, 0x00};
				// purse1 is 20 bits from bit 88: bytes 11 and 12, then the low four bits of byte
				// 13.
				bytePurse[1]=(byte)((((contractBlock[13]<<4) &  Utils.byteMask) >>> 4));
				bytePurse[2]=contractBlock[12];
				bytePurse[3]=contractBlock[11];
				
				purse1 = ByteBuffer.wrap(bytePurse).getInt();
				
				//Purse - Pointer 1
				bytePurse=new byte[] {0x00, 0x00, 0x00, 0x00};
				// purse2 is the 20 bits that follow: the high nibble of byte 13, then bytes 14 and
				// 15. It is put together four bits at a time, so byte 13's nibble ends up lowest.
				bytePurse[1]=(byte)((contractBlock[15] &  Utils.byteMask) >>> 4);
				bytePurse[2]=(byte)((((contractBlock[14] &  Utils.byteMask) >>> 4)) | contractBlock[15]<<4);
				bytePurse[3]=(byte)((((contractBlock[13] &  Utils.byteMask) >>> 4)) | contractBlock[14]<<4);
				
				purse2 = ByteBuffer.wrap(bytePurse).getInt();
				
			}
			
			
		} catch (Exception e) {
			// The cause is dropped; only code 43 reaches the caller.
			throw new CheckBlockException(Errors.ERR_INCONSISTENT_DATA);
		}
		
	}
	
	/**
	 * Returns the block as a byte array
	 * 
	 * @return byte[] - Contract Block
	 */
	public byte[] toByte(){
		
		// Always builds a fresh 16-byte array and resets the packer, so every call starts at bit
		// 0. Multi-bit numbers are written by reading Integer.toBinaryString as a decimal and
		// zero-padding it. For example, line 5 gives "101", parsed as 101, and "%014d" turns that
		// into "00000000000101". A value wider than its field gives a longer string and shifts
		// every later field. A negative value gives 32 digits, which Long.parseLong rejects.
		blockData=new byte[16];
		binary="";
		index=0;
		
		//Format (Bits = 2)
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)format.value).substring(6,8));
		
		//Date Type (Bits = 3) => 3-4-5
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)dateType.value).substring(5,8));
		
		//Local Zoning (Bits = 3) => 6-7-8
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)geogValidity).substring(5,8));
		
		//Title Code (Bits = 8)
		addBinaryTorBlock( CantabriaUtils.toBinary((byte)titleCod).substring(0,8));
		
		//Operator (Bits = 8 ) 
		addBinaryTorBlock( CantabriaUtils.toBinary((byte)operator).substring(0,8));
		
		//Line Number
		addBinaryTorBlock(String.format("%014d", Long.parseLong(Integer.toBinaryString(line))));
		
		//Station (Bits = 14 )
		addBinaryTorBlock(String.format("%014d", Long.parseLong(Integer.toBinaryString(station))));
		
		//Emission (Bits = 8)
		addBinaryTorBlock(CantabriaUtils.toBinary((byte)emission));		
		
		// Each branch adds 27 bits, and the year keeps only its low seven bits.
		if(dateType==DateType.TF_VENTA){				
			
			//(_year:Bits = 7) => 1-2-3-4-5-6-7
			addBinaryTorBlock(CantabriaUtils.toBinary((byte)activationDate.year).substring(1, 8));
			//(_month:Bits = 4) => 1-2-3-4
			addBinaryTorBlock(CantabriaUtils.toBinary((byte)activationDate.month).substring(4, 8));
			//(_day:Bits = 5) => 1-2-3-4-5
			addBinaryTorBlock(CantabriaUtils.toBinary((byte)activationDate.day).substring(3, 8));
			//(_hour:Bits = 5) => 1-2-3-4-5
			addBinaryTorBlock(CantabriaUtils.toBinary((byte)activationDate.hour).substring(3, 8));
			//(_min:Bits = 6) => 1-2-3-4-5-6
			addBinaryTorBlock(CantabriaUtils.toBinary((byte)activationDate.min).substring(2, 8));
			
		}else if(dateType==DateType.TF_CADUCIDAD){				
			
			//(_year:Bits = 7) => 1-2-3-4-5-6-7
			addBinaryTorBlock(CantabriaUtils.toBinary((byte)expirationDate.year).substring(1, 8));
			//(_month:Bits = 4) => 1-2-3-4
			addBinaryTorBlock(CantabriaUtils.toBinary((byte)expirationDate.month).substring(4, 8));
			//(_day:Bits = 5) => 1-2-3-4-5
			addBinaryTorBlock(CantabriaUtils.toBinary((byte)expirationDate.day).substring(3, 8));
			//(_hour:Bits = 5) => 1-2-3-4-5
			addBinaryTorBlock(CantabriaUtils.toBinary((byte)expirationDate.hour).substring(3, 8));
			//(_min:Bits = 6) => 1-2-3-4-5-6
			addBinaryTorBlock(CantabriaUtils.toBinary((byte)expirationDate.min).substring(2, 8));
			
		}else if(dateType==DateType.TF_ACTIVACION){						
			
			//Period Type
			addBinaryTorBlock(String.format("%011d", Long.parseLong(Integer.toBinaryString(periodType))));
			
			//Period Number
			addBinaryTorBlock(String.format("%016d", Long.parseLong(Integer.toBinaryString(periodNum))));
									
		}
		
		// The header, the date and the first ruf bit come to 88 bits, so the tail starts exactly
		// at byte 11. Either tail adds 40 bits, filling all 128. Purses go through BigInteger, as
		// 20 binary digits read as a decimal exceed the long range.
		if(format==ContractFormat.TRIP){						
			//Ruf
			addBinaryTorBlock(CantabriaUtils.toBinary(ruf[0]).substring(7, 8));
			// These whole bytes land at 11 and 12 only because no bits are pending after bit 88.
			addBinary(ruf[1]);
			addBinary(ruf[2]);
			
			//Destination
			addBinaryTorBlock(String.format("%014d", Long.parseLong(Integer.toBinaryString(destination))));		
			
			//Trips Number
			addBinaryTorBlock(String.format("%010d", Integer.parseInt(Integer.toBinaryString(tripsNumber))));
			
		}else if(format==ContractFormat.WALLET){
			
			//RUF
			addBinaryTorBlock(CantabriaUtils.toBinary(ruf[0]).substring(7, 8));
			
			//Purse Pointer 0
			addBinaryTorBlock(String.format("%020d", new BigInteger(Integer.toBinaryString(purse1))));
			
			//Purse Pointer 1
			addBinaryTorBlock(String.format("%020d", new BigInteger(Integer.toBinaryString(purse2))));
		}
		
	
		// The returned array is the one held in blockData, so changes to it also change this
		// block.
		return blockData;
		
}
	
	/**
	 * Returns the block as a String
	 * 
	 * @param format (ContractFormat.TRIP or ContractFormat.WALLET)
	 * @param walletPointer (0 or 1)
	 * @return String 
	 */
	public String toString(ContractFormat format,Integer walletPointer){
		
		// A format other than this block's gives "".
		if(format!=this.format)
			return "";
		else
			return toString(walletPointer);
				
	}
	
	/**
	 * Builds a fixed-position text record. TRIP ignores walletPointer. WALLET needs 0 or 1,
	 * returns "" for anything else, and throws on unboxing if walletPointer is null. A null
	 * dateType throws.
	 */
	public String toString(Integer walletPointer){
		
		if(format == ContractFormat.TRIP){
			 
			StringBuilder contractMessage = new StringBuilder();

		    // Tarifa
		    contractMessage.append("00");
		    // Código de Abono
		    contractMessage.append(String.format("%04d",titleCod));
		    // Código de Expedición
		    contractMessage.append("000");
		    // TipoSoporte
		    contractMessage.append("M");
		    
		    // When the stored year is 0, no date is appended, so the record is eight characters
		    // shorter and later fields shift. %02d pads but does not cut, so a year of 100 or more
		    // prints more than two digits after "20".
		    if(dateType.equals(DateType.TF_CADUCIDAD)){ 
		    	 // Fecha Venta
		        contractMessage.append("00000000");
		        // Fecha Fin
		        if(expirationDate.year>0)
		        contractMessage.append(String.format("20%02d%02d%02d",expirationDate.year, expirationDate.month,expirationDate.day));
		    }else if(dateType.equals(DateType.TF_VENTA)){ // Ilimitado
		    	 // Fecha Venta
		    	if(activationDate.year>0)
		        contractMessage.append(String.format("20%02d%02d%02d",activationDate.year, activationDate.month,activationDate.day));
		        // Fecha Fin Utilizacion (Si es ilimitado esta es la fecha maxima posible)
		        contractMessage .append("20991231");
		    }else if(dateType.equals(DateType.TF_ACTIVACION)){ // Plurianual

		    	// Fecha Venta
		        contractMessage.append("00000000");

		        // Fecha Fin Utilizacion (Si es ilimitado esta es la fecha maxima posible)
		        contractMessage.append("20991231");
		    }

		    // Numero de utilizaciones
		    contractMessage.append("0000");

		    // Fecha 1 Utilizacion
		    contractMessage.append("0000");

		    // Estacion de Origen
		    contractMessage.append(String.format("%04d",station ));
		    // Estacion Destino
		    contractMessage.append(String.format("%04d",destination ));
		    // Fecha 1 Subida
		    contractMessage.append("0000");
		    // Fecha 1 Bajada
		    // Estacion Bajada
		    // Desconocido
		    contractMessage.append("0000");
		    contractMessage.append("00000000");
		    contractMessage.append("0000");
		    // Saldo
		    contractMessage.append("000000");
		    // Numero-de-viajes
		    contractMessage.append(String.format("%06d",tripsNumber));
		    // Forma Pago
		    contractMessage.append("7");
		    contractMessage.append(" ");
		    
		    	    
		    return contractMessage.toString();

			
		}else if(format == ContractFormat.WALLET){

			StringBuilder contractMessage = new StringBuilder();

		    // Tarifa
		    contractMessage.append("00");
		    // Código de Abono
		    contractMessage.append(String.format("%04d",titleCod));
		    // Código de Expedición
		    contractMessage.append("000");
		    
		    // Same zero-year rule as TRIP: a year of 0 drops the eight date characters.
		    if(dateType.equals(DateType.TF_CADUCIDAD)){ 
		    	
		    	if(expirationDate.year>0)
		    		// Fecha Fin
		    		contractMessage.append(String.format("20%02d%02d%02d",expirationDate.year, expirationDate.month,expirationDate.day));
		        
		    	// Tipo Soporte
		        contractMessage.append("0");
		         
		        // The last-use date is today's date in the default time zone, so the output
		        // differs from day to day.
		        Calendar calendar=Calendar.getInstance();
		               
		        //Fecha Ultima Utilizacion ( Hoy );
		        contractMessage.append(String.format("20%02d%02d%02d", calendar.get(Calendar.YEAR) % 100, (calendar.get(Calendar.MONTH)+1), calendar.get(Calendar.DAY_OF_MONTH)));
		    }else if(dateType.equals(DateType.TF_VENTA)){ // Ilimitado		    	
		        // Fecha Fin Utilizacion (Si es ilimitado esta es la fecha maxima posible)
		    	contractMessage .append("20991231");
		    	// Tipo Soporte
		        contractMessage.append("0");
		        if(activationDate.year>0)
		        	// Fecha Venta
		        	contractMessage.append(String.format("20%02d%02d%02d",activationDate.year, activationDate.month,activationDate.day));
		        
		                
		    }else if(dateType.equals(DateType.TF_ACTIVACION)){ // Plurianual

		    	//Fecha de Activación
		    	contractMessage.append("00000000000000000");
		        		        
		    }

		    // Numero de utilizaciones
		    contractMessage.append("0000");
		   
		    // Codigo de Operador
		    contractMessage.append("000000");
		    // Codigo de Producto
		    contractMessage.append("0000");
		    // Saldo
		    if(walletPointer==0)
		    	contractMessage.append(String.format("%06d", purse1 ));
		    else if (walletPointer==1)
		    	contractMessage.append(String.format("%06d", purse2 ));
		    else
		    	return "";
    	    		   
		    // Forma Pago
		    contractMessage.append("7");
		    
		    return contractMessage.toString();
			
			
			
		}
		
		// Reached for any format other than TRIP or WALLET, including null.
		return "";
	}
	
}
