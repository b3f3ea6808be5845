package com.tallavik.android.nabu.controller.utils;

public class Checksum {

    // XORs the first 16 bytes, pairwise, into a two-byte value seeded with 0x55 0xAA
    public static byte[] computeChecksum(byte[] src) {
        byte[] ret = null;
        try {
            ret = new byte[2];
            ret[0] = 0x55;
            ret[1] = (byte) 0xaa;

            // A src shorter than 16 bytes throws inside the try, so the method returns null
            // instead of propagating.
            for (int i = 0; i < 8; i++) {
                ret[0] ^= src[i * 2]; //left
                ret[1] ^= src[i * 2 + 1]; //right
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

}
