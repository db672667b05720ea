package com.galsario.streamer.utils;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.BitSet;

/**
 * <pre>
 *
 * Utilities for {@link BitSet}. Mainly contain conversion util of this class
 *
 * </pre>
 *
 */
public class BitSetUtils {

    /**
     * Convert binary string to {@link BitSet}
     * <p>the argument is big-endian, the least significant bit is char at length()-1
     * and store the value of the bit</p>
     *
     * @param str the most significant bit is char 0.
     */
    @VisibleForTesting
    public static BitSet fromBinaryString(String str) throws Exception {
        // An empty string returns null, not an empty BitSet.
        if (str == null || str.length() == 0) {
            return null;
        }

        BitSet bitSet = new BitSet();
        int length = str.length();
        for (int i = 0; i < length; i++) {
            // Bit i is read from the end of the string, so "110" sets bits 1 and 2.
            char bit = str.charAt(length - i - 1);
            // is not '1' will treat as '0', because {@link BitSet} default value == false
            if (bit == '1') {
                bitSet.set(i, true);
            }
        }

        return bitSet;
    }


    /**
     * Convert bitSet to byte[]<br/>
     * if the bit is in the range of {@link BitSet#size()} it will store the
     * bit value in byte[], the last byte holds bit7 .. bit0
     *
     * @return byte[] will return null if bitSet == null
     */
    @VisibleForTesting
    public static byte[] toByteArray(BitSet bitSet) {
        if (bitSet == null) {
            return null;
        }

        // create a byte array size fit bitSet
        byte[] bytes = new byte[bitSet.size() / Byte.SIZE];

        // The array is sized from size(), the allocated capacity, not length(), so zero bytes can
        // lead the output.
        for (int i = 0; i < bitSet.size(); i++) {
            int byteIndex = i / Byte.SIZE;              // origin byte index where the bit will store.
            int bitOffset = i % Byte.SIZE;

            // store 'ith' bit value into byteIndex byte's bitOffset's bit, and reserve all other bit value
            byte[] arr = bytes;
            // Bytes are filled from the end, so bits 0-7 land in the last byte. Bit 9 sets 0x02 in
            // the second-to-last byte.
            int index = arr.length - byteIndex - 1;
            arr[index] = (byte) (bytes[index] | ((bitSet.get(i) ? 1 : 0) << bitOffset));
        }
        return bytes;
    }

    @VisibleForTesting
    public static String bitSetToHexString(BitSet bitSet) {
        if (bitSet == null) {
            return null;
        }

        String hex = null;
        byte[] bytes = toByteArray(bitSet);
        if (bytes != null) {
            // Hex comes from toByteArray, so any leading zero bytes appear in it.
            hex = HexUtils.toHexCompact(bytes);
        }
        return hex;
    }

    /**
     * Convert byte[] to a binary string
     *
     *              e.g {0x23, 0x32}, return 0010001100110010
     * @param bytes array of bytes
     * @return bit string, null if bytes is null or empty
     */
    @VisibleForTesting
    public static String bytesToBinaryString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuffer binary = new StringBuffer();

        for (byte b : bytes) {
            binary.append(BitSetUtils.byteToBinaryString(b));
        }
        return binary.toString();
    }

    /**
     * Convert byte[] to {@link BitSet}
     * <p>the bytes are big-endian, the last byte holds bit7 .. bit0 of the {@link BitSet}</p>
     *
     * e.g byte[] = {0xff, 0xff}, convert it to {@link BitSet} = 1111 1111 1111 1111
     *
     * @param bytes array of bytes
     * @return {@link BitSet}, null if bytes is null or empty
     */
    @VisibleForTesting
    public static BitSet fromByteArray(byte[] bytes) throws Exception {

        if (bytes == null || bytes.length == 0) {
            return null;
        }

        BitSet output = new BitSet();
        int totalBits = bytes.length;

        for (int i = 0; i < bytes.length; i++) {
            // The array is walked from the last byte, so {0x01, 0x00} sets bit 8. totalBits holds
            // the byte count.
            byte b = bytes[totalBits - i - 1];
            for (int j = 0; j < 8; j++) {
                //extract each bit
                byte bit = (byte) ((b >> j) & 1);

                if (bit == 1) {
                    output.set(8 * i + j, true);
                }
            }
        }
        return output;
    }

    @VisibleForTesting
    public static String byteToBinaryString(byte b) {
        // Masking with 0xFF stops sign extension, and padding keeps 8 digits: 0x05 gives
        // "00000101" and (byte) 0x80 gives "10000000".
        return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(
                ' ', '0');
    }

    /**
     * Returns the value of the bit with the specified index
     */
    public static boolean getBit(@NonNull BitSet bitSet, int bitIndex) {
        return bitSet.get(bitIndex);
    }

    /**
     * <p>translate hex string to binary string</p>
     *
     * @param hex hex string
     * @return binary string, null if hex is null or empty
     */
    @VisibleForTesting
    public static String hexStringToBinary(String hex) throws Exception {
        if (hex == null || hex.length() == 0) {
            return null;
        }

        byte[] bytes = HexUtils.hexToBytes(hex);
        return bytesToBinaryString(bytes);
    }

    public static String toHexString(BitSet bitSet) {
        return bitSetToHexString(bitSet);
    }

    public static int toInt(BitSet bitSet) {
        int bits = 0;
        // Only bits 0-31 are read, and bit 31 makes the result negative.
        for (int i = 0; i < Integer.SIZE; i++) {
            if (bitSet.get(i)) {
                bits |= (1 << i);
            }
        }
        return bits;
    }

    public static int toIntRange(BitSet bitSet, int rangStart, int rangeEnd) {
        int bits = 0;
        // Both ends are inclusive, and result bit 0 is rangStart. Range 4..7 with bit 5 set gives
        // 2. Keep the span within 32 bits, because int shifts use j modulo 32.
        for (int i = rangStart, j = 0; i <= rangeEnd; i++, j++) {
            if (bitSet.get(i)) {
                bits |= (1 << j);
            }
        }
        return bits;
    }

    public static long toLong(BitSet bitSet) {
        long bits = 0;
        for (int i = 0; i < Long.SIZE; i++) {
            if (bitSet.get(i)) {
                bits |= (1L << i);
            }
        }
        return bits;
    }

    public static BitSet fromInt(int value) {
        BitSet bitSet = new BitSet(Integer.SIZE);
        int offset = 0;
        int t = value;
        while (t != 0) {
            if ((t & 1) != 0) {
                bitSet.set(offset);
            }
            // The unsigned shift lets negative values reach zero, so -1 sets all 32 bits.
            t >>>= 1;
            offset++;
        }
        return bitSet;
    }

    public static BitSet fromLong(long value) {
        BitSet bitSet = new BitSet(Long.SIZE);
        int offset = 0;
        long t = value;
        while (t != 0) {
            if ((t & 1) != 0) {
                bitSet.set(offset);
            }
            // The unsigned shift lets negative values end the loop, so -1L sets all 64 bits.
            t >>>= 1;
            offset++;
        }
        return bitSet;
    }

    public static BitSet fromHexString(@Nullable String hex) {
        if (hex == null) {
            return null;
        }

        // Every "0x" or "0X" is removed wherever it occurs, not only as a prefix.
        String newHex = hex.replaceAll("0x", "");
        newHex = newHex.replaceAll("0X", "");

        try {
            byte[] bytes = HexUtils.hexToBytes(newHex);
            return fromByteArray(bytes);
        } catch (Exception e) {
            // Any parse failure gives null instead of throwing.
            return null;
        }
    }
}
