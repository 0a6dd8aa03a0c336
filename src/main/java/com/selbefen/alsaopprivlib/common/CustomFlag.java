/*
 * Customization levels coded 0 to 3; code 3 names the combination of codes 1 and 2, and 1 | 2
 * equals 3.
 */
package com.selbefen.alsaopprivlib.common;

public enum CustomFlag {
    NOT_CUSTOMIZED (0),
    CUSTOMIZED_WITH_PUBLIC_DATA(1),
    CUSTOMIZED_WITH_EMPLOYEE_PRIVATE_DATA(2),
    CUSTOMIZED_WITH_PUBLIC_AND_EMPLOYEE_PRIVATE_DATA (3);

    public int value;

    private CustomFlag(int value) {
        this.value = value;
    }

    /**
     * Returns null for an unknown code; a null argument fails on unboxing.
     */
    public static CustomFlag getCustomFlag(Integer type) {
        for (CustomFlag customFlag : CustomFlag.values()) {
            if (customFlag.value == type) {
                return customFlag;
            }
        }
        return null;
    }
}
