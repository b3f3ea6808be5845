/*
 * Converts between ints and big-endian byte arrays of two to four bytes, and renders byte arrays
 * as uppercase hex or UTF-8 text. The 16- and 24-bit decoders mask every byte with 0xFF, so bytes
 * above 0x7F count as unsigned.
 */
package com.tallavik.android.nabu.base.util;

import java.io.UnsupportedEncodingException;

public class ByteUtils {

    /**
     * Keeps only the low 16 bits, so 0x12345 gives {0x23, 0x45}; toBytes24 likewise keeps the low
     * 24.
     */
    public static byte[] toBytes16(int i) {
        byte[] result = new byte[2];

        result[0] = (byte) ((i >> 8) & 0xFF);
        result[1] = (byte) (i & 0xFF);

        return result;
    }

    public static byte[] toBytes24(int i) {
        byte[] result = new byte[3];

        result[0] = (byte) ((i >> 16) & 0xFF);
        result[1] = (byte) ((i >> 8) & 0xFF);
        result[2] = (byte) (i & 0xFF);

        return result;
    }

    public static int toUnsigned16(byte b1, byte b2) {
        return (b1 & 0xFF) << 8 | (b2 & 0xFF);
    }

    public static int bytesToInt16(byte bytes[]) {
        int val = ((bytes[0] & 0xFF) << 8);

        val = val | (bytes[1] & 0xFF);

        return val;
    }

    public static int bytesToInt24(byte bytes[]) {
        int val = ((bytes[0] & 0xFF) << 16);
        val = val | ((bytes[1] & 0xFF) << 8);

        val = val | (bytes[2] & 0xFF);

        return val;
    }

    public static int bytesToInt32(byte bytes[]) {
        // The first byte is not masked, but the shift by 24 discards its sign-extension bits. So
        // {0xFF, 0, 0, 1} gives -16777215, the same result masking would give.
        int val = (bytes[0] << 24);
        val = val | ((bytes[1] & 0xFF) << 16);
        val = val | ((bytes[2] & 0xFF) << 8);

        val = val | (bytes[3] & 0xFF);

        return val;
    }

    public static int bytesToInt(byte bytes[]) {
        // Only arrays of two to four bytes are decoded; a single byte, an empty array, or more
        // than four bytes all return 0.
        if (bytes.length == 1) {
            return 0;
        } else if (bytes.length == 2) {
            return bytesToInt16(bytes);
        } else if (bytes.length == 3) {
            return bytesToInt24(bytes);
        } else if (bytes.length == 4) {
            return bytesToInt32(bytes);
        }
        return 0;
    }


    public static String toHexString(byte value[]) {
        StringBuilder cvStringBuilder = new StringBuilder();
        if (value != null) {
            for (byte byteChar : value) {
                // Writes two uppercase digits per byte, so {0x0A, 0xFF} gives "0AFF"; a null array
                // gives "".
                cvStringBuilder.append(String.format("%02X", byteChar));
            }

        }
        return cvStringBuilder.toString();
    }

    public static String toUtf8String(byte value[]) {

        String s = "";
        try {
            s = new String(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }
}
