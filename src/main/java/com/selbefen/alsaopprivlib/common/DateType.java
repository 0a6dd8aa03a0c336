/*
 * Three date kinds coded 0 to 2; getDateType takes a primitive int, so it cannot fail on null and
 * returns null for unknown codes.
 */
package com.selbefen.alsaopprivlib.common;

public enum DateType {

    TF_VENTA (0),
    TF_ACTIVACION(1),
    TF_CADUCIDAD(2);

    public int value;

    private DateType(int value) {
        this.value = value;
    }

    public static DateType getDateType(int type) {
        for (DateType dateType : DateType.values()) {
            if (dateType.value == type) {
                return dateType;
            }
        }
        return null;
    }
}
