/*
 * Checked exception that can carry an Integer error code, which getErrorCode reads back.
 */
package com.selbefen.alsaopprivlib.exception;

public class CheckBlockException extends Exception {

	private static final long serialVersionUID = 1L;
	private Integer errorCode;
	
	public CheckBlockException(){
		super();
	}
	
	/**
	 * Sets only the code, so getMessage() returns null here, and every other constructor leaves
	 * errorCode null.
	 */
	public CheckBlockException(Integer errorCode){
		this.errorCode = errorCode;
	}

	public CheckBlockException(String msg){
		super(msg);
	}

	public CheckBlockException(Throwable throwable){
		super(throwable);
	}

	public CheckBlockException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public Integer getErrorCode() {
		return errorCode;
	}

}
