/*
 * Checks NValue, a value that carries its native type along with its data. It covers round trips
 * from Java objects and back, changeType conversions between native types, signed and unsigned
 * widening with the SIGN_NEUTRAL attribute, and nullable values. It also covers flags enums,
 * structures and name-value pairs, wrapped Java objects, and text formatting and parsing together
 * with their failure cases.
 */
package com.pelnenor.lang;

import static org.junit.Assert.*;

import com.pelnenor.event.ChangeListener;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.util.NIndexPair;
import com.pelnenor.util.NVersionRange;
import com.sun.jna.Pointer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Test;

public class NValueTest {

	private static final EnumSet<NAttribute> NONE = EnumSet.noneOf(NAttribute.class);

	@Test
	public void values() {
		NType int32 = NType.getType("Int32", true);
		// Each value is boxed with fromObject, read back with toObject and must compare equal. The
		// list covers primitives, text, pointers, dates, UUIDs, an enum, an enum set, a map entry
		// and an NType.
		Object[] in = { (byte) -5, (short) 300, 42, 1L << 40, 1.5f, 2.25, true, 'x', "text", new NativeSize(77),
			new Pointer(0x1234), new Date(1700000000123L), UUID.fromString("01234567-89ab-cdef-0123-456789abcdef"),
			NAttribute.CACHE, EnumSet.of(NAttribute.CACHE, NAttribute.GLOBAL), new AbstractMap.SimpleEntry<Object, Object>("k", 5), int32 };
		for (Object o : in) {
			assertEquals(o, NValue.fromObject(o).toObject());
		}
		NRational r = (NRational) NValue.fromObject(new NRational(3, 4)).toObject();
		NComplex c = (NComplex) NValue.fromObject(new NComplex(1.5, -2)).toObject();
		assertTrue(r.numerator == 3 && r.denominator == 4 && c.real == 1.5 && c.imaginary == -2);
		// Durations and result codes have their own factory and accessor pairs, and each pair must
		// return the number it was given.
		assertEquals(1500, NValue.fromDuration(1500).toDuration());
		assertEquals("01234567-89ab-cdef-0123-456789abcdef", NValue.fromObject(UUID.fromString("01234567-89ab-cdef-0123-456789abcdef")).toString());
		assertEquals(-7, NValue.fromResult(-7).toResult());
		// changeType parses text into the target type, and it formats a double as text when String
		// is the target.
		assertEquals(42, NValue.changeType(NValue.fromString("42"), int32).toObject());
		assertEquals("3.5", NValue.changeType(new NValue(3.5), NType.getType("String", true)).toObject());
		NValue v = new NValue(1L);
		assertTrue(v.getValueType() == NType.getType("Int64", true) && v.getTypeCode() == NTypeCode.INT_64 && v.size() == 8);
		// ptr exposes the raw storage: an Int64 holding 1 takes 8 bytes and reads back as 1
		// through getLong at offset 0.
		assertEquals(1L, v.ptr().getLong(0));
		ChangeListener l = e -> { };
		// A listener becomes a callback-typed value through fromListener and also through the
		// generic fromObject.
		assertTrue(NValue.fromListener(l).getValueType().isCallback());
		assertTrue(NValue.fromObject(l).getValueType().isCallback());
	}

	@Test
	public void signedAndUnsignedWidening() {
		assertEquals(-5L, new NValue((byte) -5).toLong());
		NType uint8 = NType.getType("Byte", true), uint32 = NType.getType("UInt32", true);
		// Without SIGN_NEUTRAL, 200 stays 200 in the unsigned Byte type and is read back widened
		// to a short. With SIGN_NEUTRAL the bits are kept and read as signed: 200 - 256 = -56.
		NValue b = NValue.changeType(new NValue(200), uint8), bs = NValue.changeType(new NValue(200), uint8, EnumSet.of(NAttribute.SIGN_NEUTRAL));
		assertEquals((short) 200, b.toObject());
		assertEquals((short) -56, bs.toObject());
		// toByte with SIGN_NEUTRAL reinterprets 200 as -56. Plain toByte throws
		// ArithmeticException because 200 is above the signed byte maximum of 127.
		assertEquals(-56, b.toByte(EnumSet.of(NAttribute.SIGN_NEUTRAL)));
		try {
			b.toByte();
			fail();
		} catch (ArithmeticException e) {
		}
		// UInt32 follows the same rule. 4000000000 fits unsigned and comes back as a long, while
		// SIGN_NEUTRAL gives 4000000000 - 4294967296 = -294967296.
		assertEquals(4000000000L, NValue.changeType(new NValue(4000000000L), uint32).toObject());
		assertEquals(-294967296L, NValue.changeType(new NValue(4000000000L), uint32, EnumSet.of(NAttribute.SIGN_NEUTRAL)).toObject());
		assertEquals(Long.valueOf(4000000000L), NValue.changeType(new NValue(4000000000L), uint32).toClass(Long.class));
		// An NVersionRange round trips to its underlying integer, not to an NVersionRange object.
		assertEquals(16777731, NValue.fromObject(new NVersionRange(16777731)).toObject());
	}

	@Test
	public void nullable() {
		NValue v = new NValue(1, EnumSet.of(NAttribute.NULLABLE));
		// A NULLABLE Int32 value maps to the boxed Integer class.
		assertEquals(Integer.class, NType.toClass(v.getValueType(), v.getAttributes(), false));
		// A null string boxed with fromString stays null when it is formatted.
		assertNull(NValue.fromString(null).toString(NONE));
	}

	@Test
	public void flagsEnums() {
		NValue set = NValue.fromObject(EnumSet.of(NAttribute.CACHE)), one = NValue.fromObject(NAttribute.CACHE);
		// An enum set and a single constant differ by the SINGLE_VALUE attribute, which decides
		// whether toObject yields an EnumSet or the constant.
		assertFalse(set.getAttributes().contains(NAttribute.SINGLE_VALUE));
		assertTrue(one.getAttributes().contains(NAttribute.SINGLE_VALUE));
		assertEquals(EnumSet.of(NAttribute.CACHE), set.toObject());
		assertEquals(NAttribute.CACHE, one.toObject());
		// Passing SINGLE_VALUE to toClass extracts the single constant from a one-element set.
		assertEquals(NAttribute.CACHE, set.toClass(NAttribute.class, EnumSet.of(NAttribute.SINGLE_VALUE)));
		// Flags print as display names joined by a comma and a space, and the same form parses
		// back into a set.
		assertEquals("Cache, Global", NValue.fromObject(EnumSet.of(NAttribute.CACHE, NAttribute.GLOBAL)).toString());
		assertEquals(EnumSet.of(NAttribute.LOCAL, NAttribute.ARRAY),
				NValue.changeType(NValue.fromString("Local, Array"), NType.getType("NAttributes", true)).toObject());
	}

	@Test
	public void structures() {
		NIndexPair p = (NIndexPair) NValue.fromObject(new NIndexPair(1, 2)).toObject();
		assertTrue(p.index1 == 1 && p.index2 == 2);
		assertEquals("(1, 2)", NValue.fromObject(new NIndexPair(1, 2)).toString());
		// The text a=b converts to a name-value pair whose key and value are both strings.
		Map.Entry<?, ?> e = (Map.Entry<?, ?>) NValue.changeType(NValue.fromString("a=b"), NValue.nameValuePairNativeTypeOf()).toObject();
		assertEquals(new AbstractMap.SimpleEntry<Object, Object>("a", "b"), e);
		assertEquals(e, NValue.changeType(NValue.fromString("a=b"), NValue.nameValuePairNativeTypeOf()).toClass(Map.Entry.class));
		NValue kv = NValue.fromObject(new AbstractMap.SimpleEntry<Object, Object>(7, 5));
		// Converting an entry with an integer key to the name-value pair type turns the key into
		// text (7 becomes "7"), while the value keeps its type.
		assertEquals(new AbstractMap.SimpleEntry<Object, Object>("7", 5), NValue.changeType(kv, NValue.nameValuePairNativeTypeOf()).toObject());
	}

	@Test
	public void wrappedObjects() {
		List<String> list = new ArrayList<>(Arrays.asList("a"));
		NValue v = NValue.fromObject(list);
		// A Java object with no native mapping is wrapped. toObject returns the very same list,
		// and two wrappers compare equal when the wrapped objects are equal.
		assertTrue(v.isWrapper() && !new NValue(1).isWrapper());
		assertSame(list, v.toObject());
		assertEquals(v, NValue.fromObject(new ArrayList<>(list)));
		try {
			// A wrapped object can't be converted to an unrelated class; the attempt throws
			// ClassCastException.
			v.toClass(String.class);
			fail();
		} catch (ClassCastException e) {
		}
		v.dispose();
	}

	@Test
	public void textAndFailures() {
		NType int32 = NType.getType("Int32", true);
		assertEquals("00042", new NValue(42).toString(NONE, "%05d"));
		// The format applies to the raw int, so %x prints -1 as ffffffff, its two's complement
		// bits.
		assertEquals("ffffffff -1", new NValue(-1).toString("%x") + " " + new NValue(-1).toString("%d"));
		assertEquals(new Date(0), NValue.changeType(NValue.fromString("1970-01-01T00:00:00.000"), NType.getType("DateTime", true)).toClass(Date.class,
				EnumSet.of(NAttribute.GLOBAL)));
		try {
			new NValue(42).toString(NONE, "%s");
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			// Unparsable text throws IllegalArgumentException, and the message includes the
			// offending text.
			NValue.changeType(NValue.fromString("abc"), int32);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("abc"));
		}
		try {
			// A UUID has no conversion to Int32, which is reported as ClassCastException.
			NValue.changeType(NValue.fromObject(UUID.randomUUID()), int32);
			fail();
		} catch (ClassCastException e) {
		}
		try {
			NValue.changeType(null, int32);
			fail();
		} catch (NullPointerException e) {
		}
	}
}
