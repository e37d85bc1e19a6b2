/*
 * Unit tests for several small utility classes: a colour value with hex parsing and output, a map
 * that can also look up a key by its value, a comparator that sorts by calling a named getter
 * through reflection, an exception that wraps reflective failures, a cache that builds its data
 * lazily, and slash-separated hierarchical names with numeric array indexes and relative
 * references. Each test builds its own objects, so the tests share no state and can run in any
 * order.
 */
package de.obvetec.util;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import de.obvetec.util.naming.HierarchicName;

public class SmallHelpersTest {

	@Test
	public void rgbColorParsesAndWritesHex() throws ParseException {
		// In the three-digit hex form each digit is doubled: f becomes ff = 255, 8 becomes 88 =
		// 136 and 0 becomes 00, giving (255, 136, 0).
		RGBColor orange = RGBColor.parse("#f80");
		assertEquals(new RGBColor(255, 136, 0), orange);
		assertEquals("#F80", orange.toHexString());
		assertEquals("#ff8800", orange.toFullHexString());
		// The tests expect the short form whenever both hex digits of every channel are equal, as
		// FF, 88 and 11 are here; toHexString writes upper case and toFullHexString writes lower
		// case.
		assertEquals("#F81", RGBColor.parse("FF8811").toHexString());
		assertEquals("#0000ff", new RGBColor(0, 0, 255).toFullHexString());
		// A channel above 255 cannot be written, so toHexString returns null instead of throwing.
		assertNull(new RGBColor(256, 0, 0).toHexString());
		// The no-argument constructor gives a colour that is empty and not valid.
		assertTrue(new RGBColor().isEmpty() && !new RGBColor().isValid());
		assertNull(RGBColor.parse(null));
		// Five digits fit neither the three-digit nor the six-digit form, and G is not a hex
		// digit, so both strings must raise ParseException; fail(bad) names the string that got
		// through.
		for (String bad : new String[] {"#12345", "#GG0000"}) {
			try {
				RGBColor.parse(bad);
				fail(bad);
			} catch (ParseException e) {
				// expected
			}
		}
	}

	@Test
	public void reverseMapFindsTheKeyOfAValue() {
		ReverseMap<String, Integer> map = new ReverseMap<String, Integer>();
		map.put("one", 1);
		// Two keys share the value 1, and the test expects the key put last, uno, to win the
		// reverse lookup.
		map.put("uno", 1);
		map.put("two", 2);
		assertEquals("uno", map.getReverse(1));
		// Removing a key must also drop its reverse entry, and clear below must empty the reverse
		// side as well.
		map.remove("two");
		assertNull(map.getReverse(2));
		map.clear();
		assertNull(map.getReverse(1));
	}

	@Test
	public void reverseMapFollowsEveryChange() {
		ReverseMap<String, Integer> map = new ReverseMap<String, Integer>();
		map.put("one", 1);
		// Overwriting the value of one must remove the old reverse entry for 1, not just add a new
		// one for 2.
		map.put("one", 2);
		assertNull(map.getReverse(1));
		assertEquals("one", map.getReverse(2));
		map.putAll(Collections.singletonMap("three", 3));
		assertEquals("three", map.getReverse(3));
		map.putIfAbsent("four", 4);
		assertEquals("four", map.getReverse(4));
		map.replace("four", 5);
		assertNull(map.getReverse(4));
		assertEquals("four", map.getReverse(5));
		// compute turns 2 into 12, so both the forward entry and the reverse entry must move.
		map.compute("one", (key, value) -> value + 10);
		assertNull(map.getReverse(2));
		assertEquals("one", map.getReverse(12));
		// Removing through the key-set iterator bypasses the map's own remove, yet the reverse
		// index must still follow the change.
		for (Iterator<String> keys = map.keySet().iterator(); keys.hasNext();) {
			if (keys.next().equals("three")) {
				keys.remove();
			}
		}
		assertNull(map.getReverse(3));
	}

	/**
	 * Bean for the reflection tests: getName may return null, and fail always throws so that an
	 * InvocationTargetException can be produced.
	 */
	public static class Item {
		private final String name;

		public Item(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void fail() {
			throw new IllegalStateException("failed");
		}
	}

	@Test
	public void reflectionComparatorSortsByAGetterAndErrorsUnwrap() throws Exception {
		// The list holds a null element and an item with a null name, to check where the
		// comparator puts nulls.
		List<Item> items = new ArrayList<Item>(Arrays.asList(new Item("b"), null, new Item(null), new Item("a")));
		Collections.sort(items, new ReflectionComparator("getName", Item.class));
		// The expected order is the null element first, then the null-named item, then a, with b
		// last.
		assertNull(items.get(0));
		assertNull(items.get(1).getName());
		assertEquals("a", items.get(2).getName());
		// Here the getter is looked up without a given class.
		ReflectionComparator reversed = new ReflectionComparator("getName");
		// With a reversed value comparator the test expects b ahead of a, while the null-named
		// item stays at position 1.
		reversed.setValueComparator(Collections.reverseOrder());
		Collections.sort(items, reversed);
		assertNull(items.get(1).getName());
		assertEquals("b", items.get(2).getName());
		try {
			// An unknown getter name shows up as an unchecked exception whose cause is the
			// NoSuchMethodException.
			new ReflectionComparator("missing").compare(new Item("x"), new Item("y"));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof NoSuchMethodException);
		}
		try {
			Item.class.getMethod("fail").invoke(new Item("x"));
			fail();
		} catch (InvocationTargetException e) {
			// ReflectionException must expose the exception thrown inside the invoked method as
			// its target and keep the InvocationTargetException as its cause.
			ReflectionException re = new ReflectionException(e, Item.class.getMethod("fail"));
			assertEquals("failed", re.getTargetException().getMessage());
			assertSame(e, re.getCause());
		}
		IllegalAccessException access = new IllegalAccessException("no");
		// For any other reflective failure, the exception itself is the target.
		assertSame(access, new ReflectionException(access, Item.class.getMethod("fail"), null).getTargetException());
	}

	@Test
	public void synchronizedCacheDataIsBuiltOnce() {
		final AtomicInteger builds = new AtomicInteger();
		// The first initData call returns null. The test expects that null not to be cached, so
		// the second call builds again and later calls reuse "value", which makes exactly two
		// builds.
		final SynchronizedCacheData<String> data = new SynchronizedCacheData<String>() {
			@Override
			protected String initData() {
				return builds.incrementAndGet() == 1 ? null : "value";
			}
		};
		assertNull(data.getData());
		assertEquals("value", data.getData());
		assertEquals("value", data.getData());
		assertEquals(2, builds.get());
	}

	@Test
	public void hierarchicNamesWithIndexes() {
		// A numeric segment is the array index of the element before it, so line/3 and trigger/2
		// count as one level each: parameter, line, trigger and param give depth 4.
		HierarchicName name = new HierarchicName("/parameter/line/3/trigger/2/param");
		assertTrue(name.isAbsoluteName());
		assertEquals(4, name.depth());
		assertEquals("parameter", name.getBaseName());
		assertEquals("param", name.getLocalName());
		// getLastArrayIndex gives the index of the last indexed element, 2 from trigger/2.
		assertEquals(Integer.valueOf(2), name.getLastArrayIndex());
		assertEquals("/parameter/line/3/trigger/2/param", name.toString());
		// getTailFromBase drops the leading slash and the base element; the tail's own base, line,
		// is an array with index 3.
		assertEquals("line/3/trigger/2/param", name.getTailFromBase().toString());
		assertTrue(name.getTailFromBase().baseIsArray());
		assertEquals(3, name.getTailFromBase().getBaseIndex());
		assertEquals("/parameter/line/3/trigger/2", name.getParentName().toString());
		// equals also accepts a plain String with the same text.
		assertTrue(name.equals("/parameter/line/3/trigger/2/param"));
		assertEquals(new HierarchicName("/parameter/line/3/trigger/2/param"), name);
		assertEquals(name.hashCode(), new HierarchicName("/parameter/line/3/trigger/2/param").hashCode());

		// In a reference, +0 and -1 are offsets from this name's indexes at the same positions:
		// line becomes 3+0 = 3 and trigger becomes 2-1 = 1.
		assertEquals("/parameter/line/3/trigger/1/other",
				name.makeAbsoluteName(new HierarchicName("/parameter/line/+0/trigger/-1/other")).toString());
		// A single relative element replaces the local name, which gives a sibling.
		assertEquals("/parameter/line/3/trigger/2/sibling", name.makeAbsoluteName(new HierarchicName("sibling")).toString());
		// With .. the reference applies to trigger/2 instead of param, so +1 raises that index
		// from 2 to 3.
		assertEquals("/parameter/line/3/trigger/3", name.makeAbsoluteName(new HierarchicName("../+1")).toString());
		// Here ../x replaces the indexed trigger/2 element with x.
		assertEquals("/parameter/line/3/x", name.makeAbsoluteName(new HierarchicName("../x")).toString());

		// Empty segments mark indexes that are left open, which makes the tail a base definition
		// name.
		HierarchicName definition = new HierarchicName("/parameter/line//trigger//param");
		assertTrue(definition.getTailFromBase().isBaseDefinitionName());
		// The expected reference takes its element names from the definition and turns the index
		// positions into * and +0.
		assertEquals("/parameter/line/*/trigger/+0/param",
				new HierarchicName("/p/line/4/trigger//x").createIndexReference(definition).toString());
		HierarchicName indexed = HierarchicName.createHierarchicNameWithIndex(new HierarchicName("a/b"), 5);
		assertEquals("a/b/5", indexed.toString());
		assertEquals("/a/b/c", new HierarchicName(new HierarchicName("/a/b"), "c").toString());
		assertEquals("/", HierarchicName.ROOT.toString());
	}

	@Test
	public void relativeSubNamesResolveOnlyTheirOwnElements() {
		HierarchicName name = new HierarchicName("/a/b/c");
		HierarchicName referred = new HierarchicName("x/y");
		// Each relative part resolves on its own against /a/b/c: the parent x and the tail y each
		// replace the local name c.
		assertEquals("/a/b/x", name.makeAbsoluteName(referred.getParentName()).toString());
		assertEquals("/a/b/y", name.makeAbsoluteName(referred.getTailFromBase()).toString());
	}
}
