/*
 * Runs one card read from a MIFARE Classic tag over NFC as an activity and returns the outcome
 * through setResult. onCreate reads the request from DATA_TO_SEND and fails at once if the device
 * has no NFC adapter. Otherwise it creates NfcReaderImpl, shows a status dialog and, one second
 * later, starts the reader at step 5. onResume routes tag intents to this activity, and
 * resolveIntent connects a discovered tag and hands it to the reader at step 7. sendMessage acts
 * on the reader's replies, and a 30-second timer started for message type 3 ends the read if no
 * tag is handed over.
 */
package com.selbefen.alsaopprivlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selbefen.alsaopprivlib.common.Errors;
import com.selbefen.alsaopprivlib.common.OpPrivMessage;
import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.reader.NfcReaderImpl;
import com.selbefen.alsaopprivlib.reader.OpPrivateListener;

import java.io.IOException;

public class NfcReader extends Activity implements OpPrivateListener{

    private TextView textToShow;
	private Dialog alertDialog;
    private Button buttonDialog;
    private static final String LOG_TAG = NfcReader.class.getSimpleName();
	/**
	 * Two-digit opcion+1 followed by a three-digit error code: with opcion 2 and an error code of
	 * 7 the result is "03007".
	 */
	private static final String ERROR_FORMAT        = "%02d%03d";
    public static final String RESULT_DATA = "resultData";
    public static final String DATA_TO_SEND = "dataToSend";
    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    private MifareClassic tagComm;
    /**
     * Card timer set by startTimeoutCard and cleared by cancelTimeoutCard; the one-second start
     * timer in startTimeout is separate and is not stored here.
     */
    private CountDownTimer timer;
    private Intent intent = new Intent();
    private NfcReaderImpl readerImpl;
    /**
     * Set from Utils.CaD(dataToSend, 2); it stays 0 when the extra is absent, so error codes then
     * start with "01".
     */
    public int opcion;   
    private String dataToSend;

    @SuppressLint("DefaultLocale")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
        	super.onCreate(savedInstanceState);
        	Bundle extras = this.getIntent().getExtras();	
			// A null extras bundle throws here, and the catch below then returns the bare
			// ERR_INVALID_PARAMETER value without the opcion prefix used by the other errors.
			if (extras.containsKey(DATA_TO_SEND)) {
				dataToSend       = extras.getString(DATA_TO_SEND);
				opcion           = Utils.CaD(dataToSend, 2);				
			}
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

            if (mNfcAdapter == null){
	        	String resultData = String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_NFC_NOT_SUPPORTED);				
				intent.putExtra(RESULT_DATA, resultData);
				setResult(RESULT_CANCELED, intent);
				finish();
				return;
            }
            resolveIntent(getIntent());
            // Targets this same activity with FLAG_ACTIVITY_SINGLE_TOP, so dispatched tags arrive
            // in onNewIntent instead of starting a new instance.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);    
			// tagComm is still null here, because resolveIntent above does nothing until
			// readerImpl exists; the tag is supplied later through setMifareClassic.
			readerImpl = new NfcReaderImpl(NfcReader.this,tagComm,null);
			alertDialog = new Dialog(this);
			alertDialog.setContentView(R.layout.dialog_reader);
			textToShow = alertDialog.findViewById(R.id.textToShow);
			buttonDialog = alertDialog.findViewById(R.id.buttonDialog);
			// The dialog must exist before showAlertDialogThread and the tag handlers run, because
			// they use textToShow, buttonDialog and alertDialog.
			alertDialog.show();
			showAlertDialogThread();
			startTimeout();
        }catch(Exception ex){
        	intent.putExtra(RESULT_DATA, String.valueOf(Errors.ERR_INVALID_PARAMETER));	        		
			setResult(RESULT_CANCELED, intent);
			finish();      
        }    
    }
    
	/**
	 * Installed on the dialog button by showAlertDialogThread; it ends the activity with
	 * RESULT_CANCELED and no result data.
	 */
	View.OnClickListener listenerCancelButtonThread = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
        	alertDialog.dismiss();
        	setResult(RESULT_CANCELED);
            finish();
        }
    };
    View.OnClickListener listenerCancelButton = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
        	alertDialog.dismiss();
        	setResult(RESULT_CANCELED);
            finish();
        }
    };    
    /**
     * Posts to the UI thread to attach the cancel listener and show the starting text.
     */
    public void showAlertDialogThread() {
    	try{
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				buttonDialog.setOnClickListener(listenerCancelButtonThread);
    				textToShow.setText("Iniciando el Lector de Tarjetas");
    				
    			}
    		});
    	}catch(Exception ex){}
    }
    
    /**
     * Waits one second, then starts the reader at step 5. The timer is a local variable, so
     * cancelTimeoutCard cannot stop it.
     */
    public void startTimeout(){
		int timerValue = 1;
		CountDownTimer timer = new CountDownTimer(timerValue * 1000,
				1000)
		{
			public void onTick(long millisUntilFinished){}			
			public void onFinish() {		
				readerImpl.startReadCard(dataToSend, 5);
			}
		};
		timer.start();
	}
    
    
    @Override
	public void onNewIntent(final Intent intent) {
		// setIntent keeps getIntent current, and onActivityResult later passes that intent to
		// resolveIntent.
		setIntent(intent);
		resolveIntent(intent);
		
	}
	private void resolveIntent(Intent intent) {		
		// Tags are ignored while the reader is missing or still working, so a tag seen during a
		// read is dropped.
		if (readerImpl!=null && readerImpl.working==false){
			String action = intent.getAction();			
			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)  || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
				Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		        if (tagFromIntent == null) {
		            Log.e(LOG_TAG, "Could not get tag from NFC connection.");
		            alertDialog.dismiss();
		        	// On these error paths the result extra goes onto the incoming tag intent, and
		        	// that intent is returned to the caller.
		        	intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_GET_TAG));		        			
	    			setResult(RESULT_CANCELED, intent);
	    			finish();	            
	    			return;
		        }
		        boolean mifareTechSupported = false;
		        final String[] techList = tagFromIntent.getTechList();
		        // The tag is accepted only if some entry in its tech list names MifareClassic.
		        for (int i = 0; i < techList.length; i++) {
		            if (techList[i].equals("android.nfc.tech.MifareClassic")) {
		                mifareTechSupported = true;
		            }
		        }
		        if (!mifareTechSupported) {
		            Log.e(LOG_TAG, "NFC device doesn't support Mifare tech.");
		            alertDialog.dismiss();
		        	intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_MIFARE_NOT_SUPPORTED));		        			
	    			setResult(RESULT_CANCELED, intent);
	    			finish();	            
	    			return;
		        }
		        tagComm = MifareClassic.get(tagFromIntent);
		        if (tagComm == null) {
		            Log.e(LOG_TAG, "Could not set MifareClassic connection.");
		            alertDialog.dismiss();
		        	intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_CONNECT_DEVICE));		        			
	    			setResult(RESULT_CANCELED, intent);
	    			finish();
	    			return;
		        }
		        try {
		            // After a successful connect, the 30-second card timer is cancelled and the
		            // tag and its id go to the reader, which continues at step 7.
		            tagComm.connect();
		            cancelTimeoutCard();
		            readerImpl.setMifareClassic(tagComm, tagFromIntent.getId());
		            readerImpl.startReadCard(dataToSend, 7);
		            displayTextMsg(getResources().getString(R.string.readingCard));
		            return;
		        } catch (IOException e) {
		            Log.d(LOG_TAG, "IOException in NFC connection. " + (e.getMessage() != null ? e.getMessage() : "-"));
		            alertDialog.dismiss();
		        	intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_CONNECT_DEVICE));		        			
	    			setResult(RESULT_CANCELED, intent);
	    			finish();
		        } catch (Exception ex) {
		            Log.d(LOG_TAG, "Exception in NFC connection. " + (ex.getMessage() != null ? ex.getMessage() : "-"));
		            alertDialog.dismiss();
		        	intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_CONNECT_DEVICE));		        			
	    			setResult(RESULT_CANCELED, intent);
	    			finish();
		        }
			}
		}
	}
	
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            // When NFC is off, the user is offered the wireless settings; foreground dispatch is
            // enabled either way.
            if (!mNfcAdapter.isEnabled()) {
                showWirelessSettingsDialog();
            }
            // Null filters and tech lists send every discovered tag to this activity while it is
            // in the foreground.
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }
    
	@Override
	public void sendMessage(OpPrivMessage msg) {
		// Clears the reader's working flag first, so resolveIntent will accept the next tag.
		readerImpl.working = false;
		// Type 3 starts the 30-second card wait and asks for the card. Type 6 continues at step 7,
		// and types 14 and 15 return the reader's message with RESULT_OK or RESULT_CANCELED. Other
		// types are ignored.
		switch (msg.getType()) {
			case 15 :
				intent.putExtra(RESULT_DATA, msg.getMessage());	        		
				setResult(RESULT_CANCELED, intent);
				finish();	
			break;
			case 3 :
				//Listo (start timeout, displayText instertar ), luego al card detected llamo a read data
				startTimeoutCard();	            
	            displayTextMsg(getResources().getString(R.string.msgInsertCard));
			break;
			case 6 :
				displayTextMsg(getResources().getString(R.string.readingCard));
    			readerImpl.startReadCard(dataToSend, 7);
			break;
			case 14 :
				intent.putExtra(RESULT_DATA, msg.getMessage());	        		
				setResult(RESULT_OK, intent);
				finish();	
			break;			
		}
		
	}
	
    private void showWirelessSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.nfc_disabled);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                // Request code 1 is matched in onActivityResult, which checks again whether NFC is
                // now on.
                startActivityForResult(intent, 1);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel ends the activity without setting any result.
                finish();
            }
        });
        builder.create().show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 1 comes from the wireless settings screen, which returns no result: if NFC
            // is still off, the activity ends with code 25.
            case 1: if (mNfcAdapter.isEnabled()) {
        		resolveIntent(getIntent());
                Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);    
    		    // The reader is rebuilt with the current tagComm, replacing the one made in
    		    // onCreate.
    		    readerImpl = new NfcReaderImpl(NfcReader.this,tagComm,null);
	        	}else{
	        		intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_ENABLE_NFC));
	        		setResult(RESULT_CANCELED, intent);
	        		finish();
	        	}
	            break;
        }
    }
	/**
	 * Going through runOnUiThread lets this be called from any thread.
	 */
	private void displayTextMsg(final String text){
		try{
			runOnUiThread(new Runnable()
			{							
				@Override
				public void run()
				{               
					textToShow.setText(text);				
				}
			});
		}catch(Exception ex){}
	}
    /**
     * The timer is created on the UI thread because CountDownTimer delivers its callbacks through
     * a Handler on the creating thread's Looper.
     */
    public void startTimeoutCard(){
		try{
			runOnUiThread(new Runnable()
			{							
				@Override
				public void run()
				{               
					timer = new CountDownTimer(30*1000,1000)
					{
						public void onTick(long millisUntilFinished){}							
						// On expiry, clears the reader's working flag, closes the dialog and
						// returns ERR_TIMEOUT_CARD.
						public void onFinish(){		
							if (readerImpl!=null)readerImpl.working=false;
							alertDialog.dismiss();
		        			intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_TIMEOUT_CARD));
		        			setResult(RESULT_CANCELED, intent);
		        			finish();
						}
					};
					timer.start();
    				
				}
			});
		}catch(Exception ex){
			// If posting fails, the same timeout result is returned at once.
			alertDialog.dismiss();
        	intent.putExtra(RESULT_DATA, String.format(ERROR_FORMAT, (opcion+1), Errors.ERR_TIMEOUT_CARD));
			setResult(RESULT_CANCELED, intent);
			finish();
		}		
    }
    /**
     * Stops only the card timer from startTimeoutCard, never the start timer.
     */
    public void cancelTimeoutCard(){
		if (timer!=null)timer.cancel();
		timer = null;		
    }

}
