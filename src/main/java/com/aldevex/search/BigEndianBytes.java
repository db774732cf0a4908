/*
 * Converts ints to and from big-endian runs of four, three or two bytes, most significant byte
 * first, so a value written by one of the write methods reads back through the matching read
 * method.
 */
package com.aldevex.search;

public class BigEndianBytes
{
	public static int readInt(final byte[] data, final int offset)
	{
		// Masking each byte with 0xFF stops sign extension; for example the bytes 0x00 0x00 0x01
		// 0x2C give 300, while a first byte of 0x80 or more yields a negative int.
		return ((data[offset + 0] & 0xFF) << 24 |
				(data[offset + 1] & 0xFF) << 16 |
				(data[offset + 2] & 0xFF) << 8 |
				(data[offset + 3] & 0xFF));
	}

	public static int readInt24(final byte[] data, final int offset)
	{
		return ((data[offset + 0] & 0xFF) << 16 |
				(data[offset + 1] & 0xFF) << 8 |
				(data[offset + 2] & 0xFF));
	}

	public static int readShort(final byte[] data, final int offset)
	{
		return ((data[offset + 0] & 0xFF) << 8 |
				(data[offset + 1] & 0xFF));
	}

	public static byte[] writeInt(final int value, byte[] buffer, final int offset)
	{
		// A null buffer gets a new four-byte array, so the offset must then be 0; the buffer is
		// returned in both cases.
		if (buffer == null)
			buffer = new byte[4];
		buffer[offset + 0] = (byte)(value >>> 24);
		buffer[offset + 1] = (byte)(value >>> 16);
		buffer[offset + 2] = (byte)(value >>> 8);
		buffer[offset + 3] = (byte)(value & 0xFF);
		return buffer;
	}

	public static byte[] writeInt24(final int value, byte[] buffer, final int offset)
	{
		if (buffer == null)
			buffer = new byte[3];
		// Bits above the low 24 are dropped, so readInt24 gives the value back only when it lies
		// in 0 to 16777215.
		buffer[offset + 0] = (byte)(value >>> 16);
		buffer[offset + 1] = (byte)(value >>> 8);
		buffer[offset + 2] = (byte)(value & 0xFF);
		return buffer;
	}

	public static byte[] writeShort(final int value, byte[] buffer, final int offset)
	{
		if (buffer == null)
			buffer = new byte[2];
		// Only the low 16 bits survive, and readShort returns them as 0 to 65535, never negative.
		buffer[offset + 0] = (byte)(value >>> 8);
		buffer[offset + 1] = (byte)(value & 0xFF);
		return buffer;
	}
}
