/*
 * Builds an RFCOMM socket for the standard serial-port UUID on the given device, connects it, and
 * returns it still open for the caller to use and close.
 */
package com.selbefen.alsaopprivlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the serial-port (SPP) connection to the paired card reader.
 */
public class BluetoothManager {

	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static BluetoothSocket connect(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
		// Blocks until the link is up; a failure throws IOException straight to the caller.
		socket.connect();
		return socket;
	}
}
