package com.selbefen.alsaopprivlib.common;

/**
 * A date and time as the card blocks store it. The year is kept as given; the blocks keep two
 * digits. decadeMonth is used by the decade dates of the movement history.
 */
public class DateTime {

	public int year;
	public int month;
	public int day;
	public int hour;
	public int min;
	public int decadeMonth;

	public DateTime() {
	}

	/**
	 * hour, min and decadeMonth stay 0.
	 */
	public DateTime(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int getYear() {
		return year;
	}
}
