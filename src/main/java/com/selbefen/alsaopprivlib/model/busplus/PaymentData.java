/*
 * Parses a fixed-width 84-character string into twenty string fields and validates each one as it
 * is stored. The constructor cuts the message at fixed offsets and hands each slice to its setter,
 * so the first slice that fails validation stops construction with InvalidParamException.
 * checkPayments splits a 252-character string into three such blocks and builds one object per
 * block. toString joins the fields back in parse order, which rebuilds the parsed part of the
 * input.
 */
package com.selbefen.alsaopprivlib.model.busplus;

import com.selbefen.alsaopprivlib.common.Utils;
import com.selbefen.alsaopprivlib.exception.InvalidParamException;

import java.util.ArrayList;
import java.util.List;

public class PaymentData {

	/**
	 * Java format pattern for a value as two lowercase hex digits, zero-padded; for example
	 * String.format(F_FORMAT, 10) gives 0a.
	 */
	public static final String F_FORMAT = "%02x";
	
	/**
	 * Sum of all field widths: 2+4+3+1+8+8+4*4+4*4+8+4+6+6+1+1 = 84. This is a public mutable
	 * static, so reassigning it changes the length checks in the constructor and checkPayments but
	 * not the fixed substring offsets.
	 */
	public static Integer BLOCK_LENGTH = 84;
	/**
	 * Number of blocks checkPayments expects, which gives a required total length of 84 * 3 = 252
	 * characters.
	 */
	public static Integer NUM_BLOCK = 3;
	
	public String format;
	public String cod_title;
	public String cod_eot;
	public String collective;
	public String date_init;
	public String date_end;
	public String outbound_line;
	public String outbound_service;
	public String outbound_origin;
	public String outbound_destination;
	public String back_line;
	public String back_service;
	public String back_origin;
	public String back_destination;
	public String date_last_load;
	public String hour_last_load;
	public String amount_last_load;
	public String balance;
	public String money_type;
	public String end;

	public String getFormat() {
		return format;
	}

	/**
	 * Stores the value only if Utils.isInteger accepts it; otherwise it throws and keeps the
	 * previous value. The other numeric setters below follow the same rule.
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

	public String getCollective() {
		return collective;
	}

	public void setCollective(String collective) throws InvalidParamException {
		if(Utils.isInteger(collective)){
			this.collective = collective;
		} else { throw new InvalidParamException(); }		
	}

	public String getDate_init() {
		return date_init;
	}

	/**
	 * Accepts the literal 00000000 unchanged, and otherwise only a string that
	 * Utils.isThisDateValid accepts for pattern yyyyMMdd. A null argument throws
	 * NullPointerException from equals, not InvalidParamException. setDate_end and
	 * setDate_last_load apply the same rule.
	 */
	public void setDate_init(String date_init) throws InvalidParamException {
		if(date_init.equals("00000000") || Utils.isThisDateValid(date_init, "yyyyMMdd")){
			this.date_init = date_init;
		} else { throw new InvalidParamException(); }	
	}

	public String getDate_end() {
		return date_end;
	}

	public void setDate_end(String date_end) throws InvalidParamException {
		if(date_end.equals("00000000") || Utils.isThisDateValid(date_end, "yyyyMMdd")){
			this.date_end = date_end;
		} else { throw new InvalidParamException(); }	
	}

	public String getOutbound_line() {
		return outbound_line;
	}

	public void setOutbound_line(String outbound_line) throws InvalidParamException {
		if(Utils.isInteger(outbound_line)){
			this.outbound_line = outbound_line;
		} else { throw new InvalidParamException(); }		
	}

	public String getOutbound_service() {
		return outbound_service;
	}

	public void setOutbound_service(String outbound_service) throws InvalidParamException {
		if(Utils.isInteger(outbound_service)){
			this.outbound_service = outbound_service;
		} else { throw new InvalidParamException(); }		
	}

	public String getOutbound_origin() {
		return outbound_origin;
	}

	public void setOutbound_origin(String outbound_origin) throws InvalidParamException {
		if(Utils.isInteger(outbound_origin)){
			this.outbound_origin = outbound_origin;
		} else { throw new InvalidParamException(); }		
	}

	public String getOutbound_destination() {
		return outbound_destination;
	}

	public void setOutbound_destination(String outbound_destination) throws InvalidParamException {
		if(Utils.isInteger(outbound_destination)){
			this.outbound_destination = outbound_destination;
		} else { throw new InvalidParamException(); }		
	}

	public String getBack_line() {
		return back_line;
	}

	public void setBack_line(String back_line) throws InvalidParamException {
		if(Utils.isInteger(back_line)){
			this.back_line = back_line;
		} else { throw new InvalidParamException(); }		
	}

	public String getBack_service() {
		return back_service;
	}

	public void setBack_service(String back_service) throws InvalidParamException {
		if(Utils.isInteger(back_service)){
			this.back_service = back_service;
		} else { throw new InvalidParamException(); }		
	}

	public String getBack_origin() {
		return back_origin;
	}

	public void setBack_origin(String back_origin) throws InvalidParamException {
		if(Utils.isInteger(back_origin)){
			this.back_origin = back_origin;
		} else { throw new InvalidParamException(); }		
	}

	public String getBack_destination() {
		return back_destination;
	}

	public void setBack_destination(String back_destination) throws InvalidParamException {
		if(Utils.isInteger(back_destination)){
			this.back_destination = back_destination;
		} else { throw new InvalidParamException(); }		
	}

	public String getDate_last_load() {
		return date_last_load;
	}

	public void setDate_last_load(String date_last_load) throws InvalidParamException {
		if(date_last_load.equals("00000000") || Utils.isThisDateValid(date_last_load, "yyyyMMdd")){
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

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) throws InvalidParamException {
		if(Utils.isInteger(end)){
			this.end = end;
		} else { throw new InvalidParamException(); }		
	}

	/**
	 * A message shorter than 84 characters is rejected. A longer one is accepted, and everything
	 * from index 84 on is ignored. A null message throws NullPointerException, which the catch
	 * below does not translate.
	 */
	public PaymentData(String message) throws InvalidParamException{
		try{			
			if(message.length() < BLOCK_LENGTH){
				throw new InvalidParamException();
			} else {
				// Slices are half-open ranges, so each end index is the next field's start.
				// Format, title, eot and collective take widths 2, 4, 3 and 1.
				setFormat(message.substring(0, 2));
				setCod_title(message.substring(2, 6));
				setCod_eot(message.substring(6, 9));
				setCollective(message.substring(9, 10));
				// Each date takes eight characters: date_init runs from 10 to 18 and date_end from
				// 18 to 26.
				setDate_init(message.substring(10, 18));
				setDate_end(message.substring(18, 26));
				// The outbound and back legs take four characters per field, covering 26 to 42 and
				// 42 to 58.
				setOutbound_line(message.substring(26, 30));
				setOutbound_service(message.substring(30, 34));
				setOutbound_origin(message.substring(34, 38));
				setOutbound_destination(message.substring(38, 42));
				setBack_line(message.substring(42, 46));
				setBack_service(message.substring(46, 50));
				setBack_origin(message.substring(50, 54));
				setBack_destination(message.substring(54, 58));
				// Last-load block: date at 58-66, hour at 66-70 and amount at 70-76, then balance
				// at 76-82 and the one-character money type and end fields.
				setDate_last_load(message.substring(58, 66));
				setHour_last_load(message.substring(66, 70));
				setAmount_last_load(message.substring(70, 76));
				setBalance(message.substring(76, 82));
				setMoney_type(message.substring(82, 83));
				setEnd(message.substring(83, 84));
			}
		} catch (IndexOutOfBoundsException e) {
			// Converts an out-of-range substring into InvalidParamException, so callers see a
			// single exception type.
			throw new InvalidParamException();
		}
	}

	/**
	 * Parses slices 0-84, 84-168 and 168-252 in order and returns the three objects in input
	 * order. If any block fails validation the whole call throws, and no partial list is returned.
	 */
	public static List<PaymentData> checkPayments(String payments) throws InvalidParamException{
		try{
			List<PaymentData> list = new ArrayList<PaymentData>();
			// Uses != so that both shorter and longer input are rejected, unlike the constructor's
			// minimum-length check.
			if (payments.length() != (BLOCK_LENGTH * NUM_BLOCK)) {
				throw new InvalidParamException();
			} else {
				int start = 0; 
				for (int i=0; i<NUM_BLOCK; i++){					
					String payment = payments.substring(start, start+BLOCK_LENGTH);
					list.add(new PaymentData(payment));
					// Moves forward one block, so the next slice starts where this one ended.
					start+=BLOCK_LENGTH;
				}
			}		
			if (list.size() == NUM_BLOCK)
				return list;
			else
				throw new InvalidParamException(); 	
		} catch (IndexOutOfBoundsException e) {
			throw new InvalidParamException();
		}
	}

	@Override
	public String toString() {
		// Each field holds its slice unmodified, so for an object built by the constructor this
		// returns message.substring(0, 84). A field assigned null directly is printed as the text
		// null.
		return format+cod_title+cod_eot+collective+date_init+date_end+outbound_line+outbound_service+
				outbound_origin+outbound_destination+back_line+back_service+back_origin+back_destination+
				date_last_load+hour_last_load+amount_last_load+balance+money_type+end;
	}


}
