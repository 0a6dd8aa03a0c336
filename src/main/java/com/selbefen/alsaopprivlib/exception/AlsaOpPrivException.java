/*
 * Checked exception for the library, with Exception's four standard constructors passing through
 * message and cause. The three constants are ready-made message texts that callers may pass to the
 * String constructor.
 */
package com.selbefen.alsaopprivlib.exception;

public class AlsaOpPrivException extends Exception {
	
	private static final long serialVersionUID = 1L;
	public static final String MSG_RECEIVE_BUFF_ENOUGH = "receive buffer not enough";
	public static final String MSG_CARD_ABSENT = "card is absent";
	public static final String MSG_APDU_ERROR = "trans apdu error";

	public AlsaOpPrivException(){
		super();
	}

	public AlsaOpPrivException(String msg){
		super(msg);
	}

	public AlsaOpPrivException(Throwable throwable){
		super(throwable);
	}

	public AlsaOpPrivException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
