package de.obvetec.util;

/**
 * A value made of parts that may all be unset.
 */
public interface ContainerType {

	public boolean isEmpty();
}
