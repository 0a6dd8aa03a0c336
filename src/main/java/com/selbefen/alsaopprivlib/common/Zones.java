/*
 * Fixed, ordered set of fifteen named zones with no attached data.
 */
package com.selbefen.alsaopprivlib.common;

public enum Zones {

	Manufacturer, Issuer, AccessConditions, Protected1, CSC0_RC,
	CTC1, Balance1, UserArea1, CTC2, Balance2, UserArea2, CSC1_RC,
	CSC2_RC, Protected2, CSC_1;

}
