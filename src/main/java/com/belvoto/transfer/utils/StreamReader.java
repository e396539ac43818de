/*
 * Converts integers to little-endian bytes, and reads little-endian values from a wrapped stream
 * or skips over its bytes.
 */
package com.belvoto.transfer.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamReader {
	public final InputStream stream;

	public StreamReader(InputStream stream) {
		this.stream = stream;
	}

	/**
	 * Byte i holds bits 8i to 8i+7, least significant first, so toBytes(0x0102, 2) gives {0x02,
	 * 0x01}.
	 */
	public static byte[] toBytes(long value, int size) {
		byte[] bytes = new byte[size];

		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (value >> (8 * i));
		}

		return bytes;
	}

	public static byte[] longToBytes(long value) {
		return toBytes(value, 8);
	}

	public static byte[] intToBytes(int value) {
		return toBytes(value, 4);
	}

	/**
	 * Rebuilds a value from numBytes bytes with the first byte lowest, so bytes 0x02, 0x01 give
	 * 0x0102; reaching end of stream before numBytes throws EOFException.
	 */
	public long readLittleEndian(int numBytes) throws IOException {
		long value = 0;

		for (int i = 0; i < numBytes; i++) {
			int b = stream.read();
			if (b == -1) {
				throw new EOFException();
			}
			value |= (long) b << (8 * i);
		}

		return value;
	}

	/**
	 * Discards up to length bytes in chunks of at most 4096. When the remaining count reaches
	 * zero, n becomes 0, the next read returns 0 and the loop ends; it also ends at end of stream.
	 */
	public void skip(long length) throws IOException {
		byte[] buffer = new byte[(int) Math.min(length, 4096)];
		int n = buffer.length;

		while (true) {
			int read = stream.read(buffer, 0, n);
			if (read <= 0) {
				break;
			}

			length -= read;
			if (length < 0) {
				n = 0;
			} else {
				n = (int) (length > 4096 ? 4096 : length);
			}
		}
	}
}
