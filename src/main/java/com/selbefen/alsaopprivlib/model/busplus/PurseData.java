/*
 * Parses a fixed-width string of exactly 47 characters into eleven private string fields and
 * validates each slice through its setter as it is stored. The first invalid slice stops
 * construction with InvalidParamException. toString joins the fields back in the same order.
 */
package com.selbefen.alsaopprivlib.model.busplus;

import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.exception.InvalidParamException;

public class PurseData {

	/**
	 * Sum of the field widths: 2+4+3+8+1+8+4+6+4+6+1 = 47. This is public and mutable, so
	 * reassigning it changes the length check but not the fixed offsets.
	 */
	public static Integer BLOCK_LENGTH = 47;

	private String format;
	private String cod_title;
	private String cod_eot;
	private String expiry_date;
	private String colective;
	private String date_last_load;
	private String hour_last_load;
	private String amount_last_load;
	private String discount;
	private String balance;
	private String money_type;

	public String getFormat() {
		return format;
	}

	/**
	 * Stores only values that Utils.isInteger accepts; otherwise it throws and keeps the previous
	 * value. The other numeric setters here do the same.
	 */
	public void setFormat(String format) throws InvalidParamException {
		if(Utils.isInteger(format)){
			this.format = format;
		} else { throw new InvalidParamException(); }		
	}

	public String getCod_title() {
		return cod_title;
	}

	public void setCod_title(String cod_title) throws InvalidParamException {
		if(Utils.isInteger(cod_title)){
			this.cod_title = cod_title;
		} else { throw new InvalidParamException(); }		
	}

	public String getCod_eot() {
		return cod_eot;
	}

	public void setCod_eot(String cod_eot) throws InvalidParamException {
		if(Utils.isInteger(cod_eot)){
			this.cod_eot = cod_eot;
		} else { throw new InvalidParamException(); }		
	}

	public String getExpiry_date() {
		return expiry_date;
	}

	/**
	 * Accepts the literal 00000000, or a yyyyMMdd date that Utils.isThisDateValid accepts. A null
	 * argument throws NullPointerException from equals.
	 */
	public void setExpiry_date(String expiry_date) throws InvalidParamException {
		if(expiry_date.equals("00000000") || Utils.isThisDateValid(expiry_date, "yyyyMMdd")){
			this.expiry_date = expiry_date;
		} else { throw new InvalidParamException(); }	
	}

	public String getColective() {
		return colective;
	}

	public void setColective(String colective) throws InvalidParamException {
		if(Utils.isInteger(colective)){
			this.colective = colective;
		} else { throw new InvalidParamException(); }		
	}

	public String getDate_last_load() {
		return date_last_load;
	}

	/**
	 * Unlike setExpiry_date, this has no 00000000 shortcut, so the value must pass
	 * Utils.isThisDateValid for yyyyMMdd on its own.
	 */
	public void setDate_last_load(String date_last_load) throws InvalidParamException {
		if(Utils.isThisDateValid(date_last_load, "yyyyMMdd")){
			this.date_last_load = date_last_load;
		} else { throw new InvalidParamException(); }	
	}

	public String getHour_last_load() {
		return hour_last_load;
	}

	public void setHour_last_load(String hour_last_load) throws InvalidParamException {
		if(Utils.isInteger(hour_last_load)){
			this.hour_last_load = hour_last_load;
		} else { throw new InvalidParamException(); }		
	}

	public String getAmount_last_load() {
		return amount_last_load;
	}

	public void setAmount_last_load(String amount_last_load) throws InvalidParamException {
		if(Utils.isInteger(amount_last_load)){
			this.amount_last_load = amount_last_load;
		} else { throw new InvalidParamException(); }	

	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) throws InvalidParamException {
		if(Utils.isInteger(discount)){
			this.discount = discount;
		} else { throw new InvalidParamException(); }		
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) throws InvalidParamException {
		if(Utils.isInteger(balance)){
			this.balance = balance;
		} else { throw new InvalidParamException(); }		
	}

	public String getMoney_type() {
		return money_type;
	}

	public void setMoney_type(String money_type) throws InvalidParamException {
		if(Utils.isInteger(money_type)){
			this.money_type = money_type;
		} else { throw new InvalidParamException(); }		
	}

	/**
	 * Length must be exactly 47, so both shorter and longer messages are rejected.
	 */
	public PurseData(String message) throws InvalidParamException {
		try{			
			if(message.length() != BLOCK_LENGTH){
				throw new InvalidParamException();
			} else {
				setFormat(message.substring(0, 2));
				setCod_title(message.substring(2, 6));
				setCod_eot(message.substring(6, 9));
				// The expiry date sits at 9 to 17, right after the three code fields of widths 2,
				// 4 and 3.
				setExpiry_date(message.substring(9, 17));
				setColective(message.substring(17, 18));
				setDate_last_load(message.substring(18, 26));
				setHour_last_load(message.substring(26, 30));
				// Amount, discount and balance take 6, 4 and 6 characters at 30-36, 36-40 and
				// 40-46, and the money type is the last character.
				setAmount_last_load(message.substring(30, 36));
				setDiscount(message.substring(36, 40));
				setBalance(message.substring(40, 46));
				setMoney_type(message.substring(46, 47));
			}
		} catch (IndexOutOfBoundsException e) {
			// Turns an out-of-range substring into InvalidParamException. A null message still
			// throws NullPointerException from length(), which this catch does not handle.
			throw new InvalidParamException();
		}
	}

	@Override
	public String toString() {
		// Each field keeps its slice unchanged, so for a constructed object this returns the
		// original 47-character message.
		return format+cod_title+cod_eot+expiry_date+colective+date_last_load+hour_last_load+amount_last_load+
				discount+balance+money_type;
	}
}
