/*
 * Unpacks bit fields from a byte stream, taking each byte's bits from its least significant end
 * first. The counter that progress() and hasMore() compare with the given length goes up once for
 * each byte fetched, not once per bit.
 */
package com.aldevex.util;

import java.io.IOException;
import java.io.InputStream;

public class BitReader {
	private InputStream stream;
	private int currentByte;
	private int bitsInCurrent;
	private long bitsRead;
	private long totalLength;

	public BitReader(InputStream stream, long length) {
		this.stream = stream;
		this.totalLength = length;
	}

	public double progress() {
		return (double)this.bitsRead / (double)this.totalLength;
	}

	public boolean hasMore() {
		return this.bitsRead < this.totalLength;
	}

	public int readBits(int numBits) throws IOException {
		int value = 0;
		int tempBitsRead = 0;
		int bitsToRead;

		while (numBits > 0) {
			if (this.bitsInCurrent == 0) {
				this.currentByte = this.stream.read();
				this.bitsInCurrent = 8;
				this.bitsRead++;
			}

			if (numBits < this.bitsInCurrent) {
				bitsToRead = numBits;
			} else {
				bitsToRead = this.bitsInCurrent;
			}

			// Takes the low bitsToRead bits of the buffered byte and places them above the bits
			// already gathered. For example, reading 7 bits with 5 left in the buffer takes those
			// 5 at shift 0, then 2 bits of the next byte at shift 5.
			value |= (this.currentByte & ((1 << bitsToRead) - 1)) << (tempBitsRead);

			this.currentByte >>= bitsToRead;
			this.bitsInCurrent -= bitsToRead;
			numBits -= bitsToRead;

			tempBitsRead += bitsToRead;
		}

		return value;
	}

	/**
	 * Drops any buffered bits so the next read starts on a fresh byte; the byte counter is left as
	 * it is.
	 */
	public void reset() {
		this.currentByte = 0;
		this.bitsInCurrent = 0;
	}

	public void close() throws IOException {
		this.stream.close();
	}
}
