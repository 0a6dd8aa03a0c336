package com.selbefen.alsaopprivlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.shadows.ShadowMifareClassic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/**
 * The host app's part, run under Robolectric: starts a reader activity with the request given in
 * -Drequest, brings it the card given in -Dcard, and prints the result code and RESULT_DATA. A
 * .mfd card is a MIFARE Classic 1K image: it goes to NfcReader as a tag, and is written back after
 * the run so that runs chain. Any other card is a script for BluetoothReader: the reader and its
 * card, one hex line each (the ATR, then the answer to each command, a word of comment allowed
 * after it; # starts a comment line), sent through a paired reader's socket in Card's framing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMifareClassic.class)
public class ReaderExample {

	@Test
	public void run() throws Exception {
		// Passed unchanged to the reader activity as its DATA_TO_SEND extra.
		String request = System.getProperty("request");
		// The card file's extension picks the reader: .mfd goes to NfcReader, anything else is
		// read as a BluetoothReader script.
		Path card = Paths.get(System.getProperty("card"));
		Activity activity = card.toString().endsWith(".mfd") ? nfc(request, card) : bluetooth(request, card);
		// Waits at most 3000 rounds of 10 ms, about 30 seconds, and stops as soon as the activity
		// finishes.
		for (int i = 0; i < 3000 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			// Runs what has been posted to the main looper, so work handed back from other threads
			// can reach the activity.
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent result = shadowOf(activity).getResultIntent();
		System.out.println("result code: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
		System.out.println("RESULT_DATA: " + (result == null ? null : result.getStringExtra(NfcReader.RESULT_DATA)));
		// Written back only after the run, so the next run starts from the image this one left.
		if (card.toString().endsWith(".mfd")) {
			Files.write(card, ShadowMifareClassic.takeAway());
		}
	}

	private static Activity nfc(String request, Path card) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// NFC hardware, the system feature and the enabled adapter are all set before the activity
		// is built, so it finds NFC present and on from its first callback.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
		ActivityController<NfcReader> controller = Robolectric
				.buildActivity(NfcReader.class, new Intent(context, NfcReader.class).putExtra(NfcReader.DATA_TO_SEND, request))
				.setup();
		byte[] image = Files.readAllBytes(card);
		// The image is put in the field before the tag reaches the activity, so its first reads
		// find a card.
		ShadowMifareClassic.putInField(image);
		// The card's UID is the first four bytes of block 0.
		Tag tag = Tag.createMockTag(Arrays.copyOf(image, 4), new int[] { 1, 8 }, new Bundle[] { new Bundle(), new Bundle() }, 0L);
		// Delivered through newIntent, as a tag discovered while the activity is already running.
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		return controller.get();
	}

	private static Activity bluetooth(String request, Path script) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(reader)));
		// The socket BluetoothReader will connect, fed with the reader's answers in Card's framing.
		OutputStream answers = shadowOf(reader.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
		for (String line : Files.readAllLines(script)) {
			// Only the first word of a line counts, so a comment word after the hex is dropped; a
			// blank line gives "" and is skipped.
			String hex = line.trim().split("\\s+")[0];
			if (!hex.isEmpty() && !hex.startsWith("#")) {
				byte[] answer = Utils.hexStringToByteArray(hex);
				// Each answer is framed as a zero byte, then its length as two bytes high first:
				// "9000" (2 bytes) is sent as 00 00 02 90 00.
				answers.write(new byte[] { 0, (byte) (answer.length >> 8), (byte) answer.length });
				answers.write(answer);
			}
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothReader.class)
				.putExtra(BluetoothReader.DATA_TO_SEND, request);
		return Robolectric.buildActivity(BluetoothReader.class, intent).setup().get();
	}
}
