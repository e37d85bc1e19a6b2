/*
 * Static helpers for testing, comparing, splitting, joining, escaping and building strings, most
 * of them accepting null input. Most splitters share one scheme: search with indexOf from a moving
 * lastIndex, cut the substring before the match, step past the delimiter, and finally add whatever
 * follows the last delimiter. splitQuoted builds on split(String, char) and rejoins pieces until
 * quote characters balance. With a LineReader, it pulls further lines through the private
 * ContinuousSplitList iterator, which it steers by calling setQuotesOpen after each piece. The
 * StringParser classes keep no state and are shared through the public constants, so split(String,
 * char, StringParser) can convert each piece as it is cut.
 */
package de.obvetec.util;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Strings {

	public static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
	public static final String ENCODING_US_ASCII = "US-ASCII";
	public static final String ENCODING_UTF_16 = "UTF-16";
	public static final String ENCODING_UTF_8 = "UTF-8";
	/**
	 * Read once in the static block from the file.encoding property, so later changes to that
	 * property are not seen; it is null when the property is absent.
	 */
	public static final String ENCODING_SYSTEM_DEFAULT;

	static {
		ENCODING_SYSTEM_DEFAULT = System.getProperty("file.encoding");
	}

	/**
	 * Used with split(String, char, StringParser), e.g. split(" 1, 2", ',', INTEGER_PARSER) yields
	 * [1, 2].
	 */
	public static final TrimParser TRIM_PARSER = new TrimParser();
	public static final LowerCaseParser LOWERCASE_PARSER = new LowerCaseParser();
	public static final LowerCaseTrimParser LOWERCASE_TRIM_PARSER = new LowerCaseTrimParser();
	public static final IntegerParser INTEGER_PARSER = new IntegerParser();

	public static boolean isEmpty (String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * String.trim removes characters up to U+0020 at both ends, so a string of only spaces or tabs
	 * counts as white, just like null and "".
	 */
	public static boolean isWhite (String str) {
		return isEmpty(str) || str.trim().length() == 0;
	}

	public static String nullIfEmpty (String str) {
		return isEmpty (str) ? null : str;
	}

	public static String emptyIfNull (String str) {
		return str == null ? "" : str;
	}

	public static String nullIfWhite (String str) {
		return isWhite (str) ? null : str;
	}

	public static String emptyIfWhite (String str) {
		return isWhite (str) ? "" : str;
	}

	public static String toLowerCase (String str) {
		return str != null ? str.toLowerCase () : null;
	}

	public static String toUpperCase (String str) {
		return str != null ? str.toUpperCase () : null;
	}

	public static boolean startsWith (String str, String startsWith) {
		return str != null && str.startsWith (startsWith);
	}

	public static boolean endsWith (String str, String endsWith) {
		return str != null && str.endsWith (endsWith);
	}

	public static boolean equals (String string1, String string2) {
		return string1 == null ? string2 == null : string1.equals (string2);
	}

	/**
	 * A null string matches only a null element, while a non-null string is compared with equals,
	 * which is false for null elements; with no elements the result is false.
	 */
	public static boolean equalsAnyOf (String string, String... strings) {
		if (string == null) {
			for (String str : strings) {
				if (str == null) {
					return true;
				}
			}
		}
		else {
			for (String str : strings) {
				if (string.equals (str)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean equalsIgnoreEmpty (String string1, String string2) {
		// null and "" count as equal, so (null, "") gives true but (null, " ") gives false.
		return isEmpty (string1) ? isEmpty (string2) : string1.equals (string2);
	}

	public static int compare (String str1, String str2) {
		// null sorts before every non-null string and two nulls compare as 0; the natural
		// compareTo decides only when both are non-null.
		return str1 == null ? str2 == null ? 0 : -1 : str2 == null ? 1 : str1.compareTo (str2);
	}

	public static int compare (String str1, String str2, Collator collator) {
		// Same null ordering as compare(String, String), with the collator deciding between two
		// non-null strings.
		return str1 == null ? str2 == null ? 0 : -1 : str2 == null ? 1 : collator.compare (str1, str2);
	}

	/**
	 * Both null and "" give an empty list, but a trailing delimiter gives a final empty piece:
	 * "a,b," passes "a", "b" and "" to the parser, so IntegerParser throws on that last one.
	 */
	public static <T> List<T> split (String str, char delim, StringParser<T> parser) {
		List<T> result = new ArrayList<T> ();
		if (str == null) {
	  	return result;
		}
		int i;
		String strValue;
		int lastIndex = 0;
		while ((i = str.indexOf (delim, lastIndex)) > -1) {
			strValue = str.substring (lastIndex, i);
			result.add (parser.parseString (strValue));
			lastIndex = i + 1;
		}
		if (str.length () > 0) {
			strValue = str.substring (lastIndex);
			result.add (parser.parseString (strValue));
		}
		return result;
	}

	/**
	 * n delimiters in a non-empty string give n + 1 pieces, e.g. ",a" gives ["", "a"].
	 */
	public static List<String> split (String str, char delim) {
		List<String> result = new ArrayList<String> ();
		if (isEmpty (str))  {
	  	return result;
		}
		int i;
		int lastIndex = 0;
		while ((i = str.indexOf (delim, lastIndex)) > -1) {
			result.add (str.substring (lastIndex, i));
			lastIndex = i + 1;
		}
		result.add (str.substring (lastIndex));
		return result;
	}


	public static List<String> split (String str, String... delims) {
		List<String> result = new ArrayList<String> ();
		if (isEmpty (str))  {
	  	return result;
		}
		DelimPosition nextPosition;
		int i;
		int lastIndex = 0;
		while ((nextPosition = indexOfNextDelimiter(str, lastIndex, delims)) != null) {
			i = nextPosition.getIndex();
			result.add (str.substring (lastIndex, i));
			// lastIndex advances by the length of the delimiter actually matched, so with "::"
			// listed before ":", "a::b:c" gives [a, b, c].
			lastIndex = i + nextPosition.getDelimiter().length();
		}
		result.add (str.substring (lastIndex));
		return result;
	}

	/**
	 * The delimiter found nearest at or after lastIndex wins. Of several found at the same index,
	 * the earlier-listed one takes precedence.
	 */
	private static DelimPosition indexOfNextDelimiter(String str, int lastIndex, String... delims) {
		DelimPosition position = null;
		for (String delim : delims) {
			int nextIndex = str.indexOf(delim, lastIndex);
			if (nextIndex >= lastIndex && (position == null || nextIndex < position.getIndex())) {
				position = new DelimPosition(nextIndex, delim);
			}
		}
		return position;
	}

	/**
	 * Pairs a match position with the delimiter found there, so split can skip exactly that many
	 * characters.
	 */
	private static class DelimPosition {
		private final int index;
		private final String delim;

		public DelimPosition(int index, String delim) {
			this.index = index;
			this.delim = delim;
		}

		public int getIndex() { return index; }
		public String getDelimiter () { return delim; }
	}

  public static String[] splitToArray (String str, char delim) {
  	List<String> stringList = split (str, delim);
  	return stringList.toArray (new String[stringList.size ()]);
  }

  public static String[] splitToArray (String str, String... delim) {
  	List<String> stringList = split (str, delim);
  	return stringList.toArray (new String[stringList.size ()]);
  }

  /**
   * Walks the same pieces split(str, delim) would produce without building a list and stops at the
   * first equal one; a null or empty str gives false even for contains "".
   */
  public static boolean splitContains (String str, char delim, String contains) {
		if (isEmpty (str)) {
      return false;
    }
		int i;
		String item;
		int lastIndex = 0;
		while ((i = str.indexOf (delim, lastIndex)) > -1) {
			item = str.substring (lastIndex, i);
			if (item.equals (contains)) {
				return true;
			}
			lastIndex = i + 1;
		}
		return str.substring (lastIndex).equals (contains);
  }

	/**
	 * The escape character is dropped and the next character is kept literally, even a delimiter
	 * or another escape character; with ',' and '\\', "a\\,b,c" gives ["a,b", "c"]. A lone escape
	 * character at the end disappears, and "," gives ["", ""].
	 */
	public static List<String> split (String str, char delim, char escapeChar) {
		List<String> result = new ArrayList<String> ();
		if (str == null) {
  		return result;
		}
		char[] chars = str.toCharArray ();
		StringBuilder sb = new StringBuilder ();
		boolean escaped = false;
		for (int i = 0, n = chars.length; i < n; i++) {
			char c = str.charAt (i);
			if (escaped) {
				sb.append (c);
				escaped = false;
			}
			else if (c == escapeChar) {
				escaped = true;
			}
			else if (c == delim) {
				result.add (sb.toString ());
				sb.setLength (0);
				escaped = false;
			}
			else {
				sb.append (c);
				escaped = false;
			}
		}
		if (str.length () > 0) {
			result.add (sb.toString ());
		}
		return result;
	}

  /**
   * Splittet einen String an delimiter unter Beachtung von quoteChar (wie in RFC4180).
   * Quoted wird z.B. wie in RFC4180: "" bedeutet ".
   */
	public static List<String> splitQuoted (String str, char delim, char quoteChar) throws ParseException {
		return splitQuoted (str, delim, quoteChar, null);
	}

	public static List<String> splitQuoted (String str, char delim, char quoteChar, LineReader lineReader) throws ParseException {
		String quoteStr = String.valueOf (quoteChar);
		String doubleQuotes = String.valueOf (new char[] {quoteChar, quoteChar});
		// Every delimiter is cut first, even inside quotes; e.g. "\"a,b\",c" becomes ["\"a",
		// "b\"", "c"], and the loop below rejoins the first two pieces into the field a,b.
		List<String> splittedList = Strings.split (str, delim);
		List<String> resultList = new ArrayList<String> (splittedList.size ());

		// mit der ContinuousSplitList lässt sich mehrzeiliges Quoted splitten.
		// Die ContinuousSplitList wird nur benötigt, wenn der lineReader != null ist, was mehrzeilige Feldinhalte erlaubt
		Iterable<String> stringList;
		if (lineReader == null) {
			stringList = splittedList;
		}
		else {
			stringList = new ContinuousSplitList(splittedList, lineReader, delim);
		}

		// quoteCount counts quote characters in the currently open field, and a non-null sb marks
		// that a field is open.
		int quoteCount = 0;
		StringBuilder sb = null;
		for (String part : stringList) {
			String quotedPart = null;
			if (sb == null) {
				// Only a piece starting with quoteChar opens a quoted field; any other piece is
				// added as it is, including quote characters inside it.
				if (part.length () != 0 && part.charAt (0) == quoteChar) {
					quoteCount += Strings.count (part, quoteChar);
					// An even count closes the field, and a doubled quote adds 2, so it never
					// changes the parity.
					if (quoteCount % 2 == 0) {
						quotedPart = part;
						quoteCount = 0;
					}
					else {
						sb = new StringBuilder (part);
					}
				}
				else {
					resultList.add (part);
				}
			}
			else {
				// wasNewLine is true only for the first piece of a line just read, so that join
				// uses "\n" while pieces from the same line are rejoined with delim.
				if (lineReader != null && ((ContinuousSplitList)stringList).wasNewLine()) {
					sb.append("\n"); // bei mehrzeiligen Feldinhalten "\n" einfügen
				}
				else {
					sb.append (delim);
				}
				sb.append (part);
				quoteCount += Strings.count (part, quoteChar);
				if (quoteCount % 2==0) {
					quotedPart = sb.toString ();
					quoteCount = 0;
					sb = null;
				}
			}

			// nur solange ein Quoted-Feld offen ist, liest die ContinuousSplitList die nächste Zeile
			if (lineReader != null) {
				((ContinuousSplitList)stringList).setQuotesOpen(sb != null);
			}

			if (quotedPart != null) {
				int length = quotedPart.length ();
				// A balanced field must still end with quoteChar: "\"a\"b" holds two quotes but
				// ends in b, so it throws, with str.length() as the error offset.
				if (length < 2 || quotedPart.charAt (length-1) != quoteChar) {
					throw new ParseException ("part not completed: " + quotedPart, str.length ());
				}
				// Strips the outer quotes, then collapses doubled quotes, e.g. "\"x\"\"y\""
				// becomes x"y.
				quotedPart = Strings.replace (quotedPart.substring (1, length-1), doubleQuotes, quoteStr);
				resultList.add (quotedPart);
			}
		}
		// Reached when input ends inside a quoted field, including when the LineReader returns
		// null before the field closes.
		if (sb != null) {
			throw new ParseException ("incomplete quoted String", str.length ());
		}
		return resultList;
	}

	public static int count (String str, char c) {
		int count = 0;
		for (char strChar : str.toCharArray ()) {
			if (strChar == c) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Serves as its own Iterable, since iterator() returns this, so it supports one pass only.
	 * When the current pieces run out, hasNext reads another line only while quotesOpen is set.
	 * The for-each loop calls hasNext after the body, so the flag reflects the piece just handled.
	 */
	private static class ContinuousSplitList implements Iterable<String>, Iterator<String> {

		private Iterator<String> splittedListIterator;
		private LineReader lineReader;
		private char delim;
		private boolean quotesOpen = false;
		private boolean newLine = false;

		public ContinuousSplitList(List<String> splittedList, LineReader lineReader, char delim) {
			this.splittedListIterator = splittedList.iterator();
			this.lineReader = lineReader;
			this.delim = delim;
		}

		@Override
		public Iterator<String> iterator() {
			return this;
		}

		@Override
		public boolean hasNext() {
			boolean hasNext = splittedListIterator.hasNext();
			if (hasNext) {
				// Cleared whenever the current line still has pieces, so only the first piece of a
				// newly read line reports true.
				newLine = false;
			}
			else {
				if (!quotesOpen) {
					hasNext = false; // nicht splitten über das Zeilenende hinaus
				}
				else {
					String nextLine = lineReader.nextLine();
					if (nextLine == null) {
						hasNext = false;
					}
					else {
						List<String> splittedList = Strings.split(nextLine, delim);
						// split returns no pieces for an empty line; adding "" yields one piece so
						// the caller still appends a "\n".
						if (splittedList.isEmpty()) {
							// wir fügen einen leeren Eintrag ein, dann macht der Aufrufer aus dem
							// leeren Inhalt ein "\n"
							splittedList.add("");
						}
						splittedListIterator = splittedList.iterator();
						newLine = true;
						hasNext = true;
					}
				}
			}
			return hasNext;
		}

		@Override
		public String next() {
			return splittedListIterator.next();
		}

		@Override
		public void remove() {
			splittedListIterator.remove();
		}

		public void setQuotesOpen(boolean quotesOpen) {
			this.quotesOpen = quotesOpen;
		}

		public boolean wasNewLine(){
			return newLine;
		}

	}

	public interface LineReader {
		String nextLine();
	}

  public static String[] splitToArray (String str, char delim, char escapeChar) {
  	List<String> stringList = split (str, delim, escapeChar);
  	return stringList.toArray (new String[stringList.size ()]);
  }

  /**
   * "k=v=w" with '=' gives ["k", "v=w"]; without the delimiter it gives [str, null]. str must be
   * non-null.
   */
  public static String[] splitAtFirst (String str, char delim) {
    int index = str.indexOf (delim);
    return index > -1 
    	? new String[] {str.substring (0, index), str.substring (index + 1)}
    	: new String[] {str, null};
  }

  /**
   * The earliest position of any listed delimiter wins, e.g. "a;b,c" with ',' and ';' splits at
   * ';' into ("a", "b,c"); the delimiter itself is dropped.
   */
  public static Pair.Str splitAtFirst (String str, char delim, char... delims) {
    int i;
  	int index = str.indexOf (delim);
  	for (char delim2 : delims) {
	   	i = str.indexOf (delim2);
	    if (i > -1 && (i < index || index < 0)) {
	    	index = i;
	    }
	 	}
    return index > -1
    	? new Pair.Str(str.substring (0, index), str.substring (index + 1))
    	: new Pair.Str (str, null);
  }

  /**
   * "a.b.c" with '.' gives ["a.b", "c"]; without the delimiter the whole string goes to the second
   * slot, giving [null, str].
   */
  public static String[] splitAtLast (String str, char delim) {
    int index = str.lastIndexOf (delim);
    return index > -1 
    	? new String[] {str.substring (0, index), str.substring (index + 1)}
    	: new String[] {null, str};
  }

	/**
	 * Returns piece index, or counts from the end for negative index, with -1 meaning the last
	 * piece. For "a.b.c" and '.': index 1 gives "b", 2 gives "c", -3 gives "a", and 5 gives null.
	 * The post-decrement and pre-increment leave index at 0 after the loop only when the wanted
	 * piece is the one after the last delimiter, or before the first one.
	 */
	public static String splitAndGetPart (String str, char delim, int index) {
		String s = null;
		if (!isEmpty (str)) {
			int delimPos;
			int lastIndex;
			if (index >= 0) {
				lastIndex = 0;
				while ((delimPos = str.indexOf (delim, lastIndex)) > -1) {
					if (index-- == 0) {
						s = str.substring (lastIndex, delimPos);
						break;
					}
					lastIndex = delimPos + 1;
				}
				if (index == 0) {
					s = str.substring (lastIndex);
				}
			}
			else {
				lastIndex = str.length() - 1;
				while ((delimPos = str.lastIndexOf (delim, lastIndex)) > -1) {
					if (++index == 0) {
						s = str.substring (delimPos+1, lastIndex+1);
						break;
					}
					lastIndex = delimPos -1;
				}
				if (++index == 0) {
					s = str.substring (0, lastIndex +1);
				}
			}
		}
		return s;
	}

	/**
	 * Matches are replaced left to right without overlap, so replacing "aa" with "b" in "aaa"
	 * gives "ba"; a null replacement deletes the matches.
	 */
	public static String replace (String input, String search, String replacement) {
		if (input == null) {
			return null;
		}
		if (isEmpty (search)) {
			throw new IllegalArgumentException ("Old pattern must have content.");
		}

		final StringBuilder result = new StringBuilder ();

		int startIndex = 0;
		// the next index at which the old pattern is found, counting from the current startIndex
		int indexOld = input.indexOf (search, startIndex);

		while (indexOld >= 0) {
			// grab a part of input that does not include search
			result.append (input.substring (startIndex, indexOld));
			if (replacement != null) {
				result.append (replacement);
			}

			// move startIndex to the end of the current match
			startIndex = indexOld + search.length();
			indexOld = input.indexOf (search, startIndex);
		}
		// add the remaining string
		result.append (input.substring (startIndex));

		return result.toString();
	}

	/**
 	* @param lines ist oftmals new String[] {"xxx", "yyy"}
 	*/
 	public static String toString (char delim, String... lines) {
 		if (lines == null || lines.length == 0) return "";

		StringBuilder sb = new StringBuilder ();
		if (lines[0] != null) {
			sb.append (lines[0]);
		}
		for (int i = 1; i < lines.length; i++) {
			sb.append (delim);
			sb.append (lines[i]);
		}
		return sb.toString ();
	}

	public static String toString (String delim, String... lines) {
		if (lines == null || lines.length == 0) return "";

		StringBuilder sb = new StringBuilder ();
		if (lines[0] != null) {
			sb.append (lines[0]);
		}
		for (int i = 1, n = lines.length; i < n; i++) {
			if (delim != null) {
				sb.append (delim);
			}
			sb.append (lines[i]);
		}
		return sb.toString ();
	}


	/**
	 * A null delim joins the elements with no separator, in the collection's iteration order.
	 */
	public static String toString (String delim, Collection<String> strings) {
		if (strings == null || strings.size () == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder ();
		boolean first = true;
		for (String string : strings) {
			if (!first) {
				if (delim != null) {
					sb.append (delim);
				}
			}
			else {
				first = false;
			}
			sb.append (string);
		}
		return sb.toString ();
	}

	public static String objectsToString (String delim, Collection<? extends Object> objects) {
		if (objects != null && objects.size () != 0) {
			StringBuilder sb = new StringBuilder ();
			boolean first = true;
			for (Object obj : objects) {
				if (!first) {
					if (delim != null) {
						sb.append (delim);
					}
				}
				else {
					first = false;
				}
				sb.append (obj);
			}
			return sb.toString ();
		}
		else {
			return "";
		}
	}

	public static String toString (Object obj) {
		return obj == null ? null : obj.toString ();
	}

	public static String toString (Object obj, String defaultValue) {
		return obj != null ? obj.toString () : defaultValue;
	}

	/**
	 * With ';' and '"', ["a", "b\"c"] gives "\"a\";\"b\"\"c\"": each value is wrapped in
	 * borderCharacter, inner border characters are doubled by escape, and the trailing delimiter
	 * is cut off; a null array gives null.
	 */
	public static String toCSVString (char delim, char borderCharacter, boolean fixLineBreaks, String... strings) {
		StringBuilder sb = new StringBuilder ();
		if (strings == null) {
			return null;
		}
		for (String string : strings) {
			sb.append (borderCharacter);
			if (fixLineBreaks) {
				// Only '\n' is replaced, by '\r'; every element must be non-null here.
				string = string.replace ('\n', '\r');
			}
			sb.append (escape (string, borderCharacter, borderCharacter));
			sb.append (borderCharacter);
			sb.append (delim);
		}
		// Removes the final delimiter; an empty array skips this and gives "".
		if (strings.length > 0) {
			sb.setLength (sb.length () - 1);
		}
		return sb.toString ();
	}

	/**
	 * The characters are processed in the order given, and later replacements also see the escape
	 * characters inserted by earlier ones, so the order of chars changes the result.
	 */
	public static String escape (String string, char escapeCharacter, char... chars) {
		if (chars != null) {
			for (char c : chars) {
				string = replace (string, String.valueOf (c), new String (new char[] {escapeCharacter, c}));
			}
		}
		return string;
	}

	public static String assurePrefix (String prefix, String str) {
		return prefix == null || str == null || str.startsWith (prefix) ? str : prefix + str;
	}

	public static String assureSuffix (String str, String suffix) {
		return suffix == null || str == null || str.endsWith (suffix) ? str : str + suffix;
	}

	public static String assurePrefixAndSuffix (String prefix, String str, String suffix) {
		return assureSuffix (assurePrefix (prefix, str), suffix);
	}

	/**
	 * Strips at most one occurrence: removePrefix("ab", "ababx") gives "abx"; a null argument
	 * leaves str unchanged.
	 */
	public static String removePrefix (String prefix, String str) {
		return prefix == null || str == null || !str.startsWith (prefix) ? str : str.substring (prefix.length ());
	}

	public static String removeSuffix (String str, String suffix) {
		return suffix == null || str == null || !str.endsWith (suffix) ? str : str.substring (0, str.length () - suffix.length ());
	}

	public static String removePrefixAndSuffix (String prefix, String str, String suffix) {
		return removeSuffix (removePrefix (prefix, str), suffix);
	}

	/**
	 * Return the next non negative index found.
	 */
	public static int nextIndexOf (String s, int start, char ch1, char ch2, char... chars) {
		int i = s.indexOf (ch1, start);
		int j = s.indexOf (ch2, start);
		for (char ch : chars) {
			j = getNextIndex (j, s.indexOf (ch, start));
		}
		return getNextIndex (i, j);
	}

	/**
	 * Return the next non negative index found.
	 */
	public static int nextIndexOf (String s, int start, String str1, String str2, String... strings) {
		int i = s.indexOf (str1, start);
		int j = s.indexOf (str2, start);
		for (String str : strings) {
			j = getNextIndex (j, s.indexOf (str, start));
		}
		return getNextIndex (i, j);
	}

	/**
	 * Picks the smaller non-negative index, or -1 if both are negative: (-1, 5) gives 5, (7, 3)
	 * gives 3, and (4, -1) gives 4.
	 */
	private static int getNextIndex (int index1, int index2) {
		return index1 < 0 || index2 < index1 && index2 >= 0 ? index2 : index1;
	}

	public static String newString (byte[] bytes, String charsetName) throws UnsupportedEncodingException {
		// When the bytes start with the three checked values, those are skipped and the rest is
		// decoded as UTF-8, whatever charsetName says.
		if (bytes.length >= 3 && bytes[0] == (byte)0xEF && bytes[1] == (byte)0xBB && bytes[2] == (byte)0xBF) {
			return new String (bytes, 3, bytes.length-3, "UTF-8");
		}
		else {
			return new String (bytes, charsetName);
		}
	}
	
	/**
	 * A count of 1 returns str itself, and a count below 1 returns "".
	 */
	public static String newString (String str, int count) {
		String result = str;
		if (count < 1) {
			result = "";
		}
		else if (count != 1) {
			StringBuilder sb = new StringBuilder ();
			for (int i = count; i > 0; i--) {
				sb.append (str);
			}
			result = sb.toString ();
		}
		return result;
	}

	public static String newString (char c, int count) {
		if (count < 0) {
			return "";
		}
		// A count of 0 gives a zero-length array and so "".
		char[] chars = new char[count];
		Arrays.fill (chars, 0, count, c);
		return new String (chars);
	}
	
	public static String concat (String... str) {
		StringBuilder sb = new StringBuilder ();
		for (String s : str) {
			if (s != null) {
				sb.append (s);
			}
		}
		return sb.toString ();
	}

	/**
	 * Null and empty parts are skipped, and delimiters go only between kept parts: ("-", "a", "",
	 * null, "b") gives "a-b".
	 */
	public static String concatWithDelimiter (String delim, String... str) {
		StringBuilder sb = new StringBuilder ();
		boolean first = true;
		for (String s : str) {
			if (!Strings.isEmpty (s)) {
				if (!first) {
					if (delim != null) {
						sb.append (delim);
					}
				}
				else {
					first = false;
				}
				sb.append (s);
			}
		}
		return sb.toString ();
	}

	public static String newLargeString (char c, int count) {
		StringBuilder sb = new StringBuilder (count);
		fillStr2 (sb, c, count);
		return sb.toString ();
	}

	/**
	 * sb must be empty on entry, because append(sb) doubles everything already in it. For count
	 * 10: the recursion fills 10>>2 = 2 chars, the two self-appends grow that to 8, and 10&3 = 2
	 * adds the last two.
	 */
	private static void fillStr2 (StringBuilder sb, char c, int count) {
		if (count > 3) {
			fillStr2 (sb, c, count>>2);
			sb.append (sb);
			sb.append (sb);
		}
		// The fall-through between cases is needed: case 3 appends three characters, case 2
		// appends two, and case 1 appends one.
		switch (count & 3) {
			case 3:
				sb.append (c);
			case 2:
				sb.append (c); 
			case 1:
				sb.append (c);
		}
	}

  public static boolean isHexString (String hexString) {
		// The + requires at least one digit, so "" gives false.
		return hexString.matches ("^[0-9A-Fa-f]+$");
	}

	public static String toUnicodeCodePointExpression (String text) {
		StringBuilder result = new StringBuilder ();
		for (int i = 0, n = text.length (); i < n; i = text.offsetByCodePoints (i, 1)) {
			int codePoint = text.codePointAt (i);
			java.lang.Character.UnicodeBlock unicodeBlock = java.lang.Character.UnicodeBlock.of (codePoint);
			if (unicodeBlock == java.lang.Character.UnicodeBlock.BASIC_LATIN || unicodeBlock == java.lang.Character.UnicodeBlock.LATIN_1_SUPPLEMENT) {
				result.append ((char)codePoint);
			}
			else {
				String hexString = Integer.toHexString (codePoint);
				result.append ("\\u");
				if (hexString.length () < 4) {
					for (int j = 0; j < 4-hexString.length (); j++) {
						result.append ('0');
					}
				}
				result.append (hexString);
			}
		}
		return result.toString ();
	}


	/** Allows to parse to values from Strings.
	 */
	public interface StringParser<T> {
		T parseString (String value);
	}

	public static class TrimParser implements StringParser<String> {
		public String parseString (String value) {
			return value.trim ();
		}
	}

	public static class LowerCaseParser implements StringParser<String> {
		public String parseString (String value) {
			return value.toLowerCase ();
		}
	}

	public static class LowerCaseTrimParser implements StringParser<String> {
		public String parseString (String value) {
			return value.trim ().toLowerCase ();
		}
	}

	public static class IntegerParser implements StringParser<Integer> {
		public Integer parseString (String value) {
			// Trims first; Integer.parseInt throws NumberFormatException on empty or non-numeric
			// pieces.
			return Integer.parseInt (value.trim ());
		}
	}

}
