package com.selbefen.alsaopprivlib.reader;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.feitian.reader.devicecontrol.Card;
import com.selbefen.alsaopprivlib.GlobalSinglenton;
import com.selbefen.alsaopprivlib.cards.VerifyJA;
import com.selbefen.alsaopprivlib.cards.VerifyJE;
import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.common.OpPrivMessage;
import com.selbefen.alsaopprivlib.common.OperationTypes;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.exception.AlsaOpPrivException;

import java.io.IOException;
import java.util.Set;

/**
 * Runs BluetoothReader's steps on a worker thread and reports each one through the listener:
 * 0 connects the paired reader (1; 16 when none is paired, 17 when it cannot be reached), 3 powers
 * the card on (4; 3 when no card answers), 5 checks that the card gave its ATR (6) and 7 runs the
 * request on the card (14 with the card's answer when its code is 000, else 15 with that answer).
 * The reader's own events go to the activity's handler.
 */
@SuppressLint("DefaultLocale")
public class BluetoothReaderImpl {

	/** The reader events of the activity's handler: msg.what, and arg1 for each event. */
	public static final int READER_EVENT = 57345;
	/**
	 * arg1 of a READER_EVENT message when the card gave no ATR.
	 */
	public static final int EVENT_CARD_NOT_SUPPORTED = 2;
	/**
	 * arg1 of a READER_EVENT message when powering on fails for any reason other than a missing
	 * card.
	 */
	public static final int EVENT_READER_ERROR = 612;

	/**
	 * Set true by every startReadCard call.
	 */
	public boolean working;
	private OpPrivateListener listener;
	private Handler handler;

	public BluetoothReaderImpl(OpPrivateListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	/**
	 * Each call starts its own thread, and the listener is called on that thread. A step other
	 * than 0, 3, 5 or 7 sends nothing.
	 */
	public void startReadCard(final String request, final int step) {
		working = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (step == 0) {
					connect();
				} else if (step == 3) {
					try {
						PowerOn();
						send(4, null);
					} catch (AlsaOpPrivException e) {
						// Only a missing card is reported to the listener, as 3; every other
						// failure goes to the handler.
						if (AlsaOpPrivException.MSG_CARD_ABSENT.equals(e.getMessage())) {
							send(3, null);
						} else {
							handler.obtainMessage(READER_EVENT, EVENT_READER_ERROR, 0).sendToTarget();
						}
					}
				} else if (step == 5) {
					// An empty ATR means the card did not answer the power-on.
					if (card().getAtr().length == 0) {
						handler.obtainMessage(READER_EVENT, EVENT_CARD_NOT_SUPPORTED, 0).sendToTarget();
					} else {
						send(6, null);
					}
				} else if (step == 7) {
					String answer = readCard(request);
					// Characters 2-4 of the answer are its result code, after the two-digit
					// operation part, so the answer needs at least five characters. "02000" gives
					// 14.
					send(answer.substring(2, 5).equals("000") ? 14 : 15, answer);
				}
			}
		}).start();
	}

	public void PowerOn() throws AlsaOpPrivException {
		Utils.checkReaderStatus(card().PowerOn());
	}

	public void PowerOff() throws AlsaOpPrivException {
		Utils.checkReaderStatus(card().PowerOff());
	}

	private void connect() {
		Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		if (devices == null || devices.isEmpty()) {
			send(16, null);
			return;
		}
		try {
			// With several paired devices, the set's iteration order decides which one is used. An
			// unreachable device is reported as 17.
			GlobalSinglenton.getInstance().getBluetoothSocket(devices.iterator().next());
			send(1, null);
		} catch (IOException e) {
			send(17, null);
		}
	}

	private String readCard(String request) {
		// The first two characters of the request are the operation number.
		int operation = Utils.CaD(request, 2);
		if (operation == OperationTypes.PENSIONISTA.value) {
			return new VerifyJE(card()).init();
		} else if (operation == OperationTypes.JANDALUCIA.value || operation == OperationTypes.JANDALUCIA2.value) {
			return new VerifyJA(card()).init(request);
		}
		// The unsupported answer is the operation plus one, in two digits, then the error code in
		// three digits: operation 5 gives "06" followed by the code.
		return String.format("%02d%03d", operation + 1, Errors.ERR_OPERATION_NOT_SUPPORT);
	}

	private static Card card() {
		return GlobalSinglenton.getInstance().insertCard;
	}

	private void send(int type, String message) {
		listener.sendMessage(new OpPrivMessage(type, message));
	}
}
