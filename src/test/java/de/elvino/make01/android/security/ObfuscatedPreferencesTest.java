/*
 * Checks a SharedPreferences wrapper that keeps encrypted values, tied to a salt, beside plain
 * ones in the same "secure" file, with every put and remove queued until commit. The raw field
 * opens that same file directly, to show that the stored text differs from the original and to
 * plant damaged values. Any read that cannot be decrypted or parsed falls back to the given
 * default.
 */
package de.elvino.make01.android.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObfuscatedPreferencesTest {

	/**
	 * Changing a single byte of this salt, as done further down, must make the values written with
	 * it unreadable.
	 */
	private static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences raw = context.getSharedPreferences("secure", Context.MODE_PRIVATE);

	@Test
	public void storesEncryptedValuesBesidePlainOnesAndUndecryptableGivesDefault() {
		ObfuscatedPreferences prefs = new ObfuscatedPreferences("secure", context, SALT);
		prefs.putString("name", "Dock Mate");
		prefs.putInt("volume", 42);
		prefs.putBoolean("muted", true);
		prefs.putUnobfuscatedString("plain", "text");
		prefs.putUnobfuscatedInt("count", 7);
		assertTrue(prefs.commit());
		// A second commit with nothing queued returns false.
		assertFalse("nothing queued", prefs.commit());

		// Read through raw, the stored name is neither the original text nor contains part of it,
		// while the plain value is stored unchanged.
		String stored = raw.getString("name", null);
		assertNotEquals("Dock Mate", stored);
		assertFalse(stored.contains("Dock"));
		assertEquals("text", raw.getString("plain", null));

		ObfuscatedPreferences reread = new ObfuscatedPreferences("secure", context, SALT);
		assertEquals("Dock Mate", reread.getString("name", null));
		assertEquals(42, reread.getInt("volume", 0));
		assertEquals(Boolean.TRUE, reread.getBoolean("muted", null));
		assertEquals("text", reread.getUnobfuscatedString("plain", null));
		assertEquals(7, reread.getUnobfuscatedInt("count", 0));

		// another salt (key) or damaged text does not decrypt
		byte[] otherSalt = SALT.clone();
		otherSalt[0] = 99;
		assertEquals("def", new ObfuscatedPreferences("secure", context, otherSalt).getString("name", "def"));
		// A value that is not base64 and a 20-character prefix of real stored text both decrypt to
		// nothing, so both reads return their defaults.
		raw.edit().putString("name", "not base64 !!").putString("volume", stored.substring(0, 20)).commit();
		assertEquals("def", reread.getString("name", "def"));
		assertEquals(5, reread.getInt("volume", 5));

		// The remove is queued like a put and only takes effect on commit; after it the boolean
		// reads as the null default.
		reread.remove("muted");
		reread.commit();
		assertNull(reread.getBoolean("muted", null));
	}

	/**
	 * Values written as strings are read back through the typed getters, covering parse failures
	 * and the boolean rules.
	 */
	@Test
	public void typedReads() {
		ObfuscatedPreferences prefs = new ObfuscatedPreferences("secure", context, SALT);
		prefs.putString("word", "abc");
		prefs.putString("blank", "  ");
		prefs.putString("yes", "yes");
		prefs.putString("upper", "TRUE");
		prefs.putBoolean("nothing", null);
		prefs.putInt("negative", -12);
		prefs.commit();

		// A negative int comes back as written; blank text and a missing key both return the
		// default.
		assertEquals(-12, prefs.getInt("negative", 0));
		assertEquals(3, prefs.getInt("blank", 3));
		assertEquals(4, prefs.getInt("missing", 4));
		try {
			// Non-numeric text does not fall back to the default but throws ClassCastException.
			prefs.getInt("word", 0);
			fail("non-numeric text must not read as int");
		} catch (ClassCastException expected) {
		}
		// Only "true", in any case, reads as true: "yes" gives false even with a true default,
		// blank text gives the default, and a stored null boolean reads back as null.
		assertEquals(Boolean.FALSE, prefs.getBoolean("yes", true));
		assertEquals(Boolean.TRUE, prefs.getBoolean("upper", false));
		assertEquals(Boolean.TRUE, prefs.getBoolean("blank", true));
		assertNull(prefs.getBoolean("nothing", null));
	}
}
