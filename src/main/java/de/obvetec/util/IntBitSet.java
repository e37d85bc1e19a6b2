/*
 * Stores a set of ints as clusters of bits: each value's high bits pick a cluster key in an
 * IntHashMap, and its low bits pick one bit in that cluster's java.util.BitSet. Single-value
 * methods find or create the value's cluster through getBitSetForValue. The set operations combine
 * two IntBitSets cluster by cluster, matching clusters by key. Counting and listing walk every
 * stored cluster.
 */
package de.obvetec.util;

import java.util.BitSet;

public class IntBitSet extends AbstractIntSet {


	/**
	 * Each cluster covers 2^14 = 16384 values; the key is value >> 14 and the bit is value &
	 * 16383, e.g. 20000 goes to cluster 1, bit 3616, and -1 goes to cluster -1, bit 16383.
	 */
	private static final int CLUSTERSIZESHIFT = 14;
	private static final int CLUSTERSIZE = 1 << CLUSTERSIZESHIFT;
	private static final int CLUSTERMASK = CLUSTERSIZE-1;
	
	private IntHashMap<BitSet> bitSets = new IntHashMap<BitSet>();

	/**
	 * Creates and stores an empty cluster when none exists, so contains and remove on a value in
	 * an unused cluster leave an empty BitSet in the map; such clusters add zero to cardinality.
	 */
	private synchronized BitSet getBitSetForValue(int index) {
		int clusterIndex = index >> CLUSTERSIZESHIFT;
		BitSet bitSet = bitSets.get(clusterIndex);
		if(bitSet == null) {
			bitSet = new BitSet(CLUSTERSIZE);
			bitSets.put(clusterIndex, bitSet);
		}
		return bitSet;
	}
	
	@Override
	public synchronized void add(int index) {
		assertModifiable();
		getBitSetForValue(index).set(index & CLUSTERMASK);
	}

	@Override
	public synchronized boolean remove(int index) {
		assertModifiable();
		BitSet bitSet = getBitSetForValue(index);
		int masked = index & CLUSTERMASK;
		if(bitSet.get(masked)) {
			bitSet.clear(masked);
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected synchronized void optimizedOr(IntSet v) {
		assertModifiable();
		IntBitSet setB = (IntBitSet) v;
		// Walks setB's keys so that clusters present only in B get copied; cloning keeps later
		// changes to setB out of this set.
		int[] keys = setB.bitSets.keySet();
		for(int key : keys) {
			BitSet bitSetA = bitSets.get(key);
			BitSet bitSetB = setB.bitSets.get(key);
			if(bitSetA == null) {
				bitSets.put(key, (BitSet) bitSetB.clone());
			} else {
				bitSetA.or(bitSetB);
			}
		}
	}

	@Override
	public synchronized void optimizedAnd(IntSet v) {
		assertModifiable();
		IntBitSet setB = (IntBitSet) v;
		// Walks this set's keys: a cluster with no partner in B cannot share any value, so it is
		// dropped.
		int[] keys = bitSets.keySet();
		for(int key : keys) {
			BitSet bitSetA = bitSets.get(key);
			BitSet bitSetB = setB.bitSets.get(key);
			if(bitSetB == null) {
				bitSets.remove(key);
			} else {
				bitSetA.and(bitSetB);
			}
		}
	}

	@Override
	public synchronized void optimizedAndNot(IntSet v) {
		assertModifiable();
		IntBitSet setB = (IntBitSet) v;
		int[] keys = bitSets.keySet();
		for(int key : keys) {
			BitSet bitSetA = bitSets.get(key);
			BitSet bitSetB = setB.bitSets.get(key);
			if(bitSetB != null) {
				bitSetA.andNot(bitSetB);
			}
		}
	}

	@Override
	public synchronized void optimizedXor(IntSet v) {
		assertModifiable();
		IntBitSet setB = (IntBitSet) v;
		int[] keys = setB.bitSets.keySet();
		for(int key : keys) {
			BitSet bitSetA = bitSets.get(key);
			BitSet bitSetB = setB.bitSets.get(key);
			if(bitSetA == null) {
				bitSets.put(key, (BitSet) bitSetB.clone());
			} else {
				bitSetA.xor(bitSetB);
			}
		}
	}

	@Override
	public synchronized int cardinality() {
		int cardinality = 0;
		int[] keys = bitSets.keySet();
		for(int key : keys) {
			BitSet bitSet = bitSets.get(key);
			cardinality += bitSet.cardinality();
		}
		return cardinality;
	}

	@Override
	public synchronized boolean contains(int index) {
		BitSet bitSet = getBitSetForValue(index);
		return bitSet.get(index & CLUSTERMASK);
	}

	@Override
	boolean optimizedEquals(IntSet v) {
		IntBitSet setB = (IntBitSet) v;
		int[] keys = bitSets.keySet();
		for(int key : keys) {
			BitSet bitSetA = bitSets.get(key);
			BitSet bitSetB = setB.bitSets.get(key);
			if(bitSetB == null) {
				// a missing cluster only equals an empty one
				if(bitSetA.cardinality() != 0) {
					return false;
				}
			} else if(!bitSetA.equals(bitSetB)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized int[] toArray() {
		int[] res = new int[cardinality()];
		int index = 0;
		int[] keys = bitSets.keySet();
		for(int key : keys) {
			BitSet bitSet = bitSets.get(key);
			
			int pos = bitSet.nextSetBit(0);
			while(pos >= 0) {
				// Rebuilds the value from key and bit, e.g. (-1 << 14) + 16383 = -1; the order of
				// the result follows the map's key order.
				res[index++] = (key << CLUSTERSIZESHIFT) + pos;
				pos = bitSet.nextSetBit(pos+1);
			}
		}
		return res;
	}

	@Override
	public synchronized Object clone() {
		IntBitSet clone = new IntBitSet();
		int[] keys = bitSets.keySet();
		for(int key : keys) {
			BitSet bitSet = bitSets.get(key);
			// Each cluster is cloned, so the copy and this set change independently.
			clone.bitSets.put(key, (BitSet) bitSet.clone());
		}
		return clone;
	}

	@Override
	public synchronized void clear() {
		assertModifiable();
		bitSets.clear();
	}

}
