/*
 * Runs one card read over a Bluetooth reader as an activity and returns the outcome to its caller
 * through setResult. onCreate takes the request string from the DATA_TO_SEND extra and makes sure
 * Bluetooth is on, asking the user if it is not. It then starts BluetoothReaderImpl at step 0. The
 * reader reports back in two ways: sendMessage either moves it to the next step or ends the
 * activity, and mHandler receives READER_EVENT messages for card and reader events. Every failure
 * ends with RESULT_CANCELED and a code built from ERROR_FORMAT.
 */
package com.selbefen.alsaopprivlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.common.OpPrivMessage;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.exception.AlsaOpPrivException;
import com.selbefen.alsaopprivlib.reader.BluetoothReaderImpl;
import com.selbefen.alsaopprivlib.reader.OpPrivateListener;

public class BluetoothReader extends Activity implements OpPrivateListener{
	public static final String RESULT_DATA = "resultData";
	public static final String DATA_TO_SEND = "dataToSend";
	public static final int REQUEST_ENABLE_BT       = 3;
	/**
	 * Two-digit opcion+1 followed by a three-digit error code: with opcion 2 and an error code of
	 * 7 the result is "03007".
	 */
	private static final String ERROR_FORMAT        = "%02d%03d";		
	private Intent intent = new Intent();
	private String dataToSend;
	private BluetoothReaderImpl readerImpl;
	/**
	 * Set from Utils.CaD(dataToSend, 2); it stays 0 when the extra is absent, so error codes then
	 * start with "01".
	 */
	public int opcion;	
	private CountDownTimer timer;	
	@SuppressWarnings("deprecation")
	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			// mHandler is given to the reader so that its events come back to this activity; this
			// must run before any startReadCard call.
			readerImpl = new BluetoothReaderImpl(this,mHandler);
			Bundle extras = this.getIntent().getExtras();	
			if (extras.containsKey(DATA_TO_SEND)) {
				dataToSend       = extras.getString(DATA_TO_SEND);
				opcion           = Utils.CaD(dataToSend, 2);				
			}	
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {				
	            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            // The read starts only after the user answers the enable request, in
	            // onActivityResult.
	            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	        }else{	
	        	readerImpl.startReadCard(dataToSend, 0);	        	
	        }			
		}catch (Exception ex) {
			// Any exception above ends here, for example a null extras bundle at containsKey or a
			// null default adapter; opcion may still be 0 if it was not parsed yet.
			String resultData = String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_INVALID_PARAMETER);			
			intent.putExtra(RESULT_DATA, resultData);
			setResult(RESULT_CANCELED, intent);
			finish();
		}		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_ENABLE_BT is handled; other request codes are ignored.
		switch (requestCode) {
	        case REQUEST_ENABLE_BT:	        	
	        	if (resultCode == Activity.RESULT_OK){
		            	readerImpl.startReadCard(dataToSend, 0);
	            }else{
	            	String resultData = String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_ENABLE_BLUETOOTH);	        		
	        		intent.putExtra(RESULT_DATA, resultData);
					setResult(RESULT_CANCELED, intent);
					finish();
	            }
	            break;
		    }
	}	

	@Override
	public void sendMessage(OpPrivMessage msg) {
		// Clears the reader's working flag before any next step is started.
		readerImpl.working = false;
		// Types 1, 4 and 6 move the reader to steps 3, 5 and 7. Type 14 returns the reader's
		// message with RESULT_OK and type 15 returns it with RESULT_CANCELED. Types 3, 16 and 17
		// return formatted error codes, and other types are ignored.
		switch (msg.getType()) {
			case 1 :				
				readerImpl.startReadCard(dataToSend, 3);
			break;
			case 3 :
				intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_TIMEOUT_CARD));	        		
				setResult(RESULT_CANCELED, intent);
				finish();
			break;
			case 4 :
				readerImpl.startReadCard(dataToSend, 5);
			break;
			case 6 :
				readerImpl.startReadCard(dataToSend, 7);
			break;
			case 14 :
				intent.putExtra(RESULT_DATA, msg.getMessage());	        		
				setResult(RESULT_OK, intent);
				finish();	
			break;
			case 15 :
				intent.putExtra(RESULT_DATA, msg.getMessage());	        		
				setResult(RESULT_CANCELED, intent);
				finish();	
			break;
			case 16 :	
				intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_NOT_PAIR_DEVICE));	        		
				setResult(RESULT_CANCELED, intent);
				finish();	
			break;
			case 17 :	
				intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_CONNECT_DEVICE));	        		
				setResult(RESULT_CANCELED, intent);
				finish();	
			break;
		}		
		
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
        // Only READER_EVENT messages are handled; arg1 selects the event.
        public void handleMessage(Message msg) {
            try{
            	switch (msg.what) {
                    case BluetoothReaderImpl.READER_EVENT:
                        switch (msg.arg1) {
                            case 1:                               
                                // Acts only while a card timer is set: the timer is cancelled, the
                                // reader is powered off and on again, and reading restarts at step
                                // 7.
                                if (timer!=null){
            						cancelTimeoutCard();
                                	readerImpl.PowerOff();
                					readerImpl.PowerOn();
                					readerImpl.startReadCard(dataToSend, 7);
            					}
                            break;
                            case BluetoothReaderImpl.EVENT_CARD_NOT_SUPPORTED:
            					intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_CARD_NOT_SUPPORT));
    		        			setResult(RESULT_CANCELED, intent);
    		        			finish();
                            break;
                            case 3:
            					intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_TIMEOUT_CARD));
    		        			setResult(RESULT_CANCELED, intent);
    		        			finish();
                            break;
                            case BluetoothReaderImpl.EVENT_READER_ERROR:
            					intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_CARD_READER));	        		
    		        			setResult(RESULT_CANCELED, intent);
    		        			finish();
                            break;
                        }
                        break;
                }
            }catch(AlsaOpPrivException ex){
            	// An AlsaOpPrivException from any reader call above is reported as a card-reader
            	// error.
            	intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_CARD_READER));
    			setResult(RESULT_CANCELED, intent);
    			finish();
            }
        }
    };   
    /**
     * Cancels and clears the timer; does nothing when none is set.
     */
    public void cancelTimeoutCard(){
		if (timer != null) timer.cancel();
		timer = null;		
    }
}
