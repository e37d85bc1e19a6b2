/*
 * Stand-in for JAI's com.sun.media.jai.codec.FileCacheSeekableStream (Java Advanced Imaging is on
 * no registry): reads the given stream; ImageIO caches what it needs itself.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

public class FileCacheSeekableStream extends SeekableStream {

	public FileCacheSeekableStream(InputStream stream) throws IOException {
		super(stream);
	}
}
