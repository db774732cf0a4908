package com.aldevex.search;

import java.io.IOException;
import java.io.InputStream;

public class StreamPacketReader implements PacketReader {
	private InputStream input;
	private byte[] header = new byte[4];
	/**
	 * -1 means no length header is pending; any other value is a header already consumed from the
	 * stream.
	 */
	private int pendingLength = -1;

	public StreamPacketReader(InputStream input) {
		this.input = input;
	}
	
	/**
	 * Loops because a single read may return fewer bytes than asked; false only when the stream
	 * ends early.
	 */
	private boolean readFully(byte[] buffer, int length) throws IOException {
		int numRead;
		int total = 0;
		while (total < length) {
			numRead = input.read(buffer, total, length - total);
			if (numRead == -1)
				break;
			total += numRead;
		}
		return total == length;
	}
	
	@Override
	public int readLength() throws IOException {
		// a length already read whose frame hasn't been read yet is returned again
		if (pendingLength != -1)
			return pendingLength;
		if (readFully(header, 4)) {
			int length = BigEndianBytes.readInt(header, 0);
			// Lengths with the top bit set read as negative ints and are rejected.
			if (length < 0)
				throw new IOException("Invalid frame length: " + length);
			pendingLength = length;
			return pendingLength;
		}
		// not enough bytes available - connection has been closed
		throw new IOException("End of stream");
	}

	@Override
	public int readFrame(byte[] buffer) throws IOException {
		int frameSize = readLength();
		// the pending length is kept so the frame can be read into a larger buffer
		if (buffer == null || frameSize > buffer.length)
			throw new IOException("Frame of " + frameSize + " bytes does not fit in buffer");
		if (readFully(buffer, frameSize)) {
			// Cleared only after a full frame arrives, so the next readLength consumes a new
			// header.
			pendingLength = -1;
			return frameSize;
		}
		// not enough bytes available - connection has been closed
		throw new IOException("End of stream");
	}
	
	public void close() throws IOException {
		input.close();
	}

}
