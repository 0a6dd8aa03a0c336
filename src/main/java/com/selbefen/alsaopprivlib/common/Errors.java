/*
 * Holds the library's numeric error codes as public int constants, numbered 1 through 44 with no
 * gaps and no repeats, so each code identifies one condition. They are compile-time constants, so
 * other classes copy the values in when they are compiled, and changing a number means recompiling
 * every class that uses it.
 */
package com.selbefen.alsaopprivlib.common;

public class Errors {

    /**
     * No constant uses 0, so 0 cannot be mistaken for any error listed here.
     */
    public static final int ERR_RESPONSE_BUFFER = 1;
    public static final int ERR_INVALID_PARAMETER = 2;
    public static final int ERR_SEND_APDU = 3;
    public static final int ERR_ABSENT_CARD = 4;
    public static final int ERR_ENCRYPT = 5;
    public static final int ERR_GENERATE_KEY = 6;
    public static final int ERR_READ_CARD_FILE = 7;
    public static final int ERR_BAD_CARD = 8;
    public static final int ERR_CARD_EXPIRED = 9;
    public static final int ERR_READ_CARD_ATR = 10;
    public static final int ERR_CARD_NOT_SUPPORT = 11;
    public static final int ERR_CARD_READER = 12;
    public static final int ERR_NOT_PAIR_DEVICE = 13;
    public static final int ERR_CONNECT_DEVICE = 14;
    public static final int ERR_ENABLE_BLUETOOTH = 15;
    public static final int ERR_TIMEOUT_CARD = 16;
    public static final int ERR_MIFARE_NOT_SUPPORTED = 17;
    public static final int ERR_NFC_NOT_SUPPORTED = 18;
    public static final int ERR_FUTURE_ACTIVACION = 19;
    public static final int ERR_INCOHERENT_DATE = 20;
    public static final int ERR_COUNTRY_CODE_INVALID = 21;
    public static final int ERR_REGION_CODE_INVALID = 22;
    public static final int ERR_APPLICATION_CODE_INVALID = 23;
    public static final int ERR_CHECKSUM_INVALID = 24;
    public static final int ERR_ENABLE_NFC = 25;
    public static final int ERR_ACTIVATION_FLAG_OFF = 26;
    public static final int ERR_GET_TAG = 27;
    public static final int ERR_INSUFFICIENT_BALANCE = 28;
    public static final int ERR_CARD_SPECIAL_FLAG_NOT_ACTIVATED = 29;
    public static final int ERR_DISTINCT_OP_START_END_FLAGS = 30;
    public static final int ERR_WALLET_VALUE_NOT_VALID = 31;
    public static final int ERR_CARD_NOT_INITIALIZED = 32;
    public static final int ERR_TAG_LOST = 33;
    public static final int ERR_CARD_ALREADY_CUSTOMIZED = 34;
    public static final int ERR_CONTRACT_OPERATOR_INVALID = 35;
    public static final int ERR_ALL_CONTRACT_ARE_FULL = 36;
    public static final int ERR_ARGUMENTS_BAD_FORMAT = 37;
    public static final int ERR_INVALID_AMOUNT = 38;
    public static final int ERR_RECHARGE_ALREADY_EXITS = 39;
    public static final int ERR_CARD_INACTIVATE = 40;
    public static final int ERR_CARD_CESSATION = 41;
    public static final int ERR_CARD_BLACKLIST = 42;
    public static final int ERR_INCONSISTENT_DATA = 43;
    /**
     * This is the highest code, so a new error would take 45 to keep the numbers unique and
     * consecutive.
     */
    public static final int ERR_OPERATION_NOT_SUPPORT = 44;
}
