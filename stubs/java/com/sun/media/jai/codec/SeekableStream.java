/*
 * Stand-in for JAI's com.sun.media.jai.codec.SeekableStream (Java Advanced Imaging is on no
 * registry): an InputStream that the stand-in JAI "stream" operation decodes with ImageIO.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream {

	private final InputStream in;

	SeekableStream(InputStream in) {
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
