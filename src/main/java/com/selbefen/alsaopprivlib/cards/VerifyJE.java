/*
 * Reads a pensioner card through the reader's Card object by sending ISO 7816 style APDUs and
 * returns either a '#'-separated success string or a short error code string. init first decides
 * the card family: it tries a select by DF name and, if that fails, falls back to an MPCOS
 * master-file select, storing the result in CardType. Pens_Read0101 then obtains the 8-byte serial
 * number into numSerie. Pens_Read0200 derives an 8-byte key from that serial, presents it to the
 * card and reads 128 bytes into data, so the two reads must run in that order and after the type
 * is set. The card methods signal failure with negative int codes that the caller turns into a
 * single read error.
 */
package com.selbefen.alsaopprivlib.cards;

import android.annotation.SuppressLint;

import com.selbefen.alsaopprivlib.RequestApdu;
import com.selbefen.alsaopprivlib.ResponseApdu;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.exception.AlsaOpPrivException;
import com.selbefen.alsaopprivlib.model.busplus.PersonData;
import com.feitian.reader.devicecontrol.Card;

import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressLint("DefaultLocale")
public class VerifyJE {

	/**
	 * Success string: fixed prefix, 3-digit error code, then name, DNI, serial as a short,
	 * discount code and header; with codError 0 it starts "42000#".
	 */
	private static final String FORMAT_OK_RESPONSE = "42%03d#%s#%s#%d#%s#%s";
	private static final String FORMAT_KO_RESPONSE = "44%03d";
	/**
	 * Length of the 2-byte identifiers passed to WG10_SelectDFName, such as 3F00 and 0100.
	 */
	private static final int LFP = 2;
	private static final int LDNI = 12;
	@SuppressWarnings("unused")
	private static final int LMAXNAME = 32;

	/**
	 * Card handle used for every APDU exchange and for getAtr.
	 */
	private Card insertCard;

	// Tipos de tarjeta
	private static final int PENS_FNMT = 1;
	/**
	 * Set by init when the first select fails; Pens_Read0101 and Pens_Read0200 switch on CardType,
	 * and a value other than these two makes both return 0 without reading.
	 */
	private static final int PENS_MPCOS = 2;

	// Tipo de tarjeta insertada (FNMT / MPCOS)
	private int CardType;	
	

		// Datos en bruto leídos del fichero 0200 de la tarjeta
		private byte data[] = new byte[128];	
	
		// Número de serie de la tarjeta
		private byte numSerie[] = new byte[8];
	
	
	// Datos personales del pensionista, separados a partir de data
	private PersonData datosPens = new PersonData();
	
	// Respuesta temporal de WG10_ReadBin
    private byte DataRead[] = new byte[20];
    
	
    /*********************************************************************************************************************/
	public VerifyJE(Card insertCard) {
		// The object keeps no other state until init runs, so calling the read methods directly
		// needs CardType and numSerie set first.
		this.insertCard = insertCard;
	}
		
	/*********************************************************************************************************************/
	public String init() {
		
		String response = "";
		int codError = 0;
	    byte[] dfName = new byte[2];
	    try{
	    	

		    // Verificar tipo de tarjeta (WG10 "FNMT" o MPCOS)
		    // Selecciona el MF 3F00
		    dfName[0] = 0x3F;
		    dfName[1] = 0x00;
		    // FNMT is assumed first and only replaced when the select by name does not answer with
		    // SW1 61.
		    CardType = PENS_FNMT;
		    int result = WG10_SelectDFName (LFP, dfName);
		   	if ( result != 0)	{	
				// Es una MPCOS
					CardType = PENS_MPCOS;
					result=MPCOS_SelectMF();				
				}
		
			if (result == 0){
				
				// Serial number must be read before file 0200, because Pens_Read0200 derives its
				// key from numSerie.
				result = Pens_Read0101();
				if (result == 0){
					result = Pens_Read0200();
					}
				}
			
			if (result == 0)    {
	        // Devolver nombre, DNI, número de serie, descuento y cabecera
	        
		        getDataPensionista();
		        
				// Offsets match getDataPensionista: header 0-1, DNI 2-13 (12 bytes), discount
				// 14-15, name 16-47 (32 bytes).
				datosPens.setHeader(Arrays.copyOfRange(data, 0, 2));
				datosPens.setDni(Arrays.copyOfRange(data, 2, 14));				
				datosPens.setDiscount(Arrays.copyOfRange(data, 14, 16));				
				datosPens.setName(Arrays.copyOfRange(data, 16, 48));
				
				// The serial field is the first two bytes of numSerie read as a big-endian signed
				// short, e.g. 01 02 gives 258 and a first byte of 0x80 or more gives a negative
				// number. A discount decoding to "08" is sent as "952", any other value as "52".
				response = String.format(FORMAT_OK_RESPONSE, codError,
		         		Utils.hexToAscii(datosPens.getName()), 
		         		Utils.hexToAscii(datosPens.getDni()), 
		         		 ByteBuffer.wrap(numSerie).getShort(), 
		         		Utils.hexToAscii(datosPens.getDiscount()).equals("08") ? "952" : "52", 
		         		Utils.hexToAscii(datosPens.getHeader()));
			} else {
				// Any nonzero result from the select or either read collapses into this single
				// error code; the individual negative codes are not passed on.
				codError = Errors.ERR_READ_CARD_FILE;
				response = String.format(FORMAT_KO_RESPONSE, codError);	
			}
			
	    } catch (AlsaOpPrivException e) {
			// Exceptions are told apart only by message text; a message matching none of the three
			// leaves response as the empty string.
			if (e.getMessage().equals(AlsaOpPrivException.MSG_RECEIVE_BUFF_ENOUGH)) {
				codError = Errors.ERR_RESPONSE_BUFFER;	
				response = String.format(FORMAT_KO_RESPONSE, codError);
			} else if (e.getMessage().equals(AlsaOpPrivException.MSG_APDU_ERROR)) {
				codError = Errors.ERR_SEND_APDU;
				response = String.format(FORMAT_KO_RESPONSE, codError);
			} else if (e.getMessage().equals(AlsaOpPrivException.MSG_CARD_ABSENT)) {
				codError = Errors.ERR_ABSENT_CARD;
				response = String.format(FORMAT_KO_RESPONSE, codError);
			}
		}


	    return response;
	}
	
	
	
	
	/*********************************************************************************************************************/
	public int WG10_SelectDFName (int LengthIn, byte[] DFName) throws AlsaOpPrivException {
		
		RequestApdu request = new RequestApdu();
		request.cla = (byte)0x00;
		// SELECT with P1=04 selects by DF name; success here is judged only by SW1 being 61, so a
		// plain 90 00 counts as failure and sends init to the MPCOS path.
		request.ins = (byte)0xA4;
		request.p1 = (byte)0x04;
		request.p2 = (byte)0x00;
		request.lc = (byte)(LengthIn & 0xFF);
		request.data = DFName;

		ResponseApdu response = Utils.transApdus(request, insertCard);
		if (!response.getSw1().equals("61")) {
			return -1;
		}
		
		return 0;
	}
	
	
	/*********************************************************************************************************************/
	/*********************************************************************************************************************/
	public int MPCOS_SelectMF() throws AlsaOpPrivException{
		
		RequestApdu request = new RequestApdu();
		request.cla = (byte)0x00;
		request.ins = (byte)0xA4;
		// P1=00 with P2=0C selects by file identifier without asking for response data, so only 90
		// 00 is accepted.
		request.p1  = (byte)0x00;
		request.p2  = (byte)0x0C;		
        request.lc  = (byte)0x02;
        request.data = RequestApdu.R_VALUE_3F00;
        
		ResponseApdu response = Utils.transApdus(request, insertCard);
		if (response.getSw1().equals("90") && response.getSw2().equals("00")) {
			return 0;
		} else {
			return -1;
		}
		
	}
	
	/*********************************************************************************************************************/
	// Lee el número de serie de la tarjeta
	int Pens_Read0101() throws AlsaOpPrivException
	{
		short sA = 0;
		short sB = 0;
		byte[] GetResp = new byte[30];
	    byte[] dfName = new byte[2];
	    short FileId;
	    
		    
	    switch (CardType) {
	    case PENS_FNMT:		//Tipo de tarjeta FNMT
	    	
	        // Selecciona el MF 3F00
	        dfName[0] = 0x3F;
	        dfName[1] = 0x00;
			// The master file is selected again before 0100, so this read does not depend on what
			// was selected earlier.
			if ( WG10_SelectDFName (2, dfName) != 0)	{
				return -1; 
			}			

	        dfName[0] = 0x01;
	        dfName[1] = 0x00;
			if (WG10_SelectDFName (LFP, dfName) != 0)	{
				return -1; 
	        }
			
	        // Selecciona el fichero 0101
	        FileId = 0x0101;
			// GetResp is passed but WG10_SelectEF does not fill it.
			if (WG10_SelectEF (FileId, GetResp) != 0)	{
				return -2; 
	        }
			// Reads 12 bytes from offset 0 of the current file (sfi 0), leaving them in the
			// DataRead field; the serial is taken from bytes 4 to 11 of that block.
			if (WG10_ReadBin(sA, sB, (short)0x0C, sB) != 0 ) {
				return -3;
				
	        }
			
			// El número de serie son los bytes 04 a 11 de la lectura
			numSerie = Arrays.copyOfRange(DataRead, 4, 12);	        	        	        
			break;
			
	    case PENS_MPCOS:
	 
			// Lectura del número de serie
			if ( MPCOS_GetCardNumber(numSerie) != 0)	{
				return -2;				
			}
			
			break;
			
	    default:			
			break;
				
	    }

		return 0;
	}
	
	/*********************************************************************************************************************/
	public int WG10_SelectEF (short FileId, byte[] askGetResp ) throws AlsaOpPrivException{
		
		RequestApdu request = new RequestApdu();
		byte[] aux = new byte[2];
		request.cla  = (byte) 0x00;
		request.ins  = (byte) 0xA4;
		request.p1   = (byte) 0x02;
		request.p2   = (byte) 0x00;
        request.lc   = (byte) 0x02;
        // The file id is split into high and low bytes, e.g. 0x0101 gives 01 01 and 0x0200 gives
        // 02 00; either SW1 61 or 90 00 is taken as success.
        request.le   = (byte) 0x0C;

        aux[0] = (byte) (FileId/0x100);
        aux[1] = (byte) (FileId%0x100);
        request.data = aux;
        
        ResponseApdu response = Utils.transApdus(request, insertCard);
		if (!response.getSw1().equals("61") && 
				(!response.getSw1().equals("90") || !response.getSw2().equals("00"))) {
			return -1;
		} 
		
		return 0;
	}
	
	/*********************************************************************************************************************/
	public int WG10_ReadBin (short sfi, short offset, short size, short returnedDataLength) throws AlsaOpPrivException {
		
		RequestApdu request = new RequestApdu();
		request.cla  = (byte) 0x00;
		request.ins  = (byte) 0xB0;
		// With a nonzero short file identifier P1 carries 0x80 plus its low 5 bits and only the
		// low byte of offset is used; otherwise the offset spans 15 bits, e.g. 0x0123 gives P1=01,
		// P2=23.
		if (sfi != 0x00) {
			request.p1   = (byte) (0x80 | (byte) (sfi & 0x1F));
			request.p2   = (byte) (offset & 0xFF);
		} else {
			// Sin SFI: parte alta del offset en p1 y parte baja en p2
			request.p1   = (byte) ((offset & 0x7F00) >> 8); 
			request.p2   = (byte) (offset & 0xFF);  
		}

        // Only the low byte of size is sent as Le, so 0x80 asks for 128 bytes and 0x100 would send
        // 00.
        request.le = (byte) (size & 0xFF);		

        ResponseApdu response = Utils.transApdus(request, insertCard);
		if (response.getSw1().equals("90") && response.getSw2().equals("00")) {
			// On 90 00 the DataRead field is replaced by an array built from the response hex and
			// size; callers such as Pens_Read0101 and WG10_ReadBinSecure read from that field
			// afterwards.
			DataRead = Utils.CaH(response.getDataHexadecimal(), size);
			returnedDataLength = size;
			return 0;
		} else if (response.getSw1().equals("69") && response.getSw2().equals("82")) {			
			return -1; // Condiciones de seguridad no satisfechas
		} else if (response.getSw1().equals("6A") && response.getSw2().equals("82")) {			
			return -2; // Fichero no encontrado
		} else if (response.getSw1().equals("6A") && response.getSw2().equals("86")) {			
			return -3; // Parámetros incorrectos
		} else if (response.getSw1().equals("6B") && response.getSw2().equals("00")) {			
			return -4; // Parámetros incorrectos
		} else if (response.getSw1().equals("6C")) {			
			returnedDataLength = (short) Utils.CaN(response.getSw1(), 2); // Incorrect Le value SW = 6Cx
			return -5;
		} else { 
			return -6;			
		}
	}
	
	

	
	/*********************************************************************************************************************/
	// Lee el número de serie (8 bytes) en tarjetas MPCOS
	public int MPCOS_GetCardNumber(byte[] ns) throws AlsaOpPrivException{
		
		RequestApdu request = new RequestApdu();
		// Proprietary class byte 80 with INS C0, P1=02, P2=A1, asking for 8 bytes; the reply fills
		// the first 8 bytes of ns, so ns must hold at least 8.
		request.cla  = (byte) 0x80;		
		request.ins  = (byte) 0xC0;
		request.p1   = (byte) 0x02;
		request.p2   = (byte) 0xA1;
		request.le   = (byte) 0x08;

        ResponseApdu response = Utils.transApdus(request, insertCard);
		if (response.getSw1().equals("90") && response.getSw2().equals("00")) {
			System.arraycopy(Utils.CaH(response.getDataHexadecimal(), 8), 0, ns, 0, 8);
			return 0;
		} else {
			return -1;
		}
	}
	

	/*********************************************************************************************************************/
	// Lee los datos del pensionista del fichero 0200
	int Pens_Read0200() throws AlsaOpPrivException {
		    byte[] CipherKey;
			byte[] dfName;
			short  A = 0x0000;
			// B is the read length: 0x80 = 128 bytes, exactly the size of data; A is both the read
			// offset and, for MPCOS, the key reference.
			short  B  = 0x0080;			
			short  L = 0;
	        byte[] GetResp = new byte[30];
	        short FileId;
	        
		    
	        switch (CardType) {
	        case PENS_FNMT:		//Tipo de tarjeta FNMT
				dfName = new byte[2];
	        
		        // Selecciona el MF 3F00
		        dfName[0] = 0x3F;
		        dfName[1] = 0x00;
				if ( WG10_SelectDFName (2, dfName) != 0)	{
					return -1; 
				}			
		
				// Selecciona el fichero 0200
				FileId = 0x0200;
				if (WG10_SelectEF (FileId, GetResp) != 0)	{
					return -2; 
		        }
				
				// Clave derivada del número de serie
				CipherKey = KeyCalculate(numSerie);
				
				// A failed verify or read both map to -3 here; the detailed codes from
				// WG10_ReadBinSecure are dropped.
				if (WG10_ReadBinSecure(A, B, CipherKey, data, L) != 0)	{
					return -3; 
		        }
				
				break;

		    case PENS_MPCOS:
		        
		 		// Selecciona el MF
				if (MPCOS_SelectMF() != 0 )	{
			    	return -1;
				}
		     
				// Selecciona el fichero 0200
				FileId = 0x0200;
				if (MPCOS_SelectEF (FileId) != 0) {
			    	return -2;
				}
				
				// Clave derivada del número de serie
				CipherKey = KeyCalculate(numSerie);
				// Verifica la clave
				if (MPCOS_Verify(A, CipherKey) != 0) {
			    	return -3;
		        }

				if ( MPCOS_ReadBin(A, B, data, L) != 0) {
			    	return -3;
				}
				
				break;
		            
		      default:
		    	  break;
	      }
		
		return 0;
		
	}
	
	/*********************************************************************************************************************/
	
	// Recibe el número de serie de 8 bytes y devuelve la clave
	// resultante de aplicarle una máscara. Usado por Pens_Read0200
	public byte[] KeyCalculate(byte[] numser) {

		// The key depends on serial bytes 4 and 5 only through the mask; every serial byte is then
		// XORed with it.
		short intValue = GetNumSer(numser);

		byte[] mask = GetMask(intValue);

		byte[] key = XorBlock(numser, mask);

		return key;
	}
	
	/*********************************************************************************************************************/
	// En funcion de numser - hexadecimal - genera un valor auxiliar para el calculo de la mascara
	// Return a INT 16 value (short)
	public short GetNumSer(byte[] numser) {
		// numser[4] is sign-extended, so 0x80 becomes -128 and times 0x100 gives -32768, which
		// still fits a short.
		short aux1 = numser[4];
		aux1 = (short) (aux1*0x100);
		short aux2 = (short) (numser[5] & 0xFF);
		// Masking with 0xFFFF turns the sum into 0..65535 before dividing by 64, so the result is
		// 0..1023. Example: bytes 12 34 give 0x1234 = 4660, and 4660 / 64 = 72.
		short value = (short) (((aux1 + aux2) & 0xFFFF)/0x40);
		return value;
	}

	/*********************************************************************************************************************/
	//usado por KeyCalculate.
	public byte[] GetMask(short intValue) {
		byte[] mask = new byte[8];
	    // Only the low 8 bits of intValue are kept as a signed byte; 72 stays 72, while 200
	    // becomes -56.
	    byte seed = (byte) (intValue%0x100);

	    for(int i=3;i<=10;i++) {
	       // Each mask byte is the low 8 bits of i*(7+seed) for i from 3 to 10. With seed 72:
	       // mask[0] = 3*79 = 237 = 0xED, mask[1] = 316 mod 256 = 60. A negative seed gives a
	       // negative remainder, but the byte cast still keeps the same low 8 bits.
	       mask[i-3] = (byte) ((7*i+i*seed)%0x100);
	    }

		return mask;
	}

	/*********************************************************************************************************************/
	//usado por KeyCalculate.
	public byte[] XorBlock(byte[] numser, byte[] mask) {
	    // Only the first 8 of the 30 bytes are set; the remaining bytes stay zero. numser and mask
	    // must each hold at least 8 bytes.
	    byte[] key = new byte[30];
	    for(int i=0;i<8;i++) {
	       key[i] = (byte) (numser[i] ^ mask[i]);
	    }

		return key;
	}
	
		
	/*********************************************************************************************************************/
	//usado por Pens_Read0200 con CardType = PENS_FNMT
	public int WG10_ReadBinSecure(short Offset, short Size, byte[] CodeValue, byte[] DataRead, short ReturnedDataLength) throws AlsaOpPrivException
	{
		int rc;
		

		// A plain refusal (-1) becomes -7 and a 63xx answer (-2 or -3) becomes -8, keeping them
		// apart from the read codes -1 to -6 returned below.
		if ( (rc = WG10_VerifyCode(CodeValue)) != 0) {
			if (rc == -1)			
				return -7;
			else
				return -8;
		}

		// Offset goes to WG10_ReadBin with sfi 0, so it is sent in P1/P2 as a 15-bit offset.
		if ( (rc = WG10_ReadBin((short) 0, Offset, Size, ReturnedDataLength)) != 0) {
			return rc;
		}
		// The parameter DataRead shadows the field; Size bytes are copied from the field just
		// filled by WG10_ReadBin into the caller's array, which must be at least Size long (128
		// for data).
		System.arraycopy(this.DataRead, 0, DataRead, 0, Size);
			
		return 0;
	}
	
	
	/*********************************************************************************************************************/
    //	Usado por Pens_Read0200 con CardType = PENS_FNMT
	public int WG10_VerifyCode (byte[] codeValue) throws AlsaOpPrivException
	{
		
		RequestApdu requestVerifyCode = new RequestApdu();
		requestVerifyCode.cla = 0x00;
		// VERIFY with P2=00 and Lc of 8, matching the 8 key bytes XorBlock fills.
		requestVerifyCode.ins = 0x20;
		requestVerifyCode.p1 = 0x00;
		requestVerifyCode.p2 = 0x00;
		requestVerifyCode.lc = 0x08;
		requestVerifyCode.data = codeValue;
				
        ResponseApdu responseVerify = Utils.transApdus(requestVerifyCode, insertCard);
		if (responseVerify.getSw1().equals("90") && responseVerify.getSw2().equals("00")) {
			return 0;
		} else if (responseVerify.getSw1().equals("63")) {			
			// -3 si SW2 vale 0x0F, si no -2
			return (-2 - ((Utils.CaN (responseVerify.getSw2(), 2) == 0x0f)? 1 : 0));
		} else {
			return -1;
		}
				
	}
	
	/*********************************************************************************************************************/
    //	Usado por Pens_Read0200 con CardType = PENS_MPCOS
	public int MPCOS_SelectEF(short fileID) throws AlsaOpPrivException
	{

		byte[] aux = new byte[2];
		
		RequestApdu request = new RequestApdu();
		request.cla  = (byte) 0x00;
		request.ins  = (byte) 0xA4;
		request.p1   = (byte) 0x02;
		request.p2   = (byte) 0x0C;
        request.lc   = (byte) 0x02;
        // Masking with 0x7F00 drops the top bit of the high byte; for 0x0200 the data is 02 00.
        aux[0] = (byte) ((fileID & 0x7F00)>>8);
        aux[1] = (byte) (fileID & 0xFF);
        request.data = aux;
        
        ResponseApdu response = Utils.transApdus(request, insertCard);
		if (!response.getSw1().equals("61")) {
			if (!response.getSw1().equals("90") || !response.getSw2().equals("00")) {
				return -1;
			}
		}
		
		return 0;
	}
	
	/*********************************************************************************************************************/
    //	Usado por Pens_Read0200 con CardType = PENS_MPCOS
    public int MPCOS_Verify(short scn, byte[] key) throws AlsaOpPrivException {
		RequestApdu request = new RequestApdu();
		request.cla  = (byte) 0x00;
		request.ins  = (byte) 0x20;
		request.p1   = (byte) 0x00;
		// The key reference goes in P2 as the low byte of scn; Pens_Read0200 passes 0.
		request.p2   = (byte) (scn & 0xFF);    
        request.lc    = (byte)0x08;
        request.data  = key;
        
        ResponseApdu response = Utils.transApdus(request, insertCard);
		if (response.getSw1().equals("90") && response.getSw2().equals("00")) {			
			return 0;
		} else {
			return -1;
		}
	}
    
	/*********************************************************************************************************************/
    //	Usado por Pens_Read0200 con CardType = PENS_MPCOS
    public int MPCOS_ReadBin(short offset, short size, byte[] dataRead, short returnedDataLength) throws AlsaOpPrivException {
            RequestApdu request = new RequestApdu();
    		request.cla  = (byte) 0x00;
    		request.ins  = (byte) 0xB0;
			request.p1   = (byte) ((offset & 0x7F00) >> 8); 
			request.p2   = (byte) (offset & 0xFF);  
            request.le   = (byte) (size & 0xFF);
            // Unlike WG10_ReadBin, the bytes go straight into the caller's dataRead array and the
            // DataRead field is left unchanged.
            returnedDataLength = 0;

            ResponseApdu response = Utils.transApdus(request, insertCard);
    		if (response.getSw1().equals("90") && response.getSw2().equals("00")) {
    			System.arraycopy(Utils.CaH(response.getDataHexadecimal(), size), 0, dataRead, 0, size);
    			returnedDataLength = size;
    			return 0;
    		} else if (response.getSw1().equals("69") && response.getSw2().equals("82")) {			
    			return -1; // Condiciones de seguridad no satisfechas
    		} else if (response.getSw1().equals("6A") && response.getSw2().equals("82")) {			
    			return -2; // Fichero no encontrado
    		} else if (response.getSw1().equals("6A") && response.getSw2().equals("86")) {			
    			return -3; // Parámetros incorrectos
    		} else if (response.getSw1().equals("6B") && response.getSw2().equals("00")) {			
    			return -4; // Parámetros incorrectos
    		} else if (response.getSw1().equals("6C")) {			
    			// Here the length for a 6Cxx answer is read from SW2.
    			returnedDataLength = (short) Utils.CaN(response.getSw2(), 2); // Incorrect Le value SW = 6Cx
    			return -5;
    		} else { 
    			return -6;			
    		}
    }
        
	/*********************************************************************************************************************/
	// Separa los datos en bruto en cabecera, DNI, descuento y nombre
	public void getDataPensionista()
	{
		
			// Fills datosPens from data, which holds the pensioner fields only after Pens_Read0200
			// succeeded.
			datosPens.setHeader(Arrays.copyOfRange(data, 0, 2));
			datosPens.setDni(Arrays.copyOfRange(data, 2, 14));
			datosPens.setDiscount(Arrays.copyOfRange(data, 14, 16));
			datosPens.setName(Arrays.copyOfRange(data, 16, 48));			

	}
	
	/*********************************************************************************************************************/
	public byte[] getAtr() {
		
		// Returns whatever the Card reports as the answer-to-reset bytes.
		return insertCard.getAtr();
	}
	
	
	/*********************************************************************************************************************/
	// Intento de función genérica para ajustar tamaño de buffer
	public void AdjustSize(byte[] buffer, int maxSize) {
		
		// Starts at maxSize and counts down over trailing 0x20 bytes, stopping at the first other
		// byte or at zero; e.g. "AB  " with maxSize 4 stops with contador 2, and a buffer of all
		// spaces reaches 0.
		int contador = maxSize;
		do {									
			if ((char)buffer[contador-1] == 0x20) {
				if (contador == 1) {
					contador = contador - 1;
					break;
				} else {
					contador = contador - 1;
				}
			} else {
				break;
			}
			
		} while( true );
		
	}
	
	
}
