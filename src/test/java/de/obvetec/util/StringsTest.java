/*
 * Tests the Strings helpers: null-safe checks and comparisons; splitting on plain, multiple,
 * escaped and quoted delimiters; joining and building strings; and adding or removing prefixes and
 * suffixes. The CSV-style splitter is also driven by a line reader that supplies further lines
 * while a quoted field is still open.
 */
package de.obvetec.util;

import static org.junit.Assert.*;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class StringsTest {

	@Test
	public void nullSafeTestsAndComparisons() {
		// Only null and the empty string count as empty, while isWhite also accepts blanks and
		// tabs.
		assertTrue(Strings.isEmpty(null) && Strings.isEmpty("") && !Strings.isEmpty(" "));
		assertTrue(Strings.isWhite(" \t") && !Strings.isWhite(" x"));
		assertNull(Strings.nullIfWhite("  "));
		assertEquals("", Strings.emptyIfNull(null));
		assertTrue(Strings.equals(null, null) && !Strings.equals("a", null));
		assertTrue(Strings.equalsIgnoreEmpty(null, "") && !Strings.equalsIgnoreEmpty("a", ""));
		assertTrue(Strings.equalsAnyOf(null, "a", null) && !Strings.equalsAnyOf("b", "a", null));
		// null sorts before any string.
		assertTrue(Strings.compare(null, "a") < 0 && Strings.compare("b", null) > 0 && Strings.compare("a", "b") < 0);
		assertFalse(Strings.startsWith(null, "a"));
	}

	@Test
	public void splitting() {
		// Empty fields between or around delimiters are kept, so a lone comma gives two empty
		// strings, while empty input gives an empty list.
		assertEquals(Arrays.asList("a", "", "b"), Strings.split("a,,b", ','));
		assertEquals(Arrays.asList("", ""), Strings.split(",", ','));
		assertTrue(Strings.split("", ',').isEmpty());
		// The leading blanks in the parts must not stop the integer parser.
		assertEquals(Arrays.asList(1, 2, 3), Strings.split(" 1, 2,3", ',', Strings.INTEGER_PARSER));
		// Every given delimiter splits the text, in whatever order the delimiters appear.
		assertEquals(Arrays.asList("a", "b", "c"), Strings.split("a::b;c", "::", ";"));
		assertEquals(Arrays.asList("a", "b", "c"), Strings.split("a;b::c", "::", ";"));
		// A backslash escapes both the delimiter and itself: a\,b stays one field, and the
		// trailing \\ becomes a single backslash.
		assertEquals(Arrays.asList("a,b", "c\\"), Strings.split("a\\,b,c\\\\", ',', '\\'));
		assertArrayEquals(new String[] {"k", "v=w"}, Strings.splitAtFirst("k=v=w", '='));
		// When the delimiter is missing, splitAtLast puts the whole string in the second slot and
		// null in the first.
		assertArrayEquals(new String[] {null, "kv"}, Strings.splitAtLast("kv", '='));
		// The split happens at whichever delimiter comes first, here ; at index 1, so the later :
		// stays in the second part.
		Pair.Str pair = Strings.splitAtFirst("a;b:c", ':', ';');
		assertEquals("a", pair.getFirst());
		assertEquals("b:c", pair.getSecond());
		// With neither delimiter present, the second part is null.
		assertNull(Strings.splitAtFirst("abc", ':', ';').getSecond());
		// Negative indexes count from the end, -1 being the last part and -3 the first of three;
		// an index past the end gives null.
		assertEquals("b", Strings.splitAndGetPart("a,b,c", ',', 1));
		assertEquals("c", Strings.splitAndGetPart("a,b,c", ',', -1));
		assertEquals("a", Strings.splitAndGetPart("a,b,c", ',', -3));
		assertNull(Strings.splitAndGetPart("a,b,c", ',', 3));
		// splitContains compares whole parts, so y does not match yy.
		assertTrue(Strings.splitContains("x,yy,z", ',', "z") && !Strings.splitContains("x,yy", ',', "y"));
	}

	@Test
	public void splitQuotedFollowsCsvQuoting() throws ParseException {
		// Quoted fields may contain the delimiter, and a doubled quote inside them stands for one
		// quote; a quote inside an unquoted field, as in f"g, stays literal.
		assertEquals(Arrays.asList("a", "b,c", "d\"e", "", "f\"g"),
				Strings.splitQuoted("a,\"b,c\",\"d\"\"e\",,f\"g", ',', '"'));
		// Text after a closing quote raises ParseException, and so does a quote that is never
		// closed when no line reader is given.
		for (String bad : new String[] {"\"a\"b,c", "x,\"open"}) {
			try {
				Strings.splitQuoted(bad, ',', '"');
				fail(bad);
			} catch (ParseException e) {
				// expected
			}
		}
		// a quoted field may run over several lines, which the line reader supplies
		final Iterator<String> lines = Arrays.asList("", "end\",y", "never read").iterator();
		List<String> fields = Strings.splitQuoted("x,\"multi", ',', '"', new Strings.LineReader() {
			public String nextLine() {
				return lines.next();
			}
		});
		// The field keeps a newline between the lines it reads, and reading stops once the quote
		// closes, so the third line stays unread.
		assertEquals(Arrays.asList("x", "multi\n\nend", "y"), fields);
		assertEquals("never read", lines.next());
	}

	@Test
	public void joiningAndBuilding() {
		assertEquals("a;b", Strings.toString(';', "a", "b"));
		assertEquals("a, b", Strings.toString(", ", Arrays.asList("a", "b")));
		assertEquals("1-2", Strings.objectsToString("-", Arrays.asList(1, 2)));
		// Every value is quoted, and quotes inside a value are doubled.
		assertEquals("\"a\"\"b\";\"c\"", Strings.toCSVString(';', '"', false, "a\"b", "c"));
		assertEquals("a/c", Strings.concatWithDelimiter("/", "a", null, "", "c"));
		// Replacement scans from left to right without overlap, so aaa gives b followed by the
		// leftover a.
		assertEquals("ba", Strings.replace("aaa", "aa", "b"));
		assertEquals("xyxyxy", Strings.newString("xy", 3));
		assertEquals("0000000000", Strings.newLargeString('0', 10));
		assertEquals("---", Strings.newString('-', 3));
		// nextIndexOf returns the first position, from the start index on, of any of the listed
		// characters: here ; at 1.
		assertEquals(1, Strings.nextIndexOf("a;b,c", 0, ',', ';'));
		assertEquals("a\\u20ac", Strings.toUnicodeCodePointExpression("a\u20ac"));
	}

	@Test
	public void prefixAndSuffix() {
		assertEquals("/a/", Strings.assurePrefixAndSuffix("/", "a/", "/"));
		assertEquals("a", Strings.removePrefixAndSuffix("<", "<a>", ">"));
		assertEquals("ab", Strings.removePrefix("x", "ab"));
		assertNull(Strings.assureSuffix(null, "/"));
	}
}
