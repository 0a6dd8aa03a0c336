package com.selbefen.alsaopprivlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.selbefen.alsaopprivlib.shadows.ShadowMifareClassic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The host app's part, run under Robolectric: starts a reader activity with the request given in
 * -Drequest, brings it the card given in -Dcard, and prints the result code and RESULT_DATA. A
 * .mfd card is a MIFARE Classic 1K image: it goes to NfcReader as a tag, and is written back after
 * the run so that runs chain.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMifareClassic.class)
public class ReaderExample {

	@Test
	public void run() throws Exception {
		String request = System.getProperty("request");
		Path card = Paths.get(System.getProperty("card"));
		Activity activity = nfc(request, card);
		for (int i = 0; i < 3000 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent result = shadowOf(activity).getResultIntent();
		System.out.println("result code: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
		System.out.println("RESULT_DATA: " + (result == null ? null : result.getStringExtra(NfcReader.RESULT_DATA)));
		if (card.toString().endsWith(".mfd")) {
			Files.write(card, ShadowMifareClassic.takeAway());
		}
	}

	private static Activity nfc(String request, Path card) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
		ActivityController<NfcReader> controller = Robolectric
				.buildActivity(NfcReader.class, new Intent(context, NfcReader.class).putExtra(NfcReader.DATA_TO_SEND, request))
				.setup();
		byte[] image = Files.readAllBytes(card);
		ShadowMifareClassic.putInField(image);
		// The card's UID is the first four bytes of block 0.
		Tag tag = Tag.createMockTag(Arrays.copyOf(image, 4), new int[] { 1, 8 }, new Bundle[] { new Bundle(), new Bundle() }, 0L);
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		return controller.get();
	}
}
