/*
 * Contract states carry the integer codes 0 to 4.
 */
package com.selbefen.alsaopprivlib.common;

public enum ContractState {

    INVALID (0),
    CHARGED(1),
    ACTIVATED(2),
    BLACKLIST(3),
    CANCELED(4);

    public int value;

    private ContractState(int value) {
        this.value = value;
    }

    /**
     * Linear search over values(); an unknown code gives null, and a null Integer throws
     * NullPointerException on unboxing.
     */
    public static ContractState getContractState(Integer type) {
        for (ContractState state : ContractState.values()) {
            if (state.value == type) {
                return state;
            }
        }
        return null;
    }
}
