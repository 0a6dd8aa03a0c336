/*
 * Maps integer operation codes to named constants and back. Each constant carries its code in the
 * public value field. getType finds a constant by a linear search of values() in declaration
 * order.
 */
package com.selbefen.alsaopprivlib.common;

public enum OperationTypes {

	ALSAPLUS (15),   
	GENERICA (31),  
	GENERIC_PAY (33), 
	PENSIONISTA (41),
	JANDALUCIA (43),									
	JANDALUCIA2 (30),

	BALANCE_GEN (51),  
	CANT_SALDO (52),    
	BALANCE_AB (61),    
	
	CHARGE_GEN (73),   
	CHARGE_AB (83),   
	
	SOBREESCR_GEN (87),
	SOBREESCR_AB (89),
	
	CAN_READ_BALANCE(20),
	CAN_READ_CONTRACT(22),
	CAN_CHARGE_WALLET(24),
	CAN_CHARGE_TRIP(26),
	PAY_TRIP(28),
	PAY_WALLET(30),
	CAN_CUSTOMIZATION(24); //same as CAN_CHARGE_WALLET

	public int value;

	OperationTypes(int value) {
		this.value = value;
	}

	/**
	 * Returns the first constant whose value matches, or null if none does. Codes are shared, so
	 * getType(30) yields JANDALUCIA2, never PAY_WALLET, and getType(24) yields CAN_CHARGE_WALLET,
	 * never CAN_CUSTOMIZATION. A null argument throws NullPointerException when it is unboxed for
	 * the comparison.
	 */
	public static OperationTypes getType(Integer type) {
		for (OperationTypes m: OperationTypes.values()) {
			if (m.value == type)
				return m;
		}
		return null;
	}

}
