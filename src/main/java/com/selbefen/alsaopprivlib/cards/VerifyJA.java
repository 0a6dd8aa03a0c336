/*
 * Reads a memory card through the reader, checks its ATR, issuer marker, card number and expiry
 * date, and unlocks it with a CSC1 code derived from its number. It then returns a status string
 * with the card number and a four-byte signature. init parses the request and stores amount,
 * discount and the date and time bytes in fields, then runs processJACard or
 * processJACardSignature. Both rely on MEMO_Read leaving its last four bytes in dataRead, and on
 * MEMO_Verify presenting the CSC1 code. dataRead, cardNumber, signature and the date fields are
 * instance state shared across calls, so the second operation reuses the date of the last
 * JANDALUCIA request.
 */
package com.selbefen.alsaopprivlib.cards;

import android.annotation.SuppressLint;

import com.selbefen.alsaopprivlib.RequestApdu;
import com.selbefen.alsaopprivlib.ResponseApdu;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.common.Keys;
import com.selbefen.alsaopprivlib.common.OperationTypes;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.common.Zones;
import com.selbefen.alsaopprivlib.exception.AlsaOpPrivException;
import com.feitian.reader.devicecontrol.Card;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint({ "DefaultLocale", "TrulyRandom" })
public class VerifyJA {

	// Expected hex text at characters 4 and 5 of the ATR string; any other value fails with
	// ERR_READ_CARD_ATR.
	private static final String CHECK_ATR_TYPE = "53";
	// 0=respuestaCorrecta 2=errorParametros
	private static final String FORMAT_OK_RESPONSE = "%d%03d%s%s";
	private static final String FORMAT_OK_RESPONSE2 = "%d%03d%s%s";
	// Failure layout without card data; a negative code such as -2 prints as -02 because %03d pads
	// to width three including the sign.
	private static final String FORMAT_KO_RESPONSE = "%d%03d";

	// Four bytes as eight lowercase hex digits; callers upper-case the signature afterwards.
	private static final String FORMAT_SIGNATURE = "%02x%02x%02x%02x";
	private static final String FORMAT_CARD_1 = "%02x%02x%02x%02x";
	// Appends two more bytes to the eight-digit first part, giving a 12-character card number.
	private static final String FORMAT_CARD_2 = "%s%02x%02x";
	// Left-pads the 12-character card number to 16 hex characters, one 8-byte DES block.
	private static final String FORMAT_CARD_3 = "0000%s";

	private static final String ENCRYPT_ALG = "DES";
	// With PKCS5 padding an 8-byte input yields 16 output bytes, of which only bytes 4 to 7 are
	// used.
	private static final String ENCRYPT_PADDING = "DES/ECB/PKCS5Padding";

	// Set by init and divided down in place by processJACard, so each signature needs a fresh
	// init.
	private long amount;
	private long discount;
	// Date and time bytes from init; processJACardSignature also reads year and month, so they
	// keep the values of the last JANDALUCIA request.
	private long day;
	private long month;
	private long year;
	private long hour;
	private long min;
	private Card insertCard;

	// Last four bytes returned by a successful MEMO_Read; every card check reads from here right
	// after a read.
	private byte[] dataRead = new byte[4];

	private String cardNumber;

	private String signature;

	// Fixed DES key used to encrypt the padded card number into the CSC1 code.
	byte[] FANDABUS = { 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00 };

	public VerifyJA(Card insertCard) {
		this.insertCard = insertCard;
	}

	// Returns the formatted response string; parse errors in the request produce the failure
	// layout with ERR_INVALID_PARAMETER instead of throwing.
	public String init(String request) {
		String response;

		try {

			// Obtengo el tipo de operacion
			OperationTypes operationType = OperationTypes.getType(Utils.CaD(
					request, 2));
			Integer codError;
			switch (operationType) {

			case JANDALUCIA:

				// En caso de la operacion sea la operacion
				// JANDALUCIA se obtienen los datos
				String amountStr = request.substring(2, 8);
				if (amountStr != null) {
					amount = Long.valueOf(amountStr);
				}
				String discountStr = request.substring(8, 14);
				if (discountStr != null) {
					discount = Long.valueOf(discountStr);
				}
				String dateStr = request.substring(14, 20);
				long date = 0;
				if (dateStr != null) {
					date = Utils.BCD(Long.valueOf(dateStr));
				}
				String timeStr = request.substring(20, 24);
				int time = 0;
				if (timeStr != null) {
					time = (int) Utils.BCD(Long.valueOf(timeStr));
				}

				year = date;
				month = date;
				day = date;
				min = time;
				hour = time;

				// Separo la fecha y la hora en BCD por bytes
				day = day / 0x100;
				day = day / 0x100;
				day = day % 0x100;
				month = month / 0x100;
				month = month % 0x100;
				year = year % 0x100;
				hour = hour / 0x100;
				min = min % 0x100;

				// Procesamos la tarjeta
				codError = processJACard();

				break;
			case JANDALUCIA2:
				// En caso de la operacion sea la operacion
				// JANDALUCIA2 procesamos la tarjeta
				codError = processJACardSignature();
				break;
			default:
				codError = Errors.ERR_OPERATION_NOT_SUPPORT;
			}

			// Only a zero code with one of the two supported operations includes card data.
			if (codError == 0
					&& operationType == OperationTypes.JANDALUCIA) {
				response = String.format(FORMAT_OK_RESPONSE,
						(operationType.value + 1), codError, cardNumber,
						signature);
			} else if (codError == 0
					&& operationType == OperationTypes.JANDALUCIA2) {
				response = String.format(FORMAT_OK_RESPONSE2,
						(operationType.value + 1), codError, cardNumber,
						signature);
			} else {
				response = String.format(FORMAT_KO_RESPONSE,
						(operationType.value + 1), codError);
			}

		} catch (IndexOutOfBoundsException e) {
			// operationType is not available in the handler, so the operation value is recomputed
			// from the request.
			response = String.format(FORMAT_KO_RESPONSE, Utils.CaD(request, 2) + 1, Errors.ERR_INVALID_PARAMETER);
		} catch (NumberFormatException e) {
			response = String.format(FORMAT_KO_RESPONSE, Utils.CaD(request, 2) + 1, Errors.ERR_INVALID_PARAMETER);
		}

		return response;
	}

	// Returns 0 and sets cardNumber and signature on success, otherwise an error code. The steps
	// run in order: ATR, issuer marker, card number digits, expiry, CSC1 verification, user area
	// read, then the DES signature.
	public int processJACard() {

		String atrString;
		int status = 0;
		byte[] ceros = new byte[4];
		byte[] csc1 = new byte[4];
		byte[] claveFirma = new byte[8];

		byte[] dato = new byte[8];

		try {

			// Obtengo la ATR
			byte[] atr = getAtr();

			// Compruebo si el ATR es correcto
			atrString = Utils.byte2HexStr(atr, atr.length);

			if (atrString != null) {

				if (!(atrString.substring(4, 6).equals(CHECK_ATR_TYPE))) {
					status = Errors.ERR_READ_CARD_ATR;
				}
				if (status == 0) {

					// Issuer word 2 must start with bytes 0x41 0x4A before the card is accepted.
					status = MEMO_Read(Zones.Issuer, (short) 2);
					if (status == 0) {
						if ((dataRead[0] == 0x41) && (dataRead[1] == 0x4A)) {
							status = MEMO_Read(Zones.Issuer, (short) 0);
							if (status == 0) {
								// Each nibble of issuer word 0 must be a decimal digit, and the
								// word must not be all zero.
								if (!((((dataRead[0] / 0x10) <= 9)
										&& ((dataRead[0] % 0x10) <= 9)
										&& ((dataRead[1] / 0x10) <= 9)
										&& ((dataRead[1] % 0x10) <= 9)
										&& ((dataRead[2] / 0x10) <= 9)
										&& ((dataRead[2] % 0x10) <= 9)
										&& ((dataRead[3] / 0x10) <= 9) && ((dataRead[3] % 0x10) <= 9)))) {
									status = Errors.ERR_BAD_CARD;
								} else {
									if (Arrays.equals(
											Arrays.copyOfRange(dataRead, 0, 4),
											ceros)) {
										status = Errors.ERR_BAD_CARD;
									} else {
										// Bytes are taken from index 3 down to 0, so the card
										// number shows the stored word in reverse order.
										cardNumber = String.format(
												FORMAT_CARD_1, dataRead[3], dataRead[2],
												dataRead[1], dataRead[0]);
										// The card number continues with bytes 3 and 2 of issuer
										// word 1, the same word whose bytes 0 and 1 are then
										// checked as the expiry date.
										status = MEMO_Read(Zones.Issuer,
												(short) 1);
										cardNumber = String.format(
												FORMAT_CARD_2, cardNumber,
												dataRead[3], dataRead[2]);
										// Both sides turn a BCD byte into decimal, so 0x26 becomes
										// 26.
										Long year_dec = (year / 0x10) * 10
												+ year % 0x10;
										Long month_dec = (month / 0x10) * 10
												+ month % 0x10;
										int yearCad = ((dataRead[0] / 0x10) * 10)
												+ (dataRead[0] % 0x10);
										int monthCad = ((dataRead[1] / 0x10) * 10)
												+ (dataRead[1] % 0x10);

										if (!((((dataRead[0] / 0x10) <= 9)
												&& ((dataRead[0] % 0x10) <= 9)
												&& ((dataRead[1] / 0x10) <= 9) && ((dataRead[1] % 0x10) <= 9)))) {
											status = Errors.ERR_BAD_CARD;
										} else {
											if ((monthCad <= 12)
													&& (monthCad >= 1)) {
												// Compares YYMM numbers: a request of 0x25/0x12
												// gives 2512 against a card 0x26/0x09 giving 2609,
												// so it is not expired; a card stays valid during
												// its own expiry month.
												if ((year_dec * 100 + month_dec) > ((yearCad * 100) + monthCad)) {
													status = Errors.ERR_CARD_EXPIRED;
												}
											} else {
												status = Errors.ERR_BAD_CARD;
											}
										}
									}
								}
							} else {
								status = Errors.ERR_READ_CARD_FILE;
							}

						} else {
							status = Errors.ERR_BAD_CARD;
						}
					} else {
						status = Errors.ERR_READ_CARD_FILE;
					}
				}

				if (status == 0) {

					// Obtengo la clave a trabajar para la CSC
					String card = String.format(FORMAT_CARD_3, cardNumber);
					byte[] binTj = Utils.CaH(card, 8);

					SecretKey key = new SecretKeySpec(FANDABUS, ENCRYPT_ALG);

					// Encriptamos
					Cipher ecipher = Cipher.getInstance(ENCRYPT_PADDING);
					ecipher.init(Cipher.ENCRYPT_MODE, key);
					byte[] des = ecipher.doFinal(binTj);

					// Separo sus bytes para el valor de la clave que hay que
					// mandar a la CSC1
					csc1[0] = des[7];
					csc1[1] = des[6];
					csc1[2] = des[5];
					csc1[3] = (byte) ((des[4] & 0x0F) + 0xB0);

					// Envio la clave CSC1
					status = MEMO_Verify(Keys.CSC1, csc1);

					// User area 1 is read only after CSC1 verifies; a rejected code maps to
					// ERR_GENERATE_KEY.
					if (status == 0) {
						status = MEMO_Read(Zones.UserArea1, (short) 0);

						if (status == 0) {

							// Creo la clave de firma con los datos leidos,
							// el dia, el mes y la hora
							claveFirma[0] = dataRead[3];
							claveFirma[1] = dataRead[2];
							claveFirma[2] = dataRead[1];
							claveFirma[3] = dataRead[0];
							claveFirma[4] = (byte) day;
							claveFirma[5] = (byte) month;
							claveFirma[6] = (byte) hour;
							claveFirma[7] = (byte) min;

							// Creo el arreglo que contiene el importe y el
							// descuento
							dato[3] = (byte) (amount % 0x100);
							amount = amount / 0x100;
							dato[2] = (byte) (amount % 0x100);
							amount = amount / 0x100;
							dato[1] = (byte) (amount % 0x100);
							amount = amount / 0x100;
							dato[0] = (byte) (amount % 0x100);
							dato[7] = (byte) (discount % 0x100);
							discount = discount / 0x100;
							dato[6] = (byte) (discount % 0x100);
							discount = discount / 0x100;
							dato[5] = (byte) (discount % 0x100);
							discount = discount / 0x100;
							dato[4] = (byte) (discount % 0x100);

							SecretKey keySignature = new SecretKeySpec(claveFirma,
									ENCRYPT_ALG);

							Cipher ecipherSignature = Cipher
									.getInstance(ENCRYPT_PADDING);
							ecipherSignature.init(Cipher.ENCRYPT_MODE, keySignature);
							byte[] desSignature = ecipherSignature.doFinal(dato);

							// Identifico la firma con los bytes 4 a 7 del
							// resultado cifrado

							signature = String.format(FORMAT_SIGNATURE, desSignature[4],
									desSignature[5], desSignature[6], desSignature[7])
									.toUpperCase();

						} else {
							status = Errors.ERR_READ_CARD_FILE;
						}
					} else {
						status = Errors.ERR_GENERATE_KEY;
					}
				}
			}
		} catch (AlsaOpPrivException e) {
			// Unrecognised messages fall through and return the status reached so far.
			if (e.getMessage().equals(AlsaOpPrivException.MSG_RECEIVE_BUFF_ENOUGH)) {
				return Errors.ERR_RESPONSE_BUFFER;
			} else if (e.getMessage().equals(AlsaOpPrivException.MSG_APDU_ERROR)) {
				return Errors.ERR_SEND_APDU;
			} else if (e.getMessage().equals(AlsaOpPrivException.MSG_CARD_ABSENT)) {
				return Errors.ERR_ABSENT_CARD;
			}
		} catch (NoSuchAlgorithmException e) {
			return Errors.ERR_ENCRYPT;
		} catch (NoSuchPaddingException e) {
			return Errors.ERR_ENCRYPT;
		} catch (InvalidKeyException e) {
			return Errors.ERR_ENCRYPT;
		} catch (IllegalBlockSizeException e) {
			return Errors.ERR_ENCRYPT;
		} catch (BadPaddingException e) {
			return Errors.ERR_ENCRYPT;
		}
		return status;
	}

	// Runs the same card checks and CSC1 unlock as processJACard, but the signature is the user
	// area word itself. Expiry is tested against year and month from an earlier JANDALUCIA init,
	// or 0 on a fresh object.
	public int processJACardSignature() {
		String atrString;
		int status = 0;
		byte[] ceros = new byte[4];
		byte[] csc1 = new byte[4];
		byte[] claveFirma = new byte[8];

		try {
			// Obtengo la ATR
			byte[] atr = getAtr();

			// Compruebo si el ATR es correcto
			atrString = Utils.byte2HexStr(atr, atr.length);

			if (atrString != null) {

				if (!(atrString.substring(4, 6).equals(CHECK_ATR_TYPE))) {
					status = Errors.ERR_READ_CARD_ATR;
				}

				if (status == 0) {

					status = MEMO_Read(Zones.Issuer, (short) 2);
					if (status == 0) {
						if ((dataRead[0] == 0x41) && (dataRead[1] == 0x4A)) {
							status = MEMO_Read(Zones.Issuer, (short) 0);
							if (status == 0) {
								if (!((((dataRead[0] / 0x10) <= 9)
										&& ((dataRead[0] % 0x10) <= 9)
										&& ((dataRead[1] / 0x10) <= 9)
										&& ((dataRead[1] % 0x10) <= 9)
										&& ((dataRead[2] / 0x10) <= 9)
										&& ((dataRead[2] % 0x10) <= 9)
										&& ((dataRead[3] / 0x10) <= 9) && ((dataRead[3] % 0x10) <= 9)))) {
									status = Errors.ERR_BAD_CARD;
								} else {
									if (Arrays.equals(
											Arrays.copyOfRange(dataRead, 0, 4),
											ceros)) {
										status = Errors.ERR_BAD_CARD;
									} else {
										cardNumber = String.format(
												FORMAT_CARD_1, dataRead[3], dataRead[2],
												dataRead[1], dataRead[0]);
										status = MEMO_Read(Zones.Issuer,
												(short) 1);
										cardNumber = String.format(
												FORMAT_CARD_2, cardNumber,
												dataRead[3], dataRead[2]);
										Long year_dec = (year / 0x10) * 10
												+ year % 0x10;
										Long month_dec = (month / 0x10) * 10
												+ month % 0x10;
										int yearCad = ((dataRead[0] / 0x10) * 10)
												+ (dataRead[0] % 0x10);
										int monthCad = ((dataRead[1] / 0x10) * 10)
												+ (dataRead[1] % 0x10);

										if (!((((dataRead[0] / 0x10) <= 9)
												&& ((dataRead[0] % 0x10) <= 9)
												&& ((dataRead[1] / 0x10) <= 9) && ((dataRead[1] % 0x10) <= 9)))) {
											status = Errors.ERR_BAD_CARD;
										} else {
											if ((monthCad <= 12)
													&& (monthCad >= 1)) {
												if ((year_dec * 100 + month_dec) > ((yearCad * 100) + monthCad)) {
													status = Errors.ERR_CARD_EXPIRED;
												}
											} else {
												status = Errors.ERR_BAD_CARD;
											}
										}
									}
								}
							} else {
								status = Errors.ERR_READ_CARD_FILE;
							}

						} else {
							status = Errors.ERR_BAD_CARD;
						}
					} else {
						status = Errors.ERR_READ_CARD_FILE;
					}
				}

				if (status == 0) {

					// Obtengo la clave a trabajar para la CSC
					String card = String.format(FORMAT_CARD_3, cardNumber);
					byte[] binTj = Utils.CaH(card, 8);

					SecretKey key = new SecretKeySpec(FANDABUS, ENCRYPT_ALG);

					// Encriptamos
					Cipher ecipher = Cipher.getInstance(ENCRYPT_PADDING);
					ecipher.init(Cipher.ENCRYPT_MODE, key);
					byte[] des = ecipher.doFinal(binTj);

					// Separo sus bytes para el valor de la clave que hay que
					// mandar a la CSC1
					csc1[0] = des[7];
					csc1[1] = des[6];
					csc1[2] = des[5];
					csc1[3] = (byte) ((des[4] & 0x0F) + 0xB0);

					// Envio la clave CSC1
					status = MEMO_Verify(Keys.CSC1, csc1);

					if (status == 0) {
						status = MEMO_Read(Zones.UserArea1, (short) 0);

						if (status == 0) {

							// Guardo los datos leidos en orden inverso
							claveFirma[0] = dataRead[3];
							claveFirma[1] = dataRead[2];
							claveFirma[2] = dataRead[1];
							claveFirma[3] = dataRead[0];

							// Identifico la firma con los 4 bytes leidos
							// en orden inverso

							signature = String.format(FORMAT_SIGNATURE, dataRead[3], dataRead[2],
									dataRead[1], dataRead[0]).toUpperCase();

						} else {
							status = Errors.ERR_READ_CARD_FILE;
						}
					} else {
						status = Errors.ERR_GENERATE_KEY;
					}
				}
			}
		} catch (AlsaOpPrivException e) {
			if (e.getMessage().equals(AlsaOpPrivException.MSG_RECEIVE_BUFF_ENOUGH)) {
				return Errors.ERR_RESPONSE_BUFFER;
			} else if (e.getMessage().equals(AlsaOpPrivException.MSG_APDU_ERROR)) {
				return Errors.ERR_SEND_APDU;
			} else if (e.getMessage().equals(AlsaOpPrivException.MSG_CARD_ABSENT)) {
				return Errors.ERR_ABSENT_CARD;
			}
		} catch (NoSuchAlgorithmException e) {
			return Errors.ERR_ENCRYPT;
		} catch (NoSuchPaddingException e) {
			return Errors.ERR_ENCRYPT;
		} catch (InvalidKeyException e) {
			return Errors.ERR_ENCRYPT;
		} catch (IllegalBlockSizeException e) {
			return Errors.ERR_ENCRYPT;
		} catch (BadPaddingException e) {
			return Errors.ERR_ENCRYPT;
		}
		return status;
	}

	// Sends a read for one four-byte word at the zone's base address plus offset. Returns 0 and
	// replaces dataRead on 90 00, -2 on 69 82, -3 on 6B 00 and -4 otherwise. An unmapped zone
	// returns -1 without sending.
	public int MEMO_Read(Zones zone, short offset) throws AlsaOpPrivException {
		ResponseApdu response;

		/** Construimos la orden Apdu para leer de la memoria. */
		RequestApdu request = new RequestApdu();
		request.cla = (byte) 0x80;
		request.ins = (byte) 0xBE;
		request.p1 = (byte) 0x0;
		request.le = (byte) 0x04;

		byte address;

		switch (zone) {
		case Manufacturer:
			address = (byte) 0;
			break;
		case Issuer:
			address = (byte) 1;
			break;
		// AccessConditions and Protected1 share base address 5.
		case AccessConditions:
		case Protected1:
			address = (byte) 5;
			break;
		case CSC0_RC:
			address = (byte) 7;
			break;
		case CTC1:
			address = (byte) 8;
			break;
		case Balance1:
			address = (byte) 11;
			break;
		case UserArea1:
			address = (byte) 16;
			break;
		case CTC2:
			address = (byte) 32;
			break;
		case Balance2:
			address = (byte) 35;
			break;
		case UserArea2:
			address = (byte) 40;
			break;
		case CSC1_RC:
			address = (byte) 57;
			break;
		case CSC2_RC:
			address = (byte) 59;
			break;
		case Protected2:
			address = (byte) 60;
			break;
		case CSC_1:
			address = (byte) 56;
			break;
		default:
			return -1;
		}

		// Example: Issuer with offset 2 reads address 3.
		request.p2 = (byte) (offset + address);
		response = Utils.transApdus(request, insertCard);

		// Status words are compared as two-character uppercase hex strings.
		if (response.getSw1().equals("90") && response.getSw2().equals("00")) {
			// guardamos los datos leidos
			dataRead = Utils.CaH(response.getDataHexadecimal(), 4);
			return 0;
		} else if (response.getSw1().equals("69")
				&& response.getSw2().equals("82")) {
			return -2;
		} else if (response.getSw1().equals("6B")
				&& response.getSw2().equals("00")) {
			return -3;
		} else {
			return -4;
		}
	}

	// Presents a four-byte code with the standard VERIFY instruction; returns 0 on 90 00, -1 on 69
	// 82, -2 on 63 00, -3 on 6B 00 and -4 otherwise.
	public int MEMO_Verify(Keys KeyNumber, byte[] keyValue)
			throws AlsaOpPrivException {
		ResponseApdu response;

		/** Construimos la orden Apdu para verificar la clave. */
		RequestApdu request = new RequestApdu();
		request.cla = (byte) 0x00;
		request.ins = (byte) 0x20;
		request.p1 = (byte) 0x0;

		switch (KeyNumber) {

		// Key references 0x07, 0x39 and 0x3B equal the read addresses 7, 57 and 59 of CSC0_RC,
		// CSC1_RC and CSC2_RC.
		case CSC0:
			request.p2 = (byte) 0x07;
			break;
		case CSC1:
			request.p2 = (byte) 0x39;
			break;
		case CSC2:
			request.p2 = (byte) 0x3B;
			break;
		}

		// Lc is fixed at 4, so keyValue is expected to hold four bytes.
		request.lc = (byte) 0x04;
		request.data = keyValue;

		response = Utils.transApdus(request, insertCard);

		if (response.getSw1().equals("90") && response.getSw2().equals("00")) {
			return 0;
		} else if (response.getSw1().equals("69")
				&& response.getSw2().equals("82")) {
			return -1;
		} else if (response.getSw1().equals("63")
				&& response.getSw2().equals("00")) {
			return -2;
		} else if (response.getSw1().equals("6B")
				&& response.getSw2().equals("00")) {
			return -3;
		} else {
			return -4;
		}
	}

	// Returns the ATR that the reader reports for the inserted card.
	public byte[] getAtr() {
		return insertCard.getAtr();
	}

}
