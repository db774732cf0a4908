/*
 * Reads an input stream to its end in 4 KB chunks, closes it, and returns the bytes decoded with
 * the platform's default charset.
 */
package com.aldevex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	public static String readToString(InputStream instream) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		byte[] buf = new byte[4096];
		int read;

		try {
			while ((read = instream.read(buf)) != -1) {
				bos.write(buf, 0, read);
			}
			instream.close();
		} catch (IOException e) {
			// A read or close failure comes out as an unchecked RuntimeException wrapping the
			// IOException.
			throw new RuntimeException(e);
		}

		return bos.toString();
	}
	
}
