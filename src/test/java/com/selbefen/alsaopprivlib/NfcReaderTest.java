/*
 * Drives the NfcReader activity under Robolectric, with ShadowMifareClassic holding a card image
 * read fresh from a file before each test. The activity's writes change that array in place, so
 * later run calls in a test see earlier charges and payments. Tests also read blocks back from the
 * array, or flip single bytes in it to force error paths. Each run starts the activity with a
 * request, sends a tag-discovered intent, waits for the finish and returns RESULT_DATA, keeping
 * the result code in resultCode. Answers start with the request's operation plus one, then a
 * three-digit status.
 */
package com.selbefen.alsaopprivlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.selbefen.alsaopprivlib.exception.CheckBlockException;
import com.selbefen.alsaopprivlib.model.cantabria.ContractBlock;
import com.selbefen.alsaopprivlib.shadows.ShadowMifareClassic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMifareClassic.class)
public class NfcReaderTest {

	private static final byte[] UID = { 0x12, 0x34, 0x56, (byte) 0x87 };
	/** Card number 0x87563412 (2270573586), then 30 zeros. */
	private static final String HEADER = "00003334" + "002270573586" + "000000000000000000000000000000";
	/**
	 * Operation 24 with a six-digit amount filled in by String.format, so 1500 gives 24001500
	 * followed by 20991231 and 0101.
	 */
	private static final String WALLET = "24%06d" + "20991231" + "0101";
	/** Stop 3003 (destiny 922) to stop 3026 (destiny 6996), until 2099-12-31, title 101. */
	private static final String ROUTE = "30033026%06d" + "20240101" + "20991231" + "0101";

	private byte[] card;
	/**
	 * Result code of the last finished activity, set by result.
	 */
	private int resultCode;

	@Before
	public void setUp() throws Exception {
		// A fresh image per test, so writes from one test never reach the next.
		card = Files.readAllBytes(Paths.get("src/example/cards/cantabria-new.mfd"));
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Hardware, feature and enabled adapter are all set here; answersLostTagNoCardAndNoNfc and
		// goesOnOnceNfcIsTurnedOnInSettings each undo one of them.
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
	}

	private static ActivityController<NfcReader> start(String request) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NfcReader.class)
				.putExtra(NfcReader.DATA_TO_SEND, request);
		// setup creates, starts and resumes the activity, so it is resumed before newIntent brings
		// the tag.
		return Robolectric.buildActivity(NfcReader.class, intent).setup();
	}

	/** Runs the request as a host app does, with the card in the field, and returns RESULT_DATA. */
	private String run(String request) throws InterruptedException {
		ShadowMifareClassic.putInField(card);
		return tap(request);
	}

	/** Starts NfcReader and brings a tag to it, whether or not a card is in the field. */
	private String tap(String request) throws InterruptedException {
		return tap(start(request), 1, 8);
	}

	/** Brings a tag with these technologies (NfcA 1, MifareClassic 8), or no tag with none. */
	private String tap(ActivityController<NfcReader> controller, int... techs) throws InterruptedException {
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		if (techs.length > 0) {
			Bundle[] extras = new Bundle[techs.length];
			// The same Bundle fills every slot; createMockTag takes one extras entry per
			// technology.
			Arrays.fill(extras, new Bundle());
			intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(UID, techs, extras, 0L));
		}
		controller.newIntent(intent);
		// Idling zero seconds runs only tasks already due, so no delayed task is reached on this
		// path.
		return result(controller.get(), 0);
	}

	/** Waits for the activity to finish, letting the main looper run idleSeconds at a time. */
	private String result(Activity activity, int idleSeconds) throws InterruptedException {
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			// With idleSeconds 1, the looper clock moves one second per pass, so delayed tasks in
			// the activity can fire within 500 simulated seconds without real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(idleSeconds, TimeUnit.SECONDS);
		}
		assertTrue(activity.isFinishing());
		resultCode = shadowOf(activity).getResultCode();
		return shadowOf(activity).getResultIntent().getStringExtra(NfcReader.RESULT_DATA);
	}

	private ContractBlock contract(int n) throws CheckBlockException {
		// Contract n is the first block of sector 10 + n: for n = 0 that is block 40, bytes 640 to
		// 655.
		return new ContractBlock(Arrays.copyOfRange(card, (40 + 4 * n) * 16, (41 + 4 * n) * 16));
	}

	private static String today() {
		// Same eight-digit form as in the answers, such as 20240615.
		return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	@Test
	public void readsBalance() throws Exception {
		// Loads 1500 into a wallet with title 0202. The read then shows title 0202, expiry
		// 20991231, today's date, amount 001500 and a final 7.
		run("24001500" + "20991231" + "0202");
		String answer = run("20");
		assertEquals(Activity.RESULT_OK, resultCode);
		assertEquals("21000" + HEADER + "00" + "0202" + "000" + "20991231" + "0" + today() + "0000" + "000000" + "0000"
				+ "001500" + "7", answer);
	}

	@Test
	public void readsContracts() throws Exception {
		// Ten trips from stop 3003 to 3026; the read shows the stops as destinies 0922 and 6996
		// and the count as 000010.
		run("26" + String.format(ROUTE, 10));
		assertEquals("23000" + HEADER + "00" + "0101" + "000" + "M" + "00000000" + "20991231" + "0000" + "0000" + "0922"
				+ "6996" + "0000" + "0000" + "00000000" + "0000" + "000000" + "000010" + "7 ", run("22"));
		// With no end date the contract keeps its sale date, the request's start date.
		run("26" + "3011" + String.format(ROUTE, 1).substring(4, 22) + "00000000" + "0101");
		// The request was origin 3011, then 3026, 000001 and 20240101 from substring(4, 22), then
		// eight zeros for the end date.
		assertTrue(run("22").contains("M" + "20240101" + "20991231"));
	}

	@Test
	public void chargesWallet() throws Exception {
		assertEquals("250000", run(String.format(WALLET, 1500)));
		// The charged amount is stored in amount slot 0 of the first contract block.
		assertEquals(1500, contract(0).getAmount(0));
		assertEquals("250000", run(String.format(WALLET, 2000)));
		// 1500 + 2000 = 3500, read back as 003500 and then 7.
		assertTrue(run("20").endsWith("0035007"));
	}

	@Test
	public void chargesTripsTwiceOnOneRoute() throws Exception {
		assertEquals("270000", run("26" + String.format(ROUTE, 10)));
		// Both charges use the same route, so they add up in one contract: 10 + 5 = 15.
		assertEquals("270000", run("26" + String.format(ROUTE, 5)));
		assertEquals(15, contract(0).getTripsNumber());
	}

	@Test
	public void paysTrip() throws Exception {
		run("26" + String.format(ROUTE, 10));
		assertEquals("290000", run("28" + String.format(ROUTE, 3)));
		// 10 - 3 = 7 trips left.
		assertEquals(7, contract(0).getTripsNumber());
		// Paying 8 with 7 left is refused with 028, and the count stays at 7.
		assertEquals("29028", run("28" + String.format(ROUTE, 8)));
		// Block 55 is sector 13's trailer; its first byte belongs to key A, which the shadow
		// compares on authentication.
		card[55 * 16] ^= 1; // sector 13 refuses its key: no pending recharge is read
		assertEquals("290000", run("28" + String.format(ROUTE, 5)));
		// 7 - 5 = 2.
		assertEquals(2, contract(0).getTripsNumber());
	}

	@Test
	public void paysFromWallet() throws Exception {
		run(String.format(WALLET, 1500));
		// 1500 - 500 = 1000, so the balance reads 001000 then 7.
		assertEquals("310000", run("30000500"));
		assertTrue(run("20").endsWith("0010007"));
	}

	@Test
	public void refusesBadAmountsAndShortBalance() throws Exception {
		byte[] blank = card.clone();
		assertEquals("31028", run("30000500")); // no wallet yet
		// The refused payment leaves every byte of the image as it was.
		assertArrayEquals(blank, card);
		assertEquals("25038", run(String.format(WALLET, 999)));
		assertEquals(Activity.RESULT_CANCELED, resultCode);
		run(String.format(WALLET, 1500));
		// 2000 is more than the 1500 loaded: 028 again.
		assertEquals("31028", run("30002000"));
	}

	@Test
	public void refusesBlockedCards() throws Exception {
		card[4 * 16] = 0; // emission block: inactive, ceased, blacklisted
		assertEquals("25040", run(String.format(WALLET, 1500)));
		card[4 * 16] = 2;
		assertEquals("25041", run(String.format(WALLET, 1500)));
		card[4 * 16] = 3;
		assertEquals("25042", run(String.format(WALLET, 1500)));
	}

	@Test
	public void refusesWhenAllContractSlotsAreFull() throws Exception {
		for (String origin : new String[] { "3003", "3011", "3012" }) {
			// Each origin makes a new contract, since charges on the same route add up in one
			// contract. After three, the wallet finds no free contract and gets 036.
			assertEquals("270000", run("26" + origin + String.format(ROUTE, 1).substring(4)));
		}
		assertEquals("25036", run(String.format(WALLET, 1500)));
	}

	@Test
	public void answersLostTagNoCardAndNoNfc() throws Exception {
		ShadowMifareClassic.takeAway();
		// With no card in the field, every shadow call throws TagLostException; the answer is 027
		// through either tap overload.
		assertEquals("25027", tap(String.format(WALLET, 1500)));
		assertEquals("25027", tap(start(String.format(WALLET, 1500))));
		// A tag with NfcA only, without MifareClassic, gets 017.
		assertEquals("25017", tap(start(String.format(WALLET, 1500)), 1));

		// No tag is brought; with the clock advancing a second per pass, the activity finishes by
		// itself with 016.
		assertEquals("21016", result(start("20").get(), 1));

		ShadowNfcAdapter.setNfcHardwareExists(false);
		// No NFC hardware gives 018 and RESULT_CANCELED without any tag.
		assertEquals("21018", result(start("20").get(), 0));
		assertEquals(Activity.RESULT_CANCELED, resultCode);
	}

	@Test
	public void goesOnOnceNfcIsTurnedOnInSettings() throws Exception {
		ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
		adapter.setEnabled(false);
		ShadowMifareClassic.putInField(card);
		ActivityController<NfcReader> controller = start("20");
		// The dialog shown while NFC is off has a positive button that starts another activity,
		// answered below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		adapter.setEnabled(true);
		// The settings screen answers RESULT_CANCELED however it is left.
		shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(tap(controller, 1, 8).startsWith("21000" + HEADER));
	}

	@Test
	public void rebuildsTornEndOperationBlockFromBackup() throws Exception {
		run(String.format(WALLET, 1500));
		run(String.format(WALLET, 2000));
		// The end-operation block of the recharge is torn and the init-operation header is bad;
		// the backup taken before the recharge still checks out.
		card[6 * 16 + 15] ^= 1;
		card[5 * 16] ^= 1;
		// After the two charges the balance would read 3500. With byte 15 of block 6 and byte 0 of
		// block 5 flipped, the read rebuilds from the backup kept before the second charge and
		// shows 1500.
		assertTrue(run("20").endsWith("0015007"));
	}
}
