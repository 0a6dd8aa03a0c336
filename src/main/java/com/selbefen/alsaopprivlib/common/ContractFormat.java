/*
 * Contract formats with integer codes 0 to 3; getContractFormat does a linear search over values()
 * and returns null when no code matches.
 */
package com.selbefen.alsaopprivlib.common;

public enum ContractFormat {

    NONE (0),
    TRIP(1),
    WALLET(2),
    WALLET_RECHARGE (3);

    public int value;

    private ContractFormat(int value) {
        this.value = value;
    }

    public static ContractFormat getContractFormat(int type) {
        for (ContractFormat contractFormat : ContractFormat.values()) {
            if (contractFormat.value == type) {
                return contractFormat;
            }
        }
        return null;
    }
}
