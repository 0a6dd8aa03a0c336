/*
 * Sets up app-wide state when the process starts: onCreate forces the resource locale, creates a
 * Handler, gets a Bluetooth adapter and the notification service, then runs setupBluetoothService.
 * The public fields are filled only in onCreate, so they are null before it runs. onTerminate asks
 * for Bluetooth enabling before the superclass's handler when the adapter is not both connectable
 * and discoverable.
 */
package com.selbefen.alsaopprivlib.common;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;
import java.util.Set;

public class GlobalApp extends Application {

    public static String TAG = "GlobalApp";
    public BluetoothAdapter mBluetoothAdapter;
    public NotificationManager notificationManager;
    /**
     * Read once when the instance is created, so onCreate applies the locale that was the default
     * at that moment.
     */
    public Locale globalLng = Locale.getDefault();
    public Handler mHandler;


    @Override
    public void onCreate() {
        // The following lines set the default language
        Resources 			localeRes 	= getResources();
        DisplayMetrics 		dm 			= localeRes.getDisplayMetrics();
        Configuration 		conf 		= localeRes.getConfiguration();
        // The locale must be set on the configuration before updateConfiguration, which applies it
        // together with the current display metrics.
        conf.locale 			= globalLng;
        localeRes.updateConfiguration(conf, dm);



        // Created in onCreate on the main thread, so this Handler posts to the main looper.
        mHandler = new Handler();
        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            // Initializes a Bluetooth adapter through BluetoothManager.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Check the paired devices if bluetooth is enabled
        setupBluetoothService();
    }

    /**
     * This method walks the bluetooth pair devices when the adapter is enabled
     */
    public void setupBluetoothService() {
        try {
            // If no adapter was found, the NullPointerException from isEnabled lands in the catch
            // below and does not crash onCreate.
            if (mBluetoothAdapter.isEnabled()) {
                removePairDevices();
            }
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
        }
    }

    public void removePairDevices () {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices != null) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
            }
        }
    }

    private void ensureEnable() {
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The new-task flag is needed because the intent starts from the Application context,
            // not from an Activity.
            startActivity(discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onTerminate() {
        ensureEnable();
        super.onTerminate();
    }
}
