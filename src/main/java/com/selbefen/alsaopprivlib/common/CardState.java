/*
 * Maps fixed integer codes 0 to 3 to card states and back.
 */
package com.selbefen.alsaopprivlib.common;

public enum CardState {

    INVALID (0),
    ACTIVATED(1),
    CANCELED(2),
    BLACKLIST(3);

    public int value;

    private CardState(int value) {
        this.value = value;
    }

    /**
     * Unmatched codes give null, and a null argument throws NullPointerException when it is
     * unboxed for the comparison.
     */
    public static CardState getCardState(Integer type) {
        for (CardState cardState : CardState.values()) {
            if (cardState.value == type) {
                return cardState;
            }
        }
        return null;
    }
}
