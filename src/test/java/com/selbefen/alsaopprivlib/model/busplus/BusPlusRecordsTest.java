package com.selbefen.alsaopprivlib.model.busplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selbefen.alsaopprivlib.exception.InvalidParamException;

import org.junit.Test;

import java.util.List;

public class BusPlusRecordsTest {

	// format, title, EOT, collective, dates, outbound and back legs, last load, amount, balance, money, end
	private static final String PAYMENT = "01" + "0123" + "001" + "0" + "20240101" + "20241231"
			+ "0001000200030004" + "0005000600070008" + "20240615" + "1030" + "001000" + "002500" + "1" + "0";
	// format, title, EOT, expiry (none), collective, last load, hour, amount, discount, balance, money
	private static final String PURSE = "02" + "0123" + "001" + "00000000" + "0" + "20240615" + "1030"
			+ "001000" + "0050" + "002500" + "1";

	@Test
	public void parsesPaymentsAndPurse() throws InvalidParamException {
		// Each payment record is 84 characters, so three make 252.
		List<PaymentData> payments = PaymentData.checkPayments(PAYMENT + PAYMENT + PAYMENT);
		assertEquals(3, payments.size());
		assertEquals("20241231", payments.get(2).getDate_end());
		// toString gives back exactly the characters parsed.
		assertEquals(PAYMENT, payments.get(1).toString());

		PurseData purse = new PurseData(PURSE);
		assertEquals("002500", purse.getBalance());
		assertEquals(PURSE, purse.toString());
	}

	@Test
	public void rejectsBadFields() {
		// A date that is not in the calendar, and an absent last-load date, which only the purse refuses.
		assertThrows(InvalidParamException.class, () -> new PaymentData(PAYMENT.replace("20240101", "20240230")));
		// Only the last-load date is replaced. The expiry was already 00000000 and the purse
		// accepts it.
		assertThrows(InvalidParamException.class, () -> new PurseData(PURSE.replace("20240615", "00000000")));
		// A field that is not a number.
		assertThrows(InvalidParamException.class, () -> new PaymentData("0A" + PAYMENT.substring(2)));
		assertThrows(InvalidParamException.class, () -> new PurseData(PURSE.replace("002500", "0025X0")));
		// Wrong lengths: one payment too few characters, a purse one too many.
		assertThrows(InvalidParamException.class, () -> PaymentData.checkPayments(PAYMENT + PAYMENT + PAYMENT.substring(1)));
		// A purse record is exactly 47 characters.
		assertThrows(InvalidParamException.class, () -> new PurseData(PURSE + "0"));
	}
}
