/*
 * Tests the by-name member access that NObject and NType offer, using NPropertyBag and
 * NExpandableObject. It covers reading, setting, resetting, capturing and copying properties, and
 * invoking methods with arguments given as an array, a pair string or a bag. It also covers adding
 * and removing property-change and named event listeners. Most operations are tried on the
 * instance and again through the NType from nativeTypeOf. The last test lists calls that must fail
 * with an IllegalArgumentException carrying a message.
 */
package com.pelnenor.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.event.ChangeListener;
import com.pelnenor.util.NExpandableObject;
import com.pelnenor.util.NPropertyBag;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NObjectMembersTest {

	private static NPropertyBag bag(String text) {
		return NPropertyBag.parse(text);
	}

	@Test
	public void propertySetByNameReadsBack() {
		NPropertyBag bag = bag("a=1");
		bag.setProperty("IsReadOnly", true);
		assertEquals(true, bag.getProperty("IsReadOnly"));
		// With IsReadOnly set, put throws IllegalStateException and Count stays at the one parsed
		// entry.
		try {
			bag.put("b", 2);
			fail();
		} catch (IllegalStateException e) {
			assertEquals(1, (int) bag.getProperty("Count", Integer.class));
		}
		NType type = NPropertyBag.nativeTypeOf();
		// Clearing the flag through the type reads back the same as it would through the instance.
		type.setPropertyValue(bag, "IsReadOnly", false);
		assertEquals(false, type.getPropertyValue(bag, "IsReadOnly"));
	}

	@Test
	public void resetRestoresTheDefault() {
		NPropertyBag bag = new NPropertyBag();
		bag.setProperty("IsReadOnly", true);
		bag.resetProperty("IsReadOnly");
		assertEquals(false, bag.getProperty("IsReadOnly"));
		NType type = NPropertyBag.nativeTypeOf();
		type.setPropertyValue(bag, "IsReadOnly", true);
		// type.reset puts IsReadOnly back to false as well, and so does resetPropertyValue. The
		// final put would throw otherwise.
		type.reset(bag);
		assertEquals(false, type.getPropertyValue(bag, "IsReadOnly"));
		type.setPropertyValue(bag, "IsReadOnly", true);
		type.resetPropertyValue(bag, "IsReadOnly");
		bag.put("x", 1);
	}

	@Test
	public void expandableObjectTakesAnyName() {
		NExpandableObject o = new NExpandableObject();
		// An unknown name reads as null instead of failing, and setting that name creates the
		// property.
		assertNull(o.getProperty("Color"));
		o.setProperty("Color", "red");
		assertEquals("red", o.getProperty("Color"));
		NPropertyBag captured = new NPropertyBag();
		o.captureProperties(captured);
		assertEquals("Color=red", captured.toString());
		NExpandableObject copy = new NExpandableObject();
		NObject.copyProperties(o, copy);
		assertEquals("red", copy.getProperty("Color"));
		// Adding Size to the captured bag and applying it creates that property on copy.
		captured.put("Size", 2);
		captured.applyTo(copy);
		assertEquals(2, copy.getProperty("Size"));
	}

	@Test
	public void capturesAndCopiesWritableProperties() {
		NPropertyBag src = bag("a=1");
		src.setProperty("IsReadOnly", true);
		NPropertyBag captured = new NPropertyBag();
		// Capture records IsReadOnly but neither the entry a=1 nor Count, as the captured text
		// shows.
		src.captureProperties(captured);
		assertEquals("IsReadOnly=true", captured.toString());
		NPropertyBag dst = new NPropertyBag();
		NObject.copyProperties(src, dst);
		assertEquals(true, dst.getProperty("IsReadOnly"));
		NType type = NPropertyBag.nativeTypeOf();
		NPropertyBag other = new NPropertyBag();
		// The captured texts can match only if this copies from dst into other, so the type's
		// method takes the target first, unlike NObject.copyProperties.
		type.copyPropertyValues(other, dst);
		NPropertyBag captured2 = new NPropertyBag();
		type.capturePropertyValues(other, captured2);
		assertEquals(captured.toString(), captured2.toString());
	}

	@Test
	public void invokesWithEachParameterForm() {
		NPropertyBag bag = new NPropertyBag();
		// Arguments may be an Object[] in parameter order, a "name=value" pair string, or a bag
		// keyed by parameter name. Add returns null.
		assertNull(bag.invoke("Add", new Object[] {"k", 7}));
		assertEquals(7, bag.get("k"));
		assertEquals(true, bag.invoke("Contains", new Object[] {"k"}));
		assertEquals(false, bag.invoke("Contains", "key=other"));
		assertEquals(true, bag.invoke("Remove", bag("key=k")));
		NType type = NPropertyBag.nativeTypeOf();
		// Values parsed from a pair string stay strings, so n maps to "5", not 5.
		type.invokeMethod(bag, "Add", "key=n;value=5");
		assertEquals("5", bag.get("n"));
		assertEquals(true, type.invokeMethod(bag, "Contains", new Object[] {"n"}));
		assertEquals(false, type.invokeMethod(bag, "Remove", bag("key=k")));
	}

	@Test
	public void propertyChangeListenerIsCalledUntilRemoved() {
		NPropertyBag bag = new NPropertyBag();
		List<String> names = new ArrayList<>();
		PropertyChangeListener listener = e -> names.add(e.getPropertyName());
		bag.addPropertyChangeListener(listener);
		bag.setProperty("IsReadOnly", true);
		bag.setProperty("IsReadOnly", true);
		bag.resetProperty("IsReadOnly");
		assertEquals(2, names.size());
		assertEquals("IsReadOnly", names.get(0));
		bag.removePropertyChangeListener(listener);
		// After removal, even a real change from false to true adds no event.
		bag.setProperty("IsReadOnly", true);
		assertEquals(2, names.size());
	}

	@Test
	public void namedEventListenerIsCalledUntilRemoved() {
		NPropertyBag bag = new NPropertyBag();
		int[] calls = new int[1];
		ChangeListener listener = e -> {
			assertTrue(e.getSource() == bag);
			calls[0]++;
		};
		// put and remove each raise CollectionChanged once, and clear raises it once through the
		// type's listener, making 3 in all.
		bag.addListener("CollectionChanged", listener);
		bag.put("a", 1);
		bag.remove("a");
		assertEquals(2, calls[0]);
		bag.removeListener("CollectionChanged", listener);
		bag.put("b", 1);
		assertEquals(2, calls[0]);
		NType type = NPropertyBag.nativeTypeOf();
		type.addEventListener(bag, "CollectionChanged", listener);
		bag.clear();
		type.removeEventListener(bag, "CollectionChanged", listener);
		bag.put("c", 1);
		assertEquals(3, calls[0]);
	}

	@Test
	public void unknownNamesAndBadArgumentsFail() {
		NPropertyBag bag = new NPropertyBag();
		ChangeListener listener = e -> { };
		// Each call names an unknown member, passes wrong or malformed arguments, removes a
		// listener never added, or gives a value of the wrong kind. The last one reads the
		// property through NType's own type, not the bag's.
		Runnable[] calls = {
			() -> bag.getProperty("Nope"),
			() -> bag.setProperty("Nope", 1),
			() -> bag.resetProperty("Nope"),
			() -> bag.invoke("Nope", new Object[0]),
			() -> bag.invoke("Contains", new Object[0]),
			() -> bag.invoke("Contains", "key=a;extra=1"),
			() -> bag.invoke("Contains", "no pairs"),
			() -> bag.addListener("Nope", listener),
			() -> bag.removeListener("CollectionChanged", listener),
			() -> bag.setProperty("IsReadOnly", "maybe"),
			() -> NType.nativeTypeOf().getPropertyValue(bag, "IsReadOnly"),
		};
		for (int i = 0; i < calls.length; i++) {
			try {
				calls[i].run();
				fail("call " + i);
			} catch (IllegalArgumentException e) {
				assertFalse(e.getMessage(), e.getMessage().isEmpty());
			}
		}
		try {
			// Count is read-only, so setting it raises UnsupportedOperationException rather than
			// IllegalArgumentException, and the bag stays empty.
			bag.setProperty("Count", 3);
			fail();
		} catch (UnsupportedOperationException e) {
			assertEquals(0, bag.size());
		}
	}
}
