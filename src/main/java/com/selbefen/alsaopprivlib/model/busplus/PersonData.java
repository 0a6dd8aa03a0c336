package com.selbefen.alsaopprivlib.model.busplus;

/**
 * The pensioner's data as read from the card, each field as the card's bytes.
 */
public class PersonData {

	/**
	 * Every field is null until its setter runs. The arrays are stored and returned as they are,
	 * not copied.
	 */
	private byte[] header;
	private byte[] dni;
	private byte[] discount;
	private byte[] name;

	public byte[] getHeader() {
		return header;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}

	public byte[] getDni() {
		return dni;
	}

	public void setDni(byte[] dni) {
		this.dni = dni;
	}

	public byte[] getDiscount() {
		return discount;
	}

	public void setDiscount(byte[] discount) {
		this.discount = discount;
	}

	public byte[] getName() {
		return name;
	}

	public void setName(byte[] name) {
		this.name = name;
	}
}
