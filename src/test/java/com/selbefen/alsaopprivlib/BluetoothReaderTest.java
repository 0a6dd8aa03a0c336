/*
 * Drives the BluetoothReader activity under Robolectric. Before the activity starts, a bonded
 * shadow device's socket is fed framed answers for the ATR and for each command the activity will
 * send. The helper then waits for the activity to finish and reads RESULT_DATA. Every expected
 * result starts with the request's operation plus one ("43" gets "44"), then a three-digit status,
 * with 000 on success. Tests that run a second scenario call setUp again first, so each start
 * meets a new bonded device.
 */
package com.selbefen.alsaopprivlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.selbefen.alsaopprivlib.common.GlobalApp;
import com.selbefen.alsaopprivlib.common.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {

	/**
	 * The accepted ATR; refusesExpiredForeignAndAbsentCardsAndShortRequests swaps in "3B025401" to
	 * get status 010.
	 */
	private static final String JA_ATR = "3B025301";
	/** Issuer area: "AJ", card number 12345678, expiry 12/2029; verify; user area A1B2C3D4. */
	private static final String[] JA_CARD = { "414A00009000", "785634129000", "291200009000", "9000", "A1B2C3D49000" };
	/**
	 * The hex of the text fields, then 160 zero digits; the expected answer gives back the padded
	 * name and the id between # separators.
	 */
	private static final String PENSIONER_DATA = hex("PN" + "12345678Z   " + "08" + String.format("%-32s", "JUAN ESPANOL GARCIA"))
			+ String.format("%0160d", 0);
	private static final String PENSIONER_ANSWER = "42000#" + String.format("%-32s", "JUAN ESPANOL GARCIA") + "#12345678Z   #258#952#PN";

	private BluetoothAdapter adapter;
	private BluetoothDevice reader;

	@Before
	public void setUp() {
		// A new reader connection for each run.
		GlobalSinglenton.getInstance().bluetoothSocket = null;
		// Clears ShadowBluetoothDevice's static state from the previous run before a new bonded
		// device is made.
		ShadowBluetoothDevice.reset();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(reader)));
	}

	private static String hex(String text) {
		return Utils.byte2HexStr(text.getBytes(), text.length());
	}

	private BluetoothSocket socket() throws IOException {
		return reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** Starts BluetoothReader as a host app does; the reader answers the ATR, then each command in turn. */
	private String run(String request, String atr, String... answers) throws Exception {
		// Everything is queued before the activity starts, so the answers must match the number
		// and order of the commands the activity sends.
		OutputStream reader = shadowOf(socket()).getInputStreamFeeder();
		write(reader, atr);
		for (String answer : answers) {
			write(reader, answer);
		}
		return result(start(request));
	}

	private static void write(OutputStream reader, String answer) throws IOException {
		byte[] bytes = Utils.hexStringToByteArray(answer);
		// Frames one answer as a reader does: status 0, then the payload length as two big-endian
		// bytes. For "9000" that is 00 00 02, then 90 00.
		reader.write(new byte[] { 0, (byte) (bytes.length >> 8), (byte) bytes.length });
		reader.write(bytes);
	}

	private static Activity start(String request) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothReader.class)
				.putExtra(BluetoothReader.DATA_TO_SEND, request);
		return Robolectric.buildActivity(BluetoothReader.class, intent).setup().get();
	}

	private static String result(Activity activity) throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
		// pass so that messages posted from other threads run and the activity can finish.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getResultIntent().getStringExtra(BluetoothReader.RESULT_DATA);
	}

	@Test
	public void startsApplicationWithTheAdapter() {
		assertEquals(adapter, ((GlobalApp) RuntimeEnvironment.getApplication()).mBluetoothAdapter);
	}

	@Test
	public void signsCharge() throws Exception {
		// The signature key is the user area reversed, then day, month, hour and minute in BCD;
		// the data are the amount and the discount, four bytes each.
		byte[] key = Utils.hexStringToByteArray("D4C3B2A115051030");
		// Amount 001500 is 0x5DC and discount 000300 is 0x12C, both taken from the request below;
		// in the key, D4C3B2A1 is the user area A1B2C3D4 reversed and 15 05 10 30 come from the
		// request's 1505 and 1030.
		byte[] data = Utils.hexStringToByteArray("000005DC0000012C");
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		// PKCS5 padding turns the 8 data bytes into 16; the signature is bytes 4 to 7, the second
		// half of the first block.
		String signature = Utils.byte2HexStr(Arrays.copyOfRange(des.doFinal(data), 4, 8), 4);

		// The answer adds the card number padded with four zeros and the signature to the success
		// status.
		assertEquals("44000" + "123456780000" + signature, run("43" + "001500" + "000300" + "150526" + "1030", JA_ATR, JA_CARD));
	}

	@Test
	public void readsStoredSignature() throws Exception {
		// Operation 30 returns the card number and the reversed user area, the same bytes that
		// open the signing key.
		assertEquals("31000" + "123456780000" + "D4C3B2A1", run("30", JA_ATR, JA_CARD));
	}

	@Test
	public void readsPensionerCards() throws Exception {
		// A WG10 (FNMT) card: selections, serial number file 0101, code verification, file 0200.
		assertEquals(PENSIONER_ANSWER, run("41", "3B6500002063CB6600", "6120", "6120", "6120", "9000",
				"000000000102030405060708" + "9000", "6120", "9000", "9000", PENSIONER_DATA + "9000"));

		// An MPCOS card: no WG10 selection, serial number by command, then file 0200. The key is
		// the serial XOR 27 * i for i = 3..10, as 0x8506 / 0x40 = 0x214 gives the seed 0x14.
		setUp();
		assertEquals(PENSIONER_ANSWER, run("41", "3B6500002063CB6600", "6A82", "9000", "0102030485060708" + "9000", "9000",
				"9000", "9000", PENSIONER_DATA + "9000"));
		// The sink holds every byte the activity wrote to the socket, command frames included.
		PipedInputStream commands = shadowOf(socket()).getOutputStreamSink();
		byte[] sent = new byte[commands.available()];
		commands.read(sent);
		// 0020000008 is a verify command with eight data bytes, then the key: 01 XOR 0x51 (27 * 3)
		// = 0x50, 02 XOR 0x6C (27 * 4) = 0x6E, and so on.
		assertTrue(Utils.byte2HexStr(sent, sent.length).contains("0020000008" + "506E84A638DEF406"));
	}

	@Test
	public void refusesExpiredForeignAndAbsentCardsAndShortRequests() throws Exception {
		// Date 150530 falls after the card's expiry, 12/2029, so the charge is refused with 009,
		// while 150526 in signsCharge succeeds.
		assertEquals("44009", run("43" + "001500" + "000300" + "150530" + "1030", JA_ATR, JA_CARD));
		setUp();
		// A card with another ATR is refused with 010 before any command answer is needed.
		assertEquals("44010", run("43" + "001500" + "000300" + "150526" + "1030", "3B025401"));
		setUp();
		OutputStream reader = shadowOf(socket()).getInputStreamFeeder();
		write(reader, JA_ATR);
		reader.write(new byte[] { 1, 0, 0 }); // the card is taken out before the first command
		// Status 1 with zero length is the reader's no-card frame, so the first command fails and
		// the answer is 004.
		assertEquals("44004", result(start("43" + "001500" + "000300" + "150526" + "1030")));
		setUp();
		// A request cut off after the amount gets 002 with only the ATR queued.
		assertEquals("44002", run("43" + "0015", JA_ATR));
	}

	@Test
	public void answersReaderProblems() throws Exception {
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
		// With no bonded device there is nothing to connect to: 013.
		assertEquals("44013", result(start("43")));

		setUp();
		BluetoothSocket refused = socket();
		shadowOf(refused).setConnectException(new IOException("connection refused"));
		refused.close();
		// A failed connect gives 014.
		assertEquals("44014", result(start("43")));

		setUp();
		shadowOf(adapter).setEnabled(false);
		Activity activity = start("43");
		// With the adapter off, the activity starts another activity; cancelling it ends the run
		// with 015.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("44015", result(activity));
	}
}
