package com.selbefen.alsaopprivlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.feitian.reader.devicecontrol.Card;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Process-wide holder for one Bluetooth socket, its two streams and the Card built on them.
 */
public class GlobalSinglenton {
    public  Card insertCard;
    public  InputStream inputStream;
    public  OutputStream outputStream;
    public  BluetoothSocket bluetoothSocket;
    
    private static GlobalSinglenton mInstance= null;

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static GlobalSinglenton getInstance(){
    	if(mInstance == null){
    		mInstance = new GlobalSinglenton();
    	}
    	return mInstance;
    }

    public boolean isBluetoothSocketConnect(){
    	if(bluetoothSocket == null || !bluetoothSocket.isConnected()){
			return false;
		}else{
			return true;
		}
    }
    /**
     * Connects only when there is no socket or it is disconnected. The old socket is closed, with
     * its streams, and a new connection replaces the streams and the Card together, so they always
     * belong to the current socket. An IOException from connecting propagates.
     */
    public BluetoothSocket getBluetoothSocket(BluetoothDevice dev) throws IOException{
    	if(bluetoothSocket==null || !bluetoothSocket.isConnected() ){
    		if (bluetoothSocket != null) bluetoothSocket.close();
        	bluetoothSocket = BluetoothManager.connect(dev);
        	inputStream = bluetoothSocket.getInputStream();
        	outputStream = bluetoothSocket.getOutputStream();
			insertCard = new Card(inputStream,outputStream);
		}
    	return bluetoothSocket;    	
    }
}
