package de.obvetec.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that holds each element only once.
 */
public class UniqueArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * @return false if the element is already in the list
	 */
	@Override
	public boolean add(E e) {
		return !contains(e) && super.add(e);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean changed = false;
		for (E e : c) {
			changed |= add(e);
		}
		return changed;
	}
}
