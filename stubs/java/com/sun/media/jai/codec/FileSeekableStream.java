/*
 * Stand-in for JAI's com.sun.media.jai.codec.FileSeekableStream (Java Advanced Imaging is on no
 * registry): reads the file's bytes at once, so no file handle stays open.
 */
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileSeekableStream extends SeekableStream {

	public FileSeekableStream(File file) throws IOException {
		super(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
	}
}
