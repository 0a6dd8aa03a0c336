package com.selbefen.alsaopprivlib.common;

import java.util.BitSet;
import java.util.Calendar;

/**
 * Static helpers for packed card fields. Nothing checks array lengths, so an array shorter than
 * the layout reads throws ArrayIndexOutOfBoundsException.
 */
public class CantabriaUtils {

    /**
     * This method gets the short date  YY.MM.DD : 16 bits [YYYYYYYMMMMDDDDD]
     * @param dateBytes
     */
    public static DateTime getDate(byte[] dateBytes) {
        DateTime date = new DateTime();
        // Bit positions assume Utils.byteMask keeps the low eight bits. Year is byte 0 bits 0-6.
        // Month is byte 1 bits 0-2 above byte 0 bit 7. Day is byte 1 bits 3-7. So {0x98, 0x7A}
        // gives year 24, month 5, day 15.
        date.year = ((dateBytes[0] << 1) & Utils.byteMask) >>> 1; //0 ... 127
        date.month = ((dateBytes[1] << 5) & Utils.byteMask) >>> 4 | ((dateBytes[0] & Utils.byteMask) >>> 7); //1 ... 12
        date.day = (dateBytes[1] & Utils.byteMask) >>> 3; //1 ... 31
        return date;
    }

    /**
     * This method gets the short date with time YY.MM.DD HR:MIN: 32 bits
     * [YYYYYYYMMMMDDDD]D[HHHHHMMMMMMSSSSS]SSS
     * @param dateBytes
     */
    public static DateTime getDateTime(byte[] dateBytes) {
        DateTime dateTime = new DateTime();
        dateTime.year = ((dateBytes[0] << 1) & Utils.byteMask) >>> 1; //0 ... 127
        dateTime.month = ((dateBytes[1] << 5) & Utils.byteMask) >>> 4 | ((dateBytes[0] & Utils.byteMask) >>> 7); //1 ... 12
        dateTime.day = (dateBytes[1] & Utils.byteMask) >>> 3; //1 ... 31
        // Hour is byte 2 bits 0-4. Minute puts byte 3 bits 0-2 above byte 2 bits 5-7.
        dateTime.hour = ((dateBytes[2] << 3) & Utils.byteMask) >>> 3; //0 ... 23
        dateTime.min = ((dateBytes[3] << 5) & Utils.byteMask) >>> 2 |
                (dateBytes[2] & Utils.byteMask) >>> 5; //0 ... 59
        return dateTime;
    }

    public static String toBinary(byte bytes) {
        byte[] arrBytes = new byte[1];
        arrBytes[0] = bytes;
        // Renders the byte most significant bit first, e.g. 0x05 gives "00000101". The & 0x80
        // makes sign extension irrelevant.
        StringBuilder sb = new StringBuilder(arrBytes.length * Byte.SIZE);
        for (int i = 0; i < Byte.SIZE * arrBytes.length; i++)
            sb.append((arrBytes[i / Byte.SIZE] << i % Byte.SIZE & 0x80) == 0 ? '0' : '1');
        return sb.toString();
    }

    /**
     * This method gets the short date:
     * YY.MM.DD HR.MIN : 32 bits = [  YYYYMMMM RDDDDHHH HMMMMMMO OOOOOOOO ]
     * @param dateBytes [4]byte
     */
    public static DateTime getDateTime4offset(byte[] dateBytes) {
        DateTime dateTime = new DateTime();
        // Fields are read low bit first across the bytes. Year is byte 0 bits 4-7 plus byte 1 bits
        // 0-2. Month is byte 1 bits 3-6. Day is byte 1 bit 7 plus byte 2 bits 0-3. Hour is byte 2
        // bits 4-7 plus byte 3 bit 0. Minute is byte 3 bits 1-6.
        dateTime.year = (dateBytes[0] & Utils.byteMask) >>> 4 |
                ((dateBytes[1] << 5) & Utils.byteMask) >>> 1; //0 ... 63
        dateTime.month = ((dateBytes[1] << 1) & Utils.byteMask) >>> 4; //1 ... 12
        dateTime.day = (dateBytes[1] & Utils.byteMask) >>> 7 |
                ((dateBytes[2] << 4) & Utils.byteMask) >>> 3; //1 ... 31
        dateTime.hour = (dateBytes[2] & Utils.byteMask) >>> 4 |
                ((dateBytes[3] << 7) & Utils.byteMask) >>> 3; //0 ... 23
        dateTime.min = ((dateBytes[3] << 1) & Utils.byteMask) >>> 2; //0 ... 59
        return dateTime;
    }

    /**
     * This method gets the short date for Decade card:
     * YY12  Decade month DD day HR hour MIN min : 16 bits [YYYY1234||ddddHHHH||hMMMMMMOO]
     * @param dateBytes [3]byte: 00..20
     */
    public static DateTime getDateTimeDec(byte[] dateBytes) {
        DateTime dateTime = new DateTime();

        // decadeMonth is byte 0 bits 0-6. Day is byte 1 bits 0-3 over byte 0 bit 7. Hour is byte 2
        // bit 0 over byte 1 bits 4-7. Minute is byte 2 bits 1-6. Year and month stay unset.
        dateTime.decadeMonth = extractBitRange(dateBytes[0], 0, 7);
        dateTime.day = sumBitRange(extractBitRange(dateBytes[1], 0, 4), 1,
                extractBitRange(dateBytes[0], 7, 1));
        dateTime.hour = sumBitRange(extractBitRange(dateBytes[2], 0, 1), 4,
                extractBitRange(dateBytes[1], 4, 4));
        dateTime.min = extractBitRange(dateBytes[2], 1, 6);
        return dateTime;
    }

    public static boolean checkCoherenceDate(DateTime date) {
        // Only ranges are checked: year is ignored and day 31 passes for every month.
        if ((1 <= date.day && date.day <= 31) && (1 <= date.month && date.month <= 12))
            return true;
        else
            return false;
    }

    /**
     * The activation date can't be taken from the future
     * @param date
     * @return
     */
    public static boolean checkActivationDate(DateTime date) {
        // Year is cut to two digits to match the decoded year fields. Calendar.MONTH is
        // zero-based, hence + 1.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR) % 100;
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Compares year, then month, then day; a date equal to today passes.
        return (date.year <= currentYear &&
                (date.year != currentYear || date.month <= currentMonth) &&
                (date.year != currentYear || date.month != currentMonth || date.day <= currentDay));
    }

    /**
     * The expiration date can't be taken from the past
     * @param date
     * @return
     */
    public static boolean checkExpiryDate(DateTime date) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR) % 100;
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Unlike the activation check, the day comparison is strict, so an expiry date equal to
        // today returns false.
        return (date.year >= currentYear &&
                (date.year != currentYear || date.month >= currentMonth) &&
                (date.year != currentYear || date.month != currentMonth || date.day > currentDay));
    }

    //get the input byte x and reverse it.
    public byte reverseBitsByte(byte x) {
        // Each pass moves bit 0 of x to position 7-k. The byte shift sign-extends, but only the
        // low bit is read. Byte wraparound in += keeps the bit pattern, so 0x0F gives 0xF0 and
        // 0x01 gives 0x80 (-128).
        int intSize = 8;
        byte y = 0;
        for(int position=intSize-1; position>=0; position--){
            y+=((x&1)<<position);
            x>>=1;
        }
        return y;
    }

    /**
     * BitSet.size() is allocated capacity, not length(), so trailing clear bits become zero ints.
     * Bit i*32+j lands in bit j of element i.
     */
    static int[] bits2Ints(BitSet bs){
        int[] temp = new int[bs.size()/32 ];
        int i = 0;
        for(i = 0; i < temp.length; i++)
            for(int j = 0; j < 32; j++)
                if(bs.get(i * 32 + j))
                    temp[i] |= 1 << j;
        return temp;
    }

    /**
     * Returns nrBits bits starting offset bits from the right, e.g. extractSub(0xABCD, 8, 4) is
     * 0xBC. nrBits must stay below 64: 1L << 64 is 1L, which makes the mask 0.
     */
    public static  long extractSub(long l, int nrBits, int offset) {
        long rightShifted = l >>> offset;
        long mask = (1L << nrBits) - 1;
        return rightShifted & mask;
    }

    /**
     * This method extracts a range of bits from byte and return them as byte
     * @param data  value
     * @param startingPos    first bit
     * @param offset    number of bits
     * @return  part of data
     */
    public static byte extractBitRange(byte data, int startingPos, int offset) {
        // Returns 0 when startingPos+offset is negative or at least 16. Otherwise bits from
        // startingPos come back right-aligned, and the byte cast drops the high sign bits. With
        // offset of 7 or less the result is never negative.
        if (startingPos+offset <0 || startingPos+offset >=16) return 0;
        return (byte)((data >> startingPos) & ~(0xFF << offset));
    }

    /**
     * This method adds two bytes to form only one
     * @param data  byte1
     * @param shiftLeft byte1 shift
     * @param lowBits   byte2
     * @return data and lowBits merged
     */
    public static int sumBitRange(byte data, int shiftLeft, byte lowBits) {
        if (shiftLeft > 0) {
            // Bytes widen with sign extension before the OR, so lowBits must be non-negative or
            // every high bit gets set.
            return (data << shiftLeft)| lowBits;
        } else {
            return data |lowBits;
        }
    }

    public static int getBitSeqAsInt(byte[] bytes, int offset, int len){
        // Bits are numbered from the top bit of bytes[0]. lookup[len] keeps the low len bits, so
        // len is at most 24. With {0x12, 0x34}, offset 4 and len 8, the two-byte path yields 0x23.
        int[] lookup = new int[] { 0x0000, 0x0001, 0x0003, 0x0007, 0x000f, 0x001f, 0x003f, 0x007f, 0x00ff, 0x01ff, 0x03ff, 0x07ff, 0x0fff, 0x1fff, 0x3fff, 0x7fff, 0xffff,
                0x1ffff, 0x3ffff, 0x7ffff, 0xfffff, 0x1fffff, 0x3fffff, 0x7fffff, 0xffffff };
        int value = 0;
        int byteIdx = offset / Byte.SIZE;
        int bitIdx = offset % Byte.SIZE;
        if (bitIdx + len > Short.SIZE)    // numbers bridges 3 bytes byte[]
        {
            int val = ((bytes[byteIdx] << 16) | ((bytes[byteIdx + 1] & Utils.byteMask) << 8) | (bytes[byteIdx + 2] & Utils.byteMask));
            val = val >> (Short.SIZE + Byte.SIZE - bitIdx - len);
            int mask = lookup[len];
            value = val & mask;
        } else if (bitIdx + len > Byte.SIZE)    // numbers bridges 2 bytes byte[]
        {
            int val = ((bytes[byteIdx ] << 8 )| (bytes[byteIdx+1] & Utils.byteMask) );
            val = val >> (Short.SIZE - bitIdx-len);
            int mask = lookup[len];
            value = val & mask;
        } else
        {
            value = bytes[byteIdx] >> (Byte.SIZE - bitIdx - len);   //shift right most bits out
            int mask = lookup[len];
            value = value & mask;
        }
        return value;
    }

    public static int getReverseBitSeqAsInt(byte[] bytes, int offset, int len){
        // Bits are numbered from the low bit of bytes[0], with later bytes holding higher bits.
        // len ranges 0 to 32. With {0x34, 0x12}, offset 4 and len 8, the result is 0x23.
        int[] lookup = new int[] { 0x0000, 0x0001, 0x0003, 0x0007, 0x000f, 0x001f,
                0x003f, 0x007f, 0x00ff, 0x01ff, 0x03ff, 0x07ff, 0x0fff, 0x1fff,
                0x3fff, 0x7fff, 0xffff, 0x1ffff, 0x3ffff,
                0x7ffff, 0xfffff, 0x1fffff, 0x3fffff, 0x7fffff,
                0xffffff, 0x1ffffff, 0x3ffffff, 0x7ffffff,
                0xfffffff, 0x1fffffff, 0x3fffffff, 0x7fffffff, 0xffffffff };
        int value = 0;
        int byteIdx = offset / Byte.SIZE;
        int bitIdx = offset % Byte.SIZE;
        // The top byte is not masked: its sign-extension bits land above len and lookup[len]
        // clears them.
        if (bitIdx + len > Byte.SIZE*2 + Short.SIZE)    // numbers bridges 5 bytes byte[]
        {
            value = ((bytes[byteIdx + 4] << (Byte.SIZE*2 + Short.SIZE - bitIdx)) |
                    ((bytes[byteIdx + 3] & Utils.byteMask) << (Byte.SIZE + Short.SIZE - bitIdx)) |
                    ((bytes[byteIdx + 2] & Utils.byteMask) << (Short.SIZE - bitIdx)) |
                    ((bytes[byteIdx + 1] & Utils.byteMask) << (Byte.SIZE - bitIdx)) |
                    ((bytes[byteIdx]  & Utils.byteMask) >>> bitIdx) ) & lookup[len] ;
        }
        else if (bitIdx + len > Byte.SIZE + Short.SIZE)    // numbers bridges 4 bytes byte[]
        {
            value = ((bytes[byteIdx + 3] << (Byte.SIZE + Short.SIZE - bitIdx)) |
                    ((bytes[byteIdx + 2] & Utils.byteMask) << (Short.SIZE - bitIdx)) |
                    ((bytes[byteIdx + 1] & Utils.byteMask) << (Byte.SIZE - bitIdx)) |
                    ((bytes[byteIdx]  & Utils.byteMask) >>> bitIdx) ) & lookup[len] ;
        }
        else if (bitIdx + len > Short.SIZE)    // numbers bridges 3 bytes byte[]
        {
            value = ((bytes[byteIdx + 2] << ( Short.SIZE - bitIdx)) |
                    ((bytes[byteIdx + 1] & Utils.byteMask) << (Byte.SIZE - bitIdx)) |
                    ((bytes[byteIdx]  & Utils.byteMask) >>> bitIdx) ) & lookup[len] ;
        } else if (bitIdx + len > Byte.SIZE)    // numbers bridges 2 bytes byte[]
        {
            value = ((bytes[byteIdx +1] << (Byte.SIZE-bitIdx)) | (bytes[byteIdx]&Utils.byteMask) >>> bitIdx) & lookup[len] ;
        } else
        {
            value = ((bytes[byteIdx]  & Utils.byteMask) >>> bitIdx) & lookup[len] ;
        }
        return value;
    }

    /**
     * This method returns a bit sequence contained in provided byte[]
     * @param bytes     input array
     * @param offset    offset
     * @param len       read length
     * @return bit sequence
     */
    public static String getBitSequence(byte[] bytes, int offset, int len){
        int byteIdx = offset / Byte.SIZE;
        int bitIdx = offset % Byte.SIZE;
        int index = 0;
        StringBuilder bitSequence = new StringBuilder();
        // Bits are read most significant first; {0xA5} with offset 2 and len 4 gives "1001". If
        // the array ends first, the string is shorter than len.
        for (int idx = byteIdx; idx < bytes.length; idx++, bitIdx=0)
        {
            for (int shift = (1 << (Byte.SIZE - 1 - bitIdx)); shift > 0; shift >>=1, bitIdx++)
            {
                // break leaves only the inner loop; each later byte breaks at once, so the outer
                // loop runs to the array end.
                if (index==len) break;
                if ((bytes[idx] & shift) == 0)
                    bitSequence.append('0');
                else
                    bitSequence.append('1');
                index++;
            }
        }
        return bitSequence.toString();
    }

    /**
     * This method removes trailing zeros substring
     * @param str   String with trailing zeros
     * @return String without zeros
     */
    public static String trimZeros(String str) {
        // indexOf(0) looks for the NUL character, not '0'. Everything from the first NUL on is
        // dropped, including non-NUL characters.
        int pos = str.indexOf(0);
        return (pos  == -1)? str : str.substring(0, pos);
    }

    public static int getRechargeBlock(int emissionContractSector) {
        // Only sectors 0xA to 0xC map to a block (52 to 54); -1 marks any other sector and is not
        // a block number.
        switch (emissionContractSector) {
            case 0xa:
                return 52;
            case 0xb:
                return 53;
            case 0xc:
                return 54;
            default:
                return -1;
        }
    }
}
