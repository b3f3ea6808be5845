package com.tallavik.android.nabu.controller.utils;

import android.content.Context;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

/**
 * The band's payload coding. The session token is the signed-in user's UUID; its 128 bits are the
 * XXTEA key (XxteaCodec) with which notification text is encrypted for the band and the band's
 * flagged fitness packets are decrypted. During pairing the key is handed to the band in a key
 * packet (opcode 0x46), which the band answers with opcode 0x47 carrying the key's Checksum.
 */
public class UuidEncoder {

    /** Key packet written on 3A02: opcode, total length, flags, message number, then the key. */
    private static final byte OPCODE_SET_KEY = 0x46;
    private static final int HEADER_LENGTH = 4;
    private static final int KEY_LENGTH = 16;

    private static UuidEncoder instance;

    private UuidEncoder() {
    }

    public static synchronized UuidEncoder getInstance() {
        if (instance == null) {
            instance = new UuidEncoder();
        }
        return instance;
    }

    /**
     * The 16-byte XXTEA key of a token: the bytes of the UUID it names, most significant first. A
     * token that is not in UUID form is turned into a name-based UUID first. Returns null for an
     * empty token.
     */
    public byte[] deriveKey(String token) {
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(token.trim());
        } catch (IllegalArgumentException e) {
            uuid = UUID.nameUUIDFromBytes(token.getBytes(Charset.forName("UTF-8")));
        }
        return ByteBuffer.allocate(KEY_LENGTH)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }

    /**
     * The key packet written to the band after the PIN, so that the band can decode what the app
     * encrypts with the same token. Returns null for an empty token.
     */
    public byte[] encodePayload(Context context, String sessionToken) {
        byte[] key = deriveKey(sessionToken);
        if (key == null) {
            return null;
        }
        return ByteBuffer.allocate(HEADER_LENGTH + KEY_LENGTH)
                .put(OPCODE_SET_KEY)
                .put((byte) (HEADER_LENGTH + KEY_LENGTH))
                .put((byte) 0x00)
                .put((byte) 0x01)
                .put(key)
                .array();
    }

    /**
     * Decrypts the part of a band packet that follows its header (from offset on) with the key of
     * the session token. The result holds only that part, so its index 0 is data[offset]. Returns
     * null when there is no key or when the part is shorter than one XXTEA block (8 bytes).
     */
    public byte[] decryptPayload(Context context, String sessionToken, byte[] data, int offset) {
        byte[] key = deriveKey(sessionToken);
        if (key == null || data == null || offset < 0 || data.length - offset < 8) {
            return null;
        }
        return XxteaCodec.decrypt(Arrays.copyOfRange(data, offset, data.length), key);
    }
}
