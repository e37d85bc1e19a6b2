/*
 * Stand-in for JAI's com.sun.media.jai.codec.ByteArraySeekableStream (Java Advanced Imaging is on
 * no registry): reads the given bytes.
 */
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ByteArraySeekableStream extends SeekableStream {

	public ByteArraySeekableStream(byte[] src) throws IOException {
		super(new ByteArrayInputStream(src));
	}
}
