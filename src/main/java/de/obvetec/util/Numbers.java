package de.obvetec.util;

public class Numbers {

	/**
	 * @return the number in the string, or defaultValue if it is null or no int
	 */
	public static int parseInt(String s, int defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
