/*
 * Tests the stream and file helpers: copying with a byte limit and to several targets, reading
 * into arrays and strings, and spreading one stream over asynchronous and failing writers. It also
 * tests copying, listing, deleting and resolving paths inside a temporary folder that JUnit's rule
 * creates and removes for each test.
 */
package de.obvetec.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamsAndFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a stream of size bytes that count up from 0 and wrap every 256, so copies can be
	 * compared byte by byte.
	 */
	private static ByteArrayInputStream in(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) i;
		}
		return new ByteArrayInputStream(data);
	}

	@Test
	public void copyingWithLimitsAndSeveralTargets() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With a buffer of 8192 and a limit of 10000, only 10000 of the 20000 bytes are copied,
		// and that count is returned.
		assertEquals(10000, Streams.copy(in(20000), out, 8192, 10000));
		assertEquals(10000, out.size());
		assertEquals(30, Streams.getAsByteArray(in(100), 30).length);
		ByteArrayOutputStream out1 = new ByteArrayOutputStream();
		ByteArrayOutputStream out2 = new ByteArrayOutputStream();
		// copyAndClose writes every byte to each target and returns the number of bytes read,
		// 5000, not the sum over all targets.
		assertEquals(5000, Streams.copyAndClose(in(5000), out1, out2));
		assertArrayEquals(out1.toByteArray(), out2.toByteArray());
		assertEquals(5000, out2.size());
		// readAndClose drains the stream and returns how many bytes it read.
		assertEquals(777, Streams.readAndClose(in(777)));
		assertEquals("hello", Streams.getAsString(new StringReader("hello world"), 5));
		assertEquals("hello world", Streams.getAsString(new StringReader("hello world")));
		// copySecure returns null for a null source; with a null target it creates its own byte
		// array stream and returns it.
		assertNull(Streams.copySecure(null, out));
		assertEquals(3, ((ByteArrayOutputStream) Streams.copySecure(in(3), null)).size());
	}

	@Test
	public void asyncAndDistributionStreams() throws Exception {
		ByteArrayOutputStream target1 = new ByteArrayOutputStream();
		ByteArrayOutputStream target2 = new ByteArrayOutputStream();
		OutputStream failing = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		Streams.DistributionOutputStream dist = Streams.getDistributionOutputStream(
				Streams.getAsyncOutputStream(target1), target2, Streams.getAsyncOutputStream(failing, true));
		Streams.copy(in(3000), dist);
		dist.close();
		// The asynchronous writers run on their own threads, so they must be joined after close
		// before target1 is read.
		dist.joinChildThreads();
		assertEquals(3000, target1.size());
		assertArrayEquals(target1.toByteArray(), target2.toByteArray());
		assertFalse(dist.errorOccured(0));
		assertFalse(dist.errorOccured(1));
		// Only the target at index 2 reports an error; its failure stays with that target, and the
		// other two still receive all 3000 bytes.
		assertTrue(dist.errorOccured(2, false));
	}

	@Test
	public void fileCopyListDeleteAndRelativePaths() throws IOException {
		File src = tmp.newFolder("src");
		File sub = new File(src, "sub/deeper");
		assertTrue(sub.mkdirs());
		Files.write(new File(src, "a.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(sub, "b.txt").toPath(), "B".getBytes(StandardCharsets.UTF_8));

		File flat = tmp.newFolder("flat");
		// copyFiles copies only the files that sit directly in src, not the sub directory tree.
		de.obvetec.util.Files.copyFiles(src, flat);
		assertArrayEquals(new String[] {"a.txt"}, flat.list());
		File copy = new File(tmp.getRoot(), "copy");
		// fullCopy copies the whole tree, and listFilesRecursive with a null filter returns files
		// at every depth.
		de.obvetec.util.Files.fullCopy(src, copy);
		List<String> names = new ArrayList<String>();
		for (File f : de.obvetec.util.Files.listFilesRecursive(copy, null)) {
			names.add(f.getName() + "=" + new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}
		Collections.sort(names);
		assertEquals("[a.txt=A, b.txt=B]", names.toString());

		// The relative path is resolved from the file's directory, deeper, so ../../ climbs
		// through sub to src.
		assertEquals(new File(src, "x.txt"),
				de.obvetec.util.Files.getAbsoluteFileWithRelativePath(new File(sub, "b.txt"), "../../x.txt"));
		// When the argument is a directory, that directory itself is the base.
		assertEquals(new File(sub, "y"), de.obvetec.util.Files.getAbsoluteFileWithRelativePath(sub, "y"));

		assertTrue(de.obvetec.util.Files.fullDelete(copy));
		assertFalse(copy.exists());
		// Deleting a tree that no longer exists still returns true.
		assertTrue(de.obvetec.util.Files.fullDelete(copy));
	}
}
