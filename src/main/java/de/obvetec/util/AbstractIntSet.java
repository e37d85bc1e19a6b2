package de.obvetec.util;

/**
 * Base of the int sets: the set operations use the optimized forms when both sets are of the
 * same class and otherwise work value by value.
 */
public abstract class AbstractIntSet implements IntSet {

	/** true between startOrBuffer() and endOrBuffer() */
	protected boolean orBufferActive = false;

	/**
	 * Called before every change of the set; these sets may always be changed, a read-only
	 * subclass throws here.
	 */
	protected void assertModifiable() {
	}

	public void add(IntSet v) {
		for (int value : v.toArray()) {
			add(value);
		}
	}

	public void startOrBuffer() {
		orBufferActive = true;
	}

	public void endOrBuffer() {
		orBufferActive = false;
	}

	public void or(IntSet v) {
		if (v.getClass() == getClass()) {
			optimizedOr(v);
		} else {
			add(v);
		}
	}

	public void and(IntSet v) {
		if (v.getClass() == getClass()) {
			optimizedAnd(v);
		} else {
			assertModifiable();
			for (int value : toArray()) {
				if (!v.contains(value)) {
					remove(value);
				}
			}
		}
	}

	public void andNot(IntSet v) {
		if (v.getClass() == getClass()) {
			optimizedAndNot(v);
		} else {
			assertModifiable();
			for (int value : v.toArray()) {
				remove(value);
			}
		}
	}

	public void xor(IntSet v) {
		if (v.getClass() == getClass()) {
			optimizedXor(v);
		} else {
			assertModifiable();
			for (int value : v.toArray()) {
				if (!remove(value)) {
					add(value);
				}
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntSet)) {
			return false;
		}
		IntSet v = (IntSet) obj;
		if (v.cardinality() != cardinality()) {
			return false;
		}
		if (v.getClass() == getClass()) {
			return optimizedEquals(v);
		}
		for (int value : v.toArray()) {
			if (!contains(value)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (int value : toArray()) {
			hash += value;
		}
		return hash;
	}

	public abstract void add(int value);

	public abstract boolean remove(int value);

	public abstract boolean contains(int value);

	public abstract int cardinality();

	public abstract int[] toArray();

	public abstract void clear();

	public abstract Object clone();

	protected abstract void optimizedOr(IntSet v);

	protected abstract void optimizedAnd(IntSet v);

	protected abstract void optimizedAndNot(IntSet v);

	protected abstract void optimizedXor(IntSet v);

	/** called by equals() only for a set of the same class and the same cardinality */
	abstract boolean optimizedEquals(IntSet v);
}
