package com.selbefen.alsaopprivlib.reader;

import android.annotation.SuppressLint;
import android.nfc.tech.MifareClassic;

import com.selbefen.alsaopprivlib.cards.Cantabria;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.common.OpPrivMessage;
import com.selbefen.alsaopprivlib.common.OperationTypes;
import com.selbefen.alsaopprivlib.common.Utils;

/**
 * Runs NfcReader's steps on a worker thread and reports each one through the listener. Step 5
 * asks for the card (message 3) unless one is already there; step 7 runs the request on the card
 * and answers 14 with the card's answer when its code is 000, else 15 with that answer.
 */
@SuppressLint("DefaultLocale")
public class NfcReaderImpl {

	/** The operations of the Cantabria card, the only ones this reader serves. */
	private static final OperationTypes[] CANTABRIA_OPERATIONS = { OperationTypes.CAN_READ_BALANCE,
			OperationTypes.CAN_READ_CONTRACT, OperationTypes.CAN_CHARGE_WALLET, OperationTypes.CAN_CHARGE_TRIP,
			OperationTypes.PAY_TRIP, OperationTypes.PAY_WALLET };

	public boolean working;
	private OpPrivateListener listener;
	private MifareClassic tagComm;
	private byte[] tagId;

	public NfcReaderImpl(OpPrivateListener listener, MifareClassic tagComm, byte[] tagId) {
		this.listener = listener;
		setMifareClassic(tagComm, tagId);
	}

	public void setMifareClassic(MifareClassic tagComm, byte[] tagId) {
		this.tagComm = tagComm;
		this.tagId = tagId;
	}

	public void startReadCard(final String request, final int step) {
		working = true;
		// Each call starts a new thread, so sendMessage is not called on the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Step 5 with a card already set sends nothing, and steps other than 5 and 7 send
				// nothing either.
				if (step == 5 && tagComm == null) {
					listener.sendMessage(new OpPrivMessage(3, null));
				} else if (step == 7) {
					String answer = readCard(request);
					// The first five characters are a two-digit answer code and a three-digit
					// error code, as in "25000"; error 000 gives message 14.
					listener.sendMessage(new OpPrivMessage(answer.substring(2, 5).equals("000") ? 14 : 15, answer));
				}
			}
		}).start();
	}

	private String readCard(String request) {
		int operation = Utils.CaD(request, 2);
		try {
			for (OperationTypes type : CANTABRIA_OPERATIONS) {
				if (type.value == operation) {
					return new Cantabria(tagComm, tagId).init(type, request);
				}
			}
			// The answer code is the operation plus one: request "20" gives "21" followed by the
			// error.
			return String.format("%02d%03d", operation + 1, Errors.ERR_OPERATION_NOT_SUPPORT);
		} catch (RuntimeException e) {
			// A request too short or not numeric where the card needs a number.
			return String.format("%02d%03d", operation + 1, Errors.ERR_INVALID_PARAMETER);
		}
	}
}
