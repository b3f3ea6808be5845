/*
 * Encrypts and decrypts in place with the XXTEA block cipher over 32-bit words, using a 128-bit
 * key given as four ints or sixteen bytes. The byte-array and *Remaining methods copy the input's
 * remaining bytes into a new array. They wrap that array, view it as big-endian ints through
 * asIntBuffer, and run the int routines on the view, so the returned array holds the result. The
 * *Buffer methods change the given buffer itself. Data shorter than two words is returned
 * unchanged.
 */
package com.tallavik.android.nabu.controller.utils;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public final class XxteaCodec {
	
	// The DELTA constant
	private static final int DELTA = 0x9e3779b9;

	public static IntBuffer encryptInts (final IntBuffer buffer, final IntBuffer key) {
		if (key.limit() != 4) {
			throw new IllegalArgumentException("XXTEA needs a 128-bits key");
		}
		// Rounds are 52 / n + 6, so 2 words get 32 rounds and 4 words get 19.
		if (buffer.limit() >= 2) {
			final int n = buffer.limit();
			// Default iterations
			int q = (52 / buffer.limit()) + 6;
			int sum = 0;
			int p = 0;
			int y = buffer.get(n - 1);
			int e = 0;
			int z = 0;
			do {
				sum += DELTA;
				// e and the low bits of p together choose which of the four key words mixes into
				// each word.
				e = (sum >>> 2) & 0x3;
				for(p = 0; p < (n - 1); p++) {
					z = buffer.get(p + 1);
					y = ((y >>> 5 ^ z << 2) + (z >>> 3 ^ y << 4)) ^ ((sum ^ z) + (key.get((p & 3) ^ e) ^ y));
					y += buffer.get(p);
					buffer.put(p, y);
				}
				z = buffer.get(0);
				y = ((y >>> 5 ^ z << 2) + (z >>> 3 ^ y << 4)) ^ ((sum ^ z) + (key.get((p & 3) ^ e) ^ y));
				y += buffer.get(p);
				buffer.put(p, y);
			} while(--q > 0);
		}
		return buffer;
	}
	
	public static ByteBuffer encryptBuffer (final ByteBuffer src, final ByteBuffer key) {
		encryptInts(src.asIntBuffer(), key.asIntBuffer());
		return src;
	}
	
	public static ByteBuffer encryptRemaining (final ByteBuffer src, final ByteBuffer key) {
		final byte[] buffer = new byte[src.limit() - src.position()];
		src.get(buffer);
		return encryptBuffer(ByteBuffer.wrap(buffer), key);
	}
	
	public static byte[] encrypt (final byte[] data, final byte[] key) {
		if ((data == null) || (key == null)) {
			return null;
		}
		return encryptRemaining(ByteBuffer.wrap(data), ByteBuffer.wrap(key)).array();
	}
	
	public static IntBuffer decryptInts (final IntBuffer buffer, final IntBuffer key) {
		if (key.limit() != 4) {
			throw new IllegalArgumentException("XXTEA needs a 128-bits key");
		}
		if (buffer.limit() >= 2) {
			int z = buffer.get(0);
			int y = 0;
			int sum = 0;
			int p = 0;
			final int n = buffer.limit();
			int e = 0;
			// Default iterations
			final int q = (52 / n) + 6;
			// Starts sum at DELTA * q, wrapping in int, and subtracts DELTA after each round.
			// Because DELTA is odd, sum reaches zero after exactly q rounds, the same count
			// encryption used.
			sum = DELTA * q;
			final int last = buffer.limit() - 1;
			do {
				e = (sum >>> 2) & 0x3;
				// Walks the words backwards to undo encryption's forward pass.
				for (p = last; p > 0; p--) {
					y = buffer.get(p - 1);
					z = buffer.get(p) - (((y >>> 5 ^ z << 2) + (z >>> 3 ^ y << 4)) ^ ((sum ^ z) + (key.get((p & 3) ^ e) ^ y)));
					buffer.put(p, z);
				}
				y = buffer.get(last);
				z = buffer.get(0) - (((y >>> 5 ^ z << 2) + (z >>> 3 ^ y << 4)) ^ ((sum ^ z) + (key.get((p & 3) ^ e) ^ y)));
				buffer.put(0, z);
				sum -= DELTA;
			} while (sum != 0);
		}
		return buffer;
	}

	public static ByteBuffer decryptBuffer (final ByteBuffer src, final ByteBuffer key) {
		decryptInts(src.asIntBuffer(), key.asIntBuffer());
		return src;
	}
	
	public static ByteBuffer decryptRemaining (final ByteBuffer src, final ByteBuffer key) {
		final byte[] buffer = new byte[src.limit() - src.position()];
		src.get(buffer);
		return decryptBuffer(ByteBuffer.wrap(buffer), key);
	}
	
	public static byte[] decrypt (final byte[] data, final byte[] key) {
		return decryptRemaining(ByteBuffer.wrap(data), ByteBuffer.wrap(key)).array();
	}
	
}
