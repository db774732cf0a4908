/*
 * Writes each frame to an output stream as a four-byte big-endian length followed by the frame
 * bytes, the layout StreamPacketReader reads back.
 */
package com.aldevex.search;

import java.io.IOException;
import java.io.OutputStream;

public class StreamPacketWriter implements PacketWriter {
	private OutputStream output;
	private byte[] header = new byte[4];
	
	public StreamPacketWriter(OutputStream output) {
		this.output = output;
	}

	@Override
	public void writeFrame(byte[] frame) throws IOException {
		writeFrame(frame, 0, frame.length);
	}

	@Override
	public void writeFrame(byte[] frame, int offset, int length)
			throws IOException {
		// The header holds the slice length rather than the array size, so a slice sends only its
		// own bytes.
		BigEndianBytes.writeInt(length, header, 0);
		output.write(header, 0, 4);
		output.write(frame, offset, length);
	}

	@Override
	public void close() throws IOException {
		output.close();
	}

}
