/*
 * Checks NPropertyBag, a map from string keys to values that keeps insertion order. The bag parses
 * and prints text, supports access by index, and offers live key, value and entry views. Its
 * equality ignores order. It can also copy and apply itself to other bags, honours a read-only
 * flag and raises collection change events. bag builds a bag from alternating key and value
 * arguments.
 */
package com.pelnenor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.util.event.NCollectionChangeAction;
import com.pelnenor.util.event.NCollectionChangeEvent;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.junit.Test;

public class NPropertyBagTest {

	/**
	 * The arguments alternate key and value; an odd count makes pairs[i + 1] throw
	 * ArrayIndexOutOfBoundsException at the last key.
	 */
	private static NPropertyBag bag(Object... pairs) {
		NPropertyBag bag = new NPropertyBag();
		for (int i = 0; i < pairs.length; i += 2) {
			bag.put((String) pairs[i], pairs[i + 1]);
		}
		return bag;
	}

	@Test
	public void parsesChangesAndPrintsBack() {
		NPropertyBag bag = NPropertyBag.parse("name=box;size=3");
		assertEquals("box", bag.get("name"));
		bag.put("size", 4);
		bag.put("color", "red");
		bag.remove("name");
		// Replacing size keeps its position, a new key goes to the end, and removing name closes
		// the gap, so the order becomes size, then color.
		assertEquals("size=4;color=red", bag.toString());
	}

	@Test
	public void followsTheMapContract() {
		NPropertyBag bag = bag("a", 1);
		assertNull(bag.put("b", 2));
		// put returns the previous value, or null if there was none, as Map requires. A non-string
		// key such as 7 is simply not found.
		assertEquals(1, bag.put("a", 10));
		assertEquals(10, bag.get("a"));
		assertNull(bag.get("missing"));
		assertTrue(bag.containsKey("b"));
		assertFalse(bag.containsKey(7));
		assertTrue(bag.containsValue(2));
		assertFalse(bag.containsValue(1));
		assertEquals(2, bag.remove("b"));
		assertNull(bag.remove("b"));
		assertEquals(1, bag.size());
		bag.clear();
		assertTrue(bag.isEmpty());
	}

	@Test
	public void viewsIterateInOrderAndFollowChanges() {
		NPropertyBag bag = bag("x", 1, "y", "two");
		NPropertyBag.KeySet keys = bag.keySet();
		NPropertyBag.ValueCollection values = bag.values();
		NPropertyBag.EntrySet entries = bag.entrySet();
		// The views were taken before this put and still show z, so they read the bag live.
		bag.put("z", 3.5);
		assertEquals(Arrays.asList("x", "y", "z"), new ArrayList<>(keys));
		assertEquals(Arrays.asList(1, "two", 3.5), new ArrayList<>(values));
		List<Entry<String, Object>> list = new ArrayList<>();
		for (Iterator<Entry<String, Object>> it = entries.iterator(); it.hasNext();) {
			list.add(it.next());
		}
		assertEquals(new SimpleEntry<String, Object>("y", "two"), list.get(1));
		assertArrayEquals(list.toArray(), bag.toArray());
		// Adding through the entry view inserts into the bag itself.
		entries.add(new SimpleEntry<String, Object>("w", 4));
		assertEquals(4, bag.get("w"));
		assertTrue(keys.contains("w"));
		Set<String> names = new HashSet<>(Arrays.asList("w", "x", "y", "z"));
		// The key view keeps the Set contract with a HashSet in both directions: the two are equal
		// regardless of order and share the same hash code.
		assertTrue(keys.equals(names) && names.equals(keys) && keys.hashCode() == names.hashCode());
	}

	@Test
	public void indexAccessAndAddRules() {
		NPropertyBag bag = bag("a", 1, "b", 2);
		// get(int) and remove(int) address entries by position and return them as entries; after
		// remove(0), b moves to index 0.
		assertEquals(new SimpleEntry<String, Object>("b", 2), bag.get(1));
		assertEquals(new SimpleEntry<String, Object>("a", 1), bag.remove(0));
		assertEquals(Arrays.asList("b"), new ArrayList<>(bag.keySet()));
		try {
			bag.remove(5);
			fail();
		} catch (IndexOutOfBoundsException e) {
			assertEquals(1, bag.size());
		}
		try {
			// Unlike put, add refuses an existing key and leaves the old value in place.
			bag.add("b", 3);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(2, bag.get("b"));
		}
		// A null value is allowed and prints as an empty value, k=.
		bag.add(new SimpleEntry<String, Object>("k", null));
		// The copy built from the entry set keeps the same order.
		NPropertyBag copy = new NPropertyBag(bag.entrySet());
		assertEquals(2, copy.get("b"));
		assertEquals("b=2;k=", copy.toString());
	}

	@Test
	public void equalityIgnoresOrder() {
		NPropertyBag ab = NPropertyBag.parse("a=1;b=2"), ba = NPropertyBag.parse("b=2;a=1");
		assertTrue(ab.equals(ba) && ab.hashCode() == ba.hashCode());
		// A differing value or a differing key each breaks equality.
		assertFalse(ab.equals(NPropertyBag.parse("a=1;b=3")) || ab.equals(NPropertyBag.parse("a=1;c=2")));
	}

	@Test
	public void parsesWithAFormatAndRejectsBadText() {
		// The format gives the pair separator first and the key-value separator second, so ",:"
		// reads a:1,b: as a=1 and b with an empty value.
		NPropertyBag bag = NPropertyBag.parse("a:1,b:", ",:");
		assertEquals("1", bag.get("a"));
		assertEquals("", bag.get("b"));
		assertEquals("a=1;b=", bag.toString());
		assertEquals("a:1,b:", bag.toString(",:"));
		// Empty text parses to an empty bag.
		assertEquals(0, NPropertyBag.parse("").size());
		// With a null format, tryParse uses the default ; and = separators.
		assertEquals(1, NPropertyBag.tryParse("k=v", null).size());
		// The rejected texts are: no separator, an empty key, an empty pair between two
		// separators, and a duplicate key. tryParse returns null for these where parse throws.
		for (String bad : new String[] {"a", "=1", "a=1;;b=2", "a=1;a=2"}) {
			assertNull(bad, NPropertyBag.tryParse(bad, null));
			try {
				NPropertyBag.parse(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
				// the format code
			}
		}
	}

	@Test
	public void copiesAndApplies() {
		NPropertyBag src = bag("a", 1, "b", 2);
		NPropertyBag dst = bag("b", 0, "c", 3);
		// copyTo overwrites existing keys in place and appends new ones, so b becomes 2 and a goes
		// to the end.
		src.copyTo(dst);
		assertEquals("b=2;c=3;a=1", dst.toString());
		// applyTo sets dst's IsReadOnly from the source entry. After that, put throws
		// IllegalStateException and the bag is left unchanged.
		bag("IsReadOnly", true).applyTo(dst);
		try {
			dst.put("d", 4);
			fail();
		} catch (IllegalStateException e) {
			assertFalse(dst.containsKey("d"));
		}
	}

	@Test
	public void collectionChangeListenerIsCalledUntilRemoved() {
		NPropertyBag bag = bag("a", 1);
		List<NCollectionChangeEvent> events = new ArrayList<>();
		com.pelnenor.util.event.NCollectionChangeListener listener = events::add;
		bag.addCollectionChangeListener(listener);
		// Four changes give four events: adding b (ADD at index 1), replacing a (REPLACE, old
		// value 1, new value 5), removing b (REMOVE from index 1) and clear (RESET).
		bag.put("b", 2);
		bag.put("a", 5);
		bag.remove("b");
		bag.clear();
		assertEquals(4, events.size());
		NCollectionChangeEvent add = events.get(0), replace = events.get(1), remove = events.get(2);
		assertEquals(NCollectionChangeAction.ADD, add.getAction());
		assertEquals(Arrays.asList(new SimpleEntry<String, Object>("b", 2)), add.getNewItems());
		assertEquals(1, add.getNewStartingIndex());
		assertEquals(NCollectionChangeAction.REPLACE, replace.getAction());
		assertEquals(1, ((Map.Entry<?, ?>) replace.getOldItems().get(0)).getValue());
		assertEquals(5, ((Map.Entry<?, ?>) replace.getNewItems().get(0)).getValue());
		assertEquals(NCollectionChangeAction.REMOVE, remove.getAction());
		assertEquals(1, remove.getOldStartingIndex());
		assertEquals(NCollectionChangeAction.RESET, events.get(3).getAction());
		// The event source is the bag itself.
		assertTrue(events.get(3).getSource() == bag);
		bag.removeCollectionChangeListener(listener);
		// Once removed, the listener receives nothing more, so the count stays at 4.
		bag.put("c", 3);
		assertEquals(4, events.size());
	}
}
