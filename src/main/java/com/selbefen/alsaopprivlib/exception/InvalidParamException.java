/*
 * Checked exception thrown by the busplus model classes when a field slice fails validation or a
 * message has the wrong length.
 */
package com.selbefen.alsaopprivlib.exception;

public class InvalidParamException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidParamException(){
		super();
	}

	public InvalidParamException(String msg){
		super(msg);
	}

	public InvalidParamException(Throwable throwable){
		super(throwable);
	}

	public InvalidParamException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
