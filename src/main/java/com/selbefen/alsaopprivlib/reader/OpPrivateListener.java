package com.selbefen.alsaopprivlib.reader;

import com.selbefen.alsaopprivlib.common.OpPrivMessage;

/**
 * Implemented by the reader activities: the reader reports each step through sendMessage.
 */
public interface OpPrivateListener {

	/**
	 * NfcReaderImpl calls this from its worker thread.
	 */
	void sendMessage(OpPrivMessage msg);
}
