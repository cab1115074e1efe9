/*
 * Round-trips Java arrays through NArray and checks its conversions. fromArray wraps an array of a
 * supported element type, and toArray gives back an equal array. Other methods read single items,
 * format them as strings, convert element types and treat object arrays as wrappers.
 * unsignedWidening shows how NValue.changeType to UInt32 behaves with and without SIGN_NEUTRAL.
 * failures covers out-of-range indexes, narrowing overflow, unparsable strings and null input.
 */
package com.pelnenor.lang;

import static org.junit.Assert.*;

import com.pelnenor.jna.NativeSize;
import com.pelnenor.util.NIndexPair;
import com.pelnenor.util.NVersionRange;
import com.sun.jna.Pointer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Test;

public class NArrayTest {

	private static final EnumSet<NAttribute> SIGN_NEUTRAL = EnumSet.of(NAttribute.SIGN_NEUTRAL);

	@Test
	public void arrays() {
		// Each element type listed here must come back equal, including the null items in the
		// String and Pointer arrays.
		Object[] in = { new byte[] {1, -2}, new short[] {3, -4}, new int[] {5, 6}, new long[] {7, 1L << 40}, new float[] {1.5f},
			new double[] {2.5, -1}, new boolean[] {true, false}, new char[] {'a', '\u00fc'}, new String[] {"a", null, "c"},
			new NativeSize[] {new NativeSize(3)}, new Pointer[] {new Pointer(16), null}, new Date[] {new Date(5000)},
			new UUID[] {UUID.randomUUID()}, new ByteOrder[] {ByteOrder.BIG_ENDIAN}, new NTypeCode[] {NTypeCode.STRING},
			new Map.Entry<?, ?>[] {new AbstractMap.SimpleEntry<Object, Object>("k", 1)}, new NType[] {NType.getType("Int32", true)} };
		for (Object a : in) {
			// Wrapping both sides in Object[] lets assertArrayEquals compare arrays of any
			// primitive or object component type deeply.
			assertArrayEquals(new Object[] {a}, new Object[] {NArray.fromArray(a).toArray()});
		}
		NArray a = NArray.fromArray(new String[] {"p", "q"});
		List<Object> items = new ArrayList<>();
		for (Object o : a) {
			items.add(o);
		}
		assertEquals(2, a.getLength());
		assertEquals("[p, q]", items.toString());
		assertEquals("q", a.getValue(1));
		assertEquals("[p, q]", a.toString());
		// The format applies to each element in turn: the short -1 prints as ffff and 10 as a.
		assertEquals("[ffff, a]", NArray.fromArray(new short[] {-1, 10}).toString("%x"));
		// With %X the byte -2 formats as FE.
		assertArrayEquals(new String[] {"FE"}, NArray.fromArray(new byte[] {-2}).toStringArray(EnumSet.noneOf(NAttribute.class), "%X"));
		assertArrayEquals(new long[] {1, 2}, NArray.fromDurationArray(new long[] {1, 2}).toDurationArray());
		assertArrayEquals(new int[] {-7}, NArray.fromResultArray(new int[] {-7}).toResultArray());
		// toIntegerArray parses String items, so "12" becomes 12.
		assertArrayEquals(new int[] {12, 34}, NArray.fromArray(new String[] {"12", "34"}).toIntegerArray());
		NRational r = ((NRational[]) NArray.fromArray(new NRational[] {new NRational(1, 2)}).toArray())[0];
		assertTrue(r.numerator == 1 && r.denominator == 2);
	}

	@Test
	public void unsignedWidening() {
		NType uint32 = NType.getType("UInt32", true);
		// 4000000000 fits UInt32 but not int. Without SIGN_NEUTRAL the items stay long and read
		// back unsigned. With it they become int holding the same 32 bits: 4000000000 - 4294967296
		// = -294967296.
		NArray u = (NArray) NValue.changeType(NArray.fromArray(new long[] {1, 4000000000L}), uint32);
		NArray s = (NArray) NValue.changeType(NArray.fromArray(new long[] {1, 4000000000L}), uint32, SIGN_NEUTRAL);
		assertArrayEquals(new long[] {1, 4000000000L}, (long[]) u.toArray());
		assertEquals(4000000000L, u.getValue(1));
		assertArrayEquals(new int[] {1, -294967296}, (int[]) s.toArray());
		assertEquals(-294967296L, s.getValue(1));
		// Reading the unsigned 4000000000 as int overflows unless SIGN_NEUTRAL allows the
		// bit-for-bit value. Asking for long.class returns the values unchanged.
		try {
			u.toIntegerArray();
			fail();
		} catch (ArithmeticException e) {
		}
		assertArrayEquals(new int[] {1, -294967296}, u.toIntegerArray(SIGN_NEUTRAL));
		assertArrayEquals(new long[] {1, 4000000000L}, (long[]) u.toArray(long.class));
	}

	@Test
	public void enumsAndStructures() {
		NArray sets = NArray.fromArray(new EnumSet<?>[] {EnumSet.of(NAttribute.ARRAY, NAttribute.LOCAL)});
		NArray singles = NArray.fromArray(new NAttribute[] {NAttribute.ARRAY});
		// An array of EnumSets lacks the SINGLE_VALUE attribute, while an array of single enum
		// constants has it.
		assertFalse(sets.getAttributes().contains(NAttribute.SINGLE_VALUE));
		assertTrue(singles.getAttributes().contains(NAttribute.SINGLE_VALUE));
		assertArrayEquals(new EnumSet<?>[] {EnumSet.of(NAttribute.ARRAY, NAttribute.LOCAL)}, (Object[]) sets.toArray());
		assertArrayEquals(new NAttribute[] {NAttribute.ARRAY}, (Object[]) singles.toArray());
		NIndexPair p = ((NIndexPair[]) NArray.fromArray(new NIndexPair[] {new NIndexPair(3, 4)}).toArray())[0];
		assertTrue(p.index1 == 3 && p.index2 == 4);
		NVersionRange[] v = (NVersionRange[]) NArray.fromArray(new NVersionRange[] {new NVersionRange(0x01000203)}).toArray();
		assertEquals("1.0-2.3", v[0].toString());
		// Changing to the name-value pair type splits each "name=value" string. The value stays a
		// string, so item 1 reads back as the entry b to "2".
		NArray pairs = (NArray) NValue.changeType(NArray.fromArray(new String[] {"a=1", "b=2"}), NValue.nameValuePairNativeTypeOf());
		assertEquals(new AbstractMap.SimpleEntry<Object, Object>("b", "2"), pairs.getValueAs(1, Map.Entry.class));
	}

	@Test
	public void objectsAndWrappers() {
		StringBuilder b = new StringBuilder("b");
		// An Object[] holding plain Java objects makes a wrapper array that keeps the references
		// themselves. toArray therefore returns the same StringBuilder, while converting to
		// StringBuilder.class throws ClassCastException.
		NArray w = NArray.fromArray(new Object[] {b, "s"});
		assertTrue(w.isWrapper());
		Object[] back = (Object[]) w.toArray();
		assertSame(b, back[0]);
		assertEquals("s", back[1]);
		try {
			w.toArray(StringBuilder.class);
			fail();
		} catch (ClassCastException e) {
		}
		w.dispose();
		// getValueAsInteger parses the string value "22" to 22, while toArray keeps it as a string
		// inside its NValue.
		NArray values = NArray.fromArray(NValue.nativeTypeOf(), new NObject[] {new NValue(1), NValue.fromString("22")});
		assertEquals(22, values.getValueAsInteger(1));
		assertEquals("22", ((NValue[]) values.toArray())[1].toObject());
	}

	@Test
	public void failures() {
		NArray a = NArray.fromArray(new int[] {300});
		try {
			a.getValue(1);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
		try {
			// 300 does not fit a byte, so narrowing throws instead of wrapping around.
			a.toByteArray();
			fail();
		} catch (ArithmeticException e) {
		}
		try {
			NArray.fromArray(new String[] {"x"}).toIntegerArray();
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			// An NObject array can't take an Int32 element type, even when it is empty.
			NArray.fromArray(NType.getType("Int32", true), new NObject[0]);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// A null array wraps to null instead of throwing.
		assertNull(NArray.fromArray((int[]) null));
	}
}
