/*
 * Reads length-prefixed frames: the length first, then the frame body.
 */
package com.aldevex.search;

import java.io.IOException;

public interface PacketReader {
	public int readLength() throws IOException;
	public int readFrame(byte[] buffer) throws IOException;
}
