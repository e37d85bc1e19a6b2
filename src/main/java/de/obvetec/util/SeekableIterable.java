package de.obvetec.util;

import java.util.Iterator;

/**
 * Iterable that can start iterating at a given index and knows its size
 */
public interface SeekableIterable<T> extends Iterable<T>  {

	/**
	 * Starts iteration at the given index instead of the first element.
	 */
	public Iterator<T> iterator(int index);
	public int size();

}
