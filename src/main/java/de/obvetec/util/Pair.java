/*
 * Holds two final references that are set once in the constructor, and either may be null. The
 * nested Str fixes both types to String.
 */
package de.obvetec.util;

/**
 * Two values.
 */
public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	/** a pair of two strings */
	public static class Str extends Pair<String, String> {
		public Str(String first, String second) {
			super(first, second);
		}
	}
}
