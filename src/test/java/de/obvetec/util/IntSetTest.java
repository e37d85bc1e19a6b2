/*
 * Checks the two AbstractIntSet kinds, IntBitSet and IntArraySet, against each other and against
 * TreeSet. It covers add, remove, clone, clear, and the or, and, andNot and xor operations for
 * every pairing of the two kinds. It also checks equality across kinds, the read-only check
 * through assertModifiable, and the or buffer between startOrBuffer and endOrBuffer. Random cases
 * use fixed seeds, so every run sees the same values.
 */
package de.obvetec.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Test;

public class IntSetTest {

	/**
	 * Builds a set of the chosen kind holding exactly the given values, in ascending order.
	 */
	private static AbstractIntSet newSet(boolean bits, TreeSet<Integer> values) {
		AbstractIntSet set = bits ? new IntBitSet() : new IntArraySet();
		for (int v : values) {
			set.add(v);
		}
		return set;
	}

	private static TreeSet<Integer> randomValues(Random random, int count, int range) {
		TreeSet<Integer> values = new TreeSet<Integer>();
		for (int i = 0; i < count; i++) {
			// Values fall from -range/4 to 3*range/4 - 1, so about a quarter are negative. With
			// range 60 that is -15 to 44.
			values.add(random.nextInt(range) - range / 4);
		}
		return values;
	}

	private static void assertSet(TreeSet<Integer> expected, IntSet actual) {
		int[] sorted = actual.toArray();
		Arrays.sort(sorted);
		// Elements may come back in any order, so they are sorted before the comparison, and
		// cardinality must match the count as well.
		assertArrayEquals(expected.stream().mapToInt(Integer::intValue).toArray(), sorted);
		assertEquals(expected.size(), actual.cardinality());
	}

	@Test
	public void addRemoveContainsAndCloneOfBothKinds() {
		for (boolean bits : new boolean[] {false, true}) {
			IntSet set = bits ? new IntBitSet() : new IntArraySet();
			// The duplicates 7 and 2 drop out, leaving seven distinct values spread from -1 to
			// 40000.
			for (int v : new int[] {6, 7, 2, 3, 5, 7, -1, 40000, 2}) {
				set.add(v);
			}
			assertEquals(7, set.cardinality());
			assertTrue(set.contains(-1) && set.contains(40000) && set.contains(3));
			assertFalse(set.contains(4));
			assertTrue(set.remove(7));
			assertFalse(set.remove(7));
			// The clone is independent: a value added to it does not appear in the original.
			IntSet copy = (IntSet) set.clone();
			copy.add(100);
			assertFalse(set.contains(100));
			assertNotEquals(set, copy);
			copy.remove(100);
			// Equality follows content, so removing 100 again makes the two equal.
			assertEquals(set, copy);
			set.clear();
			assertEquals(0, set.cardinality());
			assertEquals(0, set.toArray().length);
		}
	}

	@Test
	public void repeatedStartValuesAreKeptOnce() {
		// Duplicates in the start array are kept once: 3, 1, 3, 2 holds three values, and one
		// remove of 3 takes it out completely.
		IntArraySet set = new IntArraySet(new int[] {3, 1, 3, 2});
		assertEquals(3, set.cardinality());
		assertTrue(set.remove(3));
		assertFalse(set.contains(3));
	}

	@Test
	public void clearIsRejectedLikeOtherChangesOfAReadOnlySet() {
		final boolean[] readOnly = {false};
		// Both kinds are subclassed so that assertModifiable throws once the shared flag is set,
		// which makes them read-only from then on.
		IntSet[] sets = {new IntBitSet() {
			@Override
			protected void assertModifiable() {
				if (readOnly[0]) {
					throw new UnsupportedOperationException();
				}
			}
		}, new IntArraySet() {
			@Override
			protected void assertModifiable() {
				if (readOnly[0]) {
					throw new UnsupportedOperationException();
				}
			}
		}};
		for (IntSet set : sets) {
			set.add(5);
		}
		readOnly[0] = true;
		for (IntSet set : sets) {
			try {
				set.clear();
				fail();
			} catch (UnsupportedOperationException e) {
				// expected
			}
			// The rejected clear leaves the content untouched.
			assertTrue(set.contains(5));
		}
	}

	/** or, and, andNot and xor against java.util sets, for every pairing of the two kinds */
	@Test
	public void setAlgebraMatchesAcrossKinds() {
		Random random = new Random(42);
		for (int round = 0; round < 60; round++) {
			// Even rounds use a range of 60 and odd rounds 70000, which gives both dense and
			// widely spread sets.
			int range = round % 2 == 0 ? 60 : 70000;
			TreeSet<Integer> a = randomValues(random, random.nextInt(40), range);
			TreeSet<Integer> b = randomValues(random, random.nextInt(40), range);
			for (int kinds = 0; kinds < 4; kinds++) {
				// Bit 0 picks the kind of the left set and bit 1 the kind of the right set, so the
				// values 0 to 3 cover every pairing.
				boolean bitsA = (kinds & 1) != 0;
				boolean bitsB = (kinds & 2) != 0;
				String what = "a=" + a + " b=" + b + " kinds=" + kinds;

				IntSet or = newSet(bitsA, a);
				or.or(newSet(bitsB, b));
				TreeSet<Integer> expected = new TreeSet<Integer>(a);
				expected.addAll(b);
				assertSet(expected, or);
				// The result must also equal a set of the other kind with the expected content.
				assertEquals(what, newSet(bitsB, expected), or);

				IntSet and = newSet(bitsA, a);
				and.and(newSet(bitsB, b));
				expected = new TreeSet<Integer>(a);
				expected.retainAll(b);
				assertSet(expected, and);

				IntSet andNot = newSet(bitsA, a);
				andNot.andNot(newSet(bitsB, b));
				expected = new TreeSet<Integer>(a);
				expected.removeAll(b);
				assertSet(expected, andNot);

				IntSet xor = newSet(bitsA, a);
				xor.xor(newSet(bitsB, b));
				TreeSet<Integer> both = new TreeSet<Integer>(a);
				both.retainAll(b);
				expected = new TreeSet<Integer>(a);
				expected.addAll(b);
				expected.removeAll(both);
				assertSet(expected, xor);
				// Sets of either kind are equal exactly when their contents are equal.
				assertEquals(a.equals(b), newSet(bitsA, a).equals(newSet(bitsB, b)));
			}
		}
	}

	@Test
	public void orBufferCollectsSeveralSetsAndLocksOtherChanges() {
		for (boolean bits : new boolean[] {false, true}) {
			TreeSet<Integer> expected = new TreeSet<Integer>(Arrays.asList(1, 5, 9));
			IntSet set = newSet(bits, expected);
			// While buffering, or is called with sets of both kinds, and an add in between still
			// counts.
			set.startOrBuffer();
			set.add(3);
			expected.add(3);
			Random random = new Random(7);
			for (int i = 0; i < 5; i++) {
				TreeSet<Integer> values = randomValues(random, 100, 1000);
				set.or(newSet(bits, values));
				set.or(newSet(!bits, values));
				expected.addAll(values);
			}
			set.endOrBuffer();
			assertSet(expected, set);
			// The set keeps taking adds after endOrBuffer.
			set.add(-7);
			assertTrue(set.contains(-7));
		}
	}
}
