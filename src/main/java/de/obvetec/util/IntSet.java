package de.obvetec.util;

/**
 * A set of int values. The set operations change this set in place.
 */
public interface IntSet extends Cloneable {

	public void add(int value);

	public void add(IntSet v);

	public boolean remove(int value);

	public boolean contains(int value);

	public int cardinality();

	/**
	 * @return the values of this set as a new array
	 */
	public int[] toArray();

	public void clear();

	public void or(IntSet v);

	public void and(IntSet v);

	public void andNot(IntSet v);

	public void xor(IntSet v);

	/**
	 * Collects following or() calls until endOrBuffer(); the set may not be modified otherwise
	 * meanwhile.
	 */
	public void startOrBuffer();

	public void endOrBuffer();

	public Object clone();
}
