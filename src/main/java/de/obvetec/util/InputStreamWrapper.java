/*
 * Passes read, skip, available and close straight to the wrapped stream. mark, reset and
 * markSupported are not overridden, so they keep InputStream's defaults, which support no marks.
 * read(byte[]) reaches the wrapped stream through the three-argument read.
 */
package de.obvetec.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream handing every call on to the wrapped stream.
 */
public class InputStreamWrapper extends InputStream {

	private final InputStream in;

	public InputStreamWrapper(InputStream in) {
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
	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
