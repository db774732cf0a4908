/*
 * Sends frames, either a whole array or a slice of one, and closes the sink.
 */
package com.aldevex.search;

import java.io.IOException;

public interface PacketWriter {
	public void writeFrame(byte[] frame) throws IOException;
	public void writeFrame(byte[] frame, int offset, int length) throws IOException;
	public void close() throws IOException;
}
