/*
 * Tests NObject identity, formatting, cloning and lifetime on NExpandableObject, and the cache
 * that maps native handles to Java wrappers. refs reads the reference count straight from native
 * memory so the tests can check how each call changes it. Every object created is disposed, and
 * each manual ref is matched by an unref.
 */
package com.pelnenor.lang;

import static org.junit.Assert.*;

import com.pelnenor.jna.HNObject;
import com.pelnenor.util.NExpandableObject;
import com.sun.jna.Native;
import org.junit.Test;

public class NObjectTest {

	// A wrapper class with no registration of its own: wrapping a handle as it fails.
	private static final class Unregistered extends NObject {
		private Unregistered() {
			super(null, false);
		}
	}

	// The stand-in's object header is the type pointer followed by the reference count.
	private static int refs(HNObject h) {
		return h.getPointer().getInt(Native.POINTER_SIZE);
	}

	@Test
	public void objects() throws Exception {
		NExpandableObject a = new NExpandableObject(), b = new NExpandableObject();
		try {
			assertSame(NExpandableObject.nativeTypeOf(), a.getNativeType());
			assertEquals("NExpandableObject", a.toString());
			// Two fresh objects are equal, hash alike and compare as 0. After a property is set
			// they differ, and compareTo stays antisymmetric.
			assertTrue(a.equals(b) && a.hashCode() == b.hashCode() && a.compareTo(b) == 0);
			a.setProperty("x", 7);
			assertFalse(a.equals(b));
			assertEquals(-Integer.signum(a.compareTo(b)), Integer.signum(b.compareTo(a)));
			// With "TP" the text adds the properties in braces after the type name.
			assertEquals("NExpandableObject {x=7}", a.toString("TP"));
			NObject c = (NObject) a.clone();
			assertTrue(c instanceof NExpandableObject && c != a && c.equals(a) && c.hashCode() == a.hashCode());
			c.dispose();
			assertNull(a.getOwner());
			a.setFlags(0x10);
			assertEquals(0x10, a.getFlags());
			// reset makes a equal to the untouched b again.
			a.reset();
			assertEquals(b, a);
			assertSame(a, NObject.fromObject(a));
			assertSame(a, NObject.toObject(a));
			// A Java int is wrapped by fromObject and unwrapped back to 5 by toObject, while an
			// NObject passes through both unchanged.
			assertEquals(5, NObject.toObject(NObject.fromObject(5)));
		} finally {
			a.dispose();
			b.dispose();
		}
	}

	@Test
	public void failures() throws CloneNotSupportedException {
		NExpandableObject a = new NExpandableObject();
		try {
			a.toString("Q");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("'Q'"));
		} finally {
			a.dispose();
		}
		try {
			// NModule refuses to clone with UnsupportedOperationException.
			new NModule().clone();
			fail();
		} catch (UnsupportedOperationException e) {
		}
	}

	@Test
	public void wrapperCacheAndReferences() {
		NExpandableObject a = new NExpandableObject();
		HNObject h = a.getHandle();
		assertEquals(1, refs(h));
		// A borrowed handle gets a reference of its own; the cached wrapper is reused without another.
		NObject w = NObject.fromHandle(h, false, true, NObject.class);
		assertSame(w, NObject.fromHandle(h, false, true, NObject.class));
		assertEquals(2, refs(h));
		// Passing false for the last flag skips the cache: the result is a new wrapper holding its
		// own reference, bringing the count to 3.
		NObject u = NObject.fromHandle(h, false, false, NObject.class);
		assertNotSame(w, u);
		assertEquals(3, refs(h));
		u.dispose();
		w.dispose();
		// Once both wrappers are disposed, the cache yields a new wrapper, whose reference the
		// unref below gives back.
		assertNotSame(w, NObject.fromHandle(h, false, true, NObject.class));
		NObject.unref(h);
		// An owned handle that can't be wrapped as the class asked for stays with the caller.
		NObject.ref(h);
		try {
			NObject.fromHandle(h, true, false, Unregistered.class);
			fail();
		} catch (ClassCastException e) {
			// a's reference plus the manual ref make 2, so the failed call neither kept nor
			// dropped one.
			assertEquals(2, refs(h));
		}
		NObject.unref(h);
		// NTypes' accessor returns the same NType instance as a lookup by name.
		assertSame(NType.getType("Int32"), NTypes.nInt32NativeTypeOf());
		a.dispose();
	}

	@Test
	public void disposeTwiceAndNullHandles() {
		NExpandableObject a = new NExpandableObject();
		HNObject h = a.getHandle();
		NObject.ref(h);
		// The extra ref keeps the native object alive. After two disposes the count is 2 - 1 = 1,
		// so the second dispose released nothing.
		a.dispose();
		a.dispose();
		assertEquals(1, refs(h));
		assertTrue(a.isDisposed());
		// A disposed object falls back to the default Object.toString form, and getHandle throws.
		assertTrue(a.toString().startsWith(NExpandableObject.class.getName() + "@"));
		try {
			a.getHandle();
			fail();
		} catch (IllegalStateException e) {
		}
		NObject.unref(h);
		// The NULL constant and an empty HNObject both wrap to null. unref ignores NULL, while ref
		// rejects it with NullPointerException.
		assertNull(NObject.fromHandle(HNObject.NULL, NObject.class));
		assertNull(NObject.fromHandle(new HNObject(), NObject.class));
		NObject.unref(HNObject.NULL);
		try {
			NObject.ref(HNObject.NULL);
			fail();
		} catch (NullPointerException e) {
			assertEquals("pObject is null", e.getMessage());
		}
	}
}
