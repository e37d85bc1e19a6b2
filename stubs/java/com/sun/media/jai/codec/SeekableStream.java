/*
 * Stand-in for JAI's com.sun.media.jai.codec.SeekableStream (Java Advanced Imaging is on no
 * registry): an InputStream that the stand-in JAI "stream" operation decodes with ImageIO.
 */
package com.sun.media.jai.codec;

import java.io.FilterInputStream;
import java.io.InputStream;

public abstract class SeekableStream extends FilterInputStream {

	SeekableStream(InputStream in) {
		super(in);
	}
}
