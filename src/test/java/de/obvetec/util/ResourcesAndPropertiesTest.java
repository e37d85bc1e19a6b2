/*
 * Writes a fresh properties file into this class's package folder on the class path, so it can be
 * read as a resource. PropertiesFile, PropertiesGroup and ResourceLoader are then checked on it:
 * typed reads, groups keyed by dotted prefixes, reloads after the file changes, change polling
 * with callbacks, and resources read from a jar and listed by folder. Each test gets its own file
 * name, and the file is deleted afterwards. The polling threads are stopped in finally blocks.
 */
package de.obvetec.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResourcesAndPropertiesTest {

	private File dir;
	private File file;
	private String name;

	/** a file in this class's own folder of the class path, so it is a resource */
	@Before
	public void createResource() throws Exception {
		// The code source location is the class output folder, so a file under de/obvetec/util
		// there can be found by the resource name built below.
		dir = new File(new File(ResourcesAndPropertiesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				"de/obvetec/util");
		// The nanoTime suffix gives each test its own resource name.
		file = new File(dir, "test-" + System.nanoTime() + ".properties");
		name = "/de/obvetec/util/" + file.getName();
	}

	@After
	public void deleteResource() {
		file.delete();
	}

	private void write(String text) throws IOException {
		long before = file.exists() ? file.lastModified() : 0;
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		// The modification time moves at least two seconds past the previous one, so a poller that
		// compares times sees every rewrite, even two made within the same second.
		file.setLastModified(Math.max(before + 2000, file.lastModified()));
	}

	@Test
	public void propertiesReloadWhenTheirFileChangesAndReadTyped() throws Exception {
		// The content covers a comment, spaces around the equals sign, a list, an upper-case
		// boolean, dotted keys, a continued line and an empty value.
		write("# comment\nsize = 1\nlist=x, y ,z\nflag=TRUE\ndb.url=u1\ndb.user=me\nlong=a\\\n  b\nempty=\n");
		PropertiesFile properties = new PropertiesFile(name, 50);
		try {
			PropertiesGroup all = properties.getAllProperties();
			PropertiesGroup db = properties.getPropertiesGroup("db");
			assertEquals("u1", db.get("url"));
			assertEquals(1, all.getInt("size", 0));
			// An empty value falls back to the given default.
			assertEquals(7, all.getInt("empty", 7));
			assertTrue(all.getBoolean("flag", false));
			assertFalse(all.getBoolean("missing", false));
			// List values are split at commas and trimmed, so "x, y ,z" gives x, y and z.
			assertEquals(Arrays.asList("x", "y", "z"), all.getTyped("list", null, new PropertiesGroup.ListPropertyParser<String>()));
			// A backslash at the end of a line continues the value, and the next line's leading
			// spaces are dropped, which gives "ab".
			assertEquals("ab", properties.getProperty("long"));
			// Keys come back in file order, without the comment.
			assertEquals(Arrays.asList("size", "list", "flag", "db.url", "db.user", "long", "empty"), properties.getKeyList());
			// Only db forms a subgroup, because it is the only dotted prefix.
			assertEquals("[db]", all.getAllSubGroupNames().toString());

			final CountDownLatch reloaded = new CountDownLatch(1);
			properties.addPropertiesReloadedListener(reloaded::countDown);
			// The rewrite drops keys, so after the reload they read as missing.
			write("size=2\ndb.url=u2\n");
			assertTrue(reloaded.await(10, TimeUnit.SECONDS));
			// The groups fetched before the reload already see the new values.
			assertEquals("u2", db.get("url"));
			assertNull(db.get("user"));
			assertEquals(2, all.getInt("size", 0));
			// flag is gone, so getBoolean returns its default.
			assertFalse(all.getBoolean("flag", false));
			assertFalse(properties.exceptionOccured());
		} finally {
			// The reload thread is stopped even when an assertion fails.
			properties.stopReloadThread();
		}
		Properties p = new Properties();
		p.setProperty("a.x", "1");
		p.setProperty("b.y.z", "2");
		// getMainGroups groups keys by their first part, and the further parts form nested groups,
		// so b.y.z is reached through b and then y.
		assertEquals("2", PropertiesFile.getMainGroups(p).get("b").getPropertiesGroup("y").get("z"));
		// A missing resource gives empty properties rather than an error.
		assertTrue(new PropertiesFile("/no/such.properties").getAllProperties().isEmpty());
	}

	@Test
	public void namedGroupsTakeDefaultValues() {
		Properties defaults = new Properties();
		defaults.setProperty("db.url", "u0");
		Properties properties = new Properties(defaults);
		properties.setProperty("db.user", "me");
		PropertiesGroup db = new PropertiesGroup(properties, "db");
		// A named group reads through to the defaults of the wrapped Properties.
		assertEquals("u0", db.get("url"));
		assertEquals("me", db.get("user"));
	}

	@Test
	public void resourcesAreReadPolledAndListed() throws Exception {
		write("v=1");
		ResourceLoader loader = new ResourceLoader(50);
		try {
			// A resource that has not been read yet counts as changed, and reading it clears that
			// mark.
			assertTrue(loader.hasChanged(name));
			InputStream in = loader.getResourceAsStream(name);
			assertEquals("v=1", new String(Streams.getAsByteArray(in), StandardCharsets.ISO_8859_1));
			assertFalse(loader.hasChanged(name));

			final CountDownLatch named = new CountDownLatch(1);
			final String[] content = new String[1];
			loader.addCallback(name, new ResourceLoader.ReloadableResourceCallback() {
				public void hasChanged(String resourceName, InputStream inStream) {
					try {
						content[0] = new String(Streams.getAsByteArray(inStream), StandardCharsets.ISO_8859_1);
					} catch (IOException e) {
						content[0] = e.toString();
					}
					named.countDown();
				}

				public void hasChanged(String resourceName) {
				}
			});
			File png = new File(dir, file.getName() + ".png");
			try {
				ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
				ResourceLoader.Resource resource = loader.getFileResource("picture", png);
				// The MIME type follows the file's .png ending.
				assertEquals("image/png", resource.getMimeType());
				final CountDownLatch changed = new CountDownLatch(1);
				loader.addCallback(resource, r -> changed.countDown());
				// The image's time moves three seconds on, so the poller sees it as changed. The
				// properties file is rewritten for the named callback.
				png.setLastModified(png.lastModified() + 3000);
				write("v=2");
				assertTrue(named.await(10, TimeUnit.SECONDS));
				assertEquals("v=2", content[0]);
				assertTrue(changed.await(10, TimeUnit.SECONDS));
			} finally {
				png.delete();
			}
			try {
				loader.getResourceAsStream("/de/obvetec/util/none.txt");
				fail();
			} catch (FileNotFoundException e) {
				// expected
			}
		} finally {
			// The polling thread is interrupted whatever the outcome.
			loader.interruptCheckThread();
		}
		ResourceLoader.Resource inJar = new ResourceLoader().getResource("/org/junit/Test.class");
		// Resource names drop the leading slash.
		assertEquals("org/junit/Test.class", inJar.getName());
		// The data size matches the number of bytes the stream yields.
		assertEquals(inJar.getDataSize(), Streams.getAsByteArray(inJar.getDataAsStream()).length);
		// Listing a folder inside a jar includes both files and subfolders.
		Collection<String> inJarFolder = ResourceLoader.listResources(Test.class, "/org/junit");
		assertTrue(inJarFolder.contains("Test.class") && inJarFolder.contains("runner"));
		// Listing also works without a leading slash, and it finds the file this test wrote into a
		// folder on disk.
		assertTrue(ResourceLoader.listResources(ResourcesAndPropertiesTest.class, "de/obvetec/util/").contains(file.getName()));
	}
}
