/*
 * Exercises NType lookups and metadata for a basic value type (Int32), for the object hierarchy in
 * which NExpandableObject derives from NObject, and for structure, enum and callback types. It
 * also checks the mapping between Java classes and native types through NType.toNativeType and
 * NType.toClass. A lookup by an unknown name returns null. Creating an abstract type by name, or
 * passing an unknown case option, throws.
 */
package com.pelnenor.lang;

import static org.junit.Assert.*;

import com.pelnenor.jna.NativeSize;
import com.pelnenor.util.NExpandableObject;
import com.pelnenor.util.NVersionRange;
import com.sun.jna.Pointer;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;
import com.pelnenor.util.NIndexPair;
import org.junit.Test;

public class NTypeTest {

	/**
	 * An empty attribute set, used wherever the plain, non-nullable mapping is wanted.
	 */
	private static final EnumSet<NAttribute> NONE = EnumSet.noneOf(NAttribute.class);

	@Test
	public void types() {
		NType int32 = NType.getType("Int32");
		assertEquals("Int32", int32.getName());
		assertEquals("NCore", int32.getModule().getName());
		assertNull(int32.getBaseType());
		assertSame(int32, int32.getRootType());
		assertEquals(NTypeCode.INT_32, int32.getTypeCode());
		assertEquals(4, int32.getValueSize());
		assertTrue(int32.isBasic() && int32.isPrimitive() && !int32.isEnum() && !int32.isObject());
		assertEquals(NONE, int32.getAttributes());
		assertEquals(EnumSet.of(NAttribute.NULLABLE), NType.getType("String").getAttributes());
		assertNull(int32.getOwnerType());
		assertNull(int32.getEnumAlternative());
		assertNull(int32.getUseInsteadType());
		// createInstance on a value type yields its default: 0 for Int32 and (0, 0) for
		// NIndexPair.
		assertEquals(0, NType.createInstance("Int32"));
		assertEquals(new NIndexPair(0, 0).toString(), NType.createInstance("NIndexPair").toString());

		NType obj = NObject.nativeTypeOf(), exp = NExpandableObject.nativeTypeOf();
		assertEquals("NObject", obj.getName());
		assertEquals("NType", NType.nativeTypeOf().getName());
		assertSame(obj, exp.getBaseType());
		assertSame(obj, exp.getRootType());
		assertEquals(NTypeCode.OBJECT, exp.getRootTypeCode());
		assertTrue(exp.isObject() && exp.isHandle() && !exp.isAbstract() && obj.isAbstract());
		// isSubclassOf is strict, so a type is not a subclass of itself, while isAssignableFrom on
		// the next line does include the type itself.
		assertTrue(exp.isSubclassOf(obj) && !obj.isSubclassOf(exp) && !exp.isSubclassOf(exp));
		assertTrue(obj.isAssignableFrom(exp) && exp.isAssignableFrom(exp) && !exp.isAssignableFrom(obj));
		Object created = exp.createInstance();
		assertTrue(created instanceof NExpandableObject);
		assertTrue(exp.isInstanceOfType((NObject) created) && obj.isInstanceOfType((NObject) created));
		assertFalse(NType.nativeTypeOf().isInstanceOfType((NObject) created));
		// The comparison between a type and an object must be antisymmetric: the two directions
		// give opposite signs.
		assertEquals(-Integer.signum(exp.compareTo(created)), Integer.signum(((NObject) created).compareTo(exp)));
		((NObject) created).dispose();

		NType range = NVersionRange.nativeTypeOf(), attrs = NType.toNativeType(NAttribute.class, NONE, false);
		// A non-basic type can rest on a basic one: NVersionRange derives from Int32 and reports
		// INT_32 as its root type code.
		assertTrue(!range.isBasic() && range.getBaseType() == int32 && range.getRootTypeCode() == NTypeCode.INT_32);
		// NAttribute maps to a flags enum, while NTypeCode maps to a plain enum.
		assertTrue(attrs.isEnum() && attrs.isFlagsEnum() && !NType.toNativeType(NTypeCode.class, NONE, false).isFlagsEnum());
		NType callback = NObject.nObjectCallbackNativeTypeOf();
		assertTrue(callback.isCallback() && callback.isOwnerType() && callback.getOwnerType() == obj);
		// The second argument picks the case: U gives upper case, L gives lower case and null
		// leaves the identifier unchanged. Any other option throws, as failingLookups shows.
		assertEquals("ABC", NType.identifierToString("aBc", "U"));
		assertEquals("abc", NType.identifierToString("aBc", "L"));
		assertEquals("aBc", NType.identifierToString("aBc", null));
	}

	@Test
	public void simpleClassesRoundTrip() {
		// Each row pairs a Java class with its boxed counterpart where it has one; rows with a
		// single entry are reference types with one mapping.
		Class<?>[][] classes = { { byte.class, Byte.class }, { short.class, Short.class }, { int.class, Integer.class },
				{ long.class, Long.class }, { float.class, Float.class }, { double.class, Double.class },
				{ boolean.class, Boolean.class }, { char.class, Character.class }, { String.class }, { NativeSize.class },
				{ Pointer.class }, { Date.class }, { UUID.class }, { NRational.class }, { NComplex.class } };
		EnumSet<NAttribute> nullable = EnumSet.of(NAttribute.NULLABLE);
		for (Class<?>[] c : classes) {
			// Each class must map to a simple native type, and with no attributes that type must
			// map back to the very same class.
			NType t = NType.toNativeType(c[0], NONE, false);
			assertTrue(c[0].getName(), NTypeMap.isSimple(t));
			assertSame(c[0], NType.toClass(t, NONE, false));
			// The boxed class maps to the same native type, and asking toClass for a NULLABLE
			// mapping yields the boxed class instead of the primitive.
			if (c.length > 1) {
				assertSame(t, NType.toNativeType(c[1], NONE, false));
				assertSame(c[1], NType.toClass(t, nullable, false));
			}
		}
		assertSame(NExpandableObject.class, NType.toClass(NType.toNativeType(NExpandableObject.class, NONE, false), NONE, false));
		// With the last argument true, int[] maps to the generic NArray type and Object maps to
		// NValue.
		assertSame(NArray.nativeTypeOf(), NType.toNativeType(int[].class, NONE, true));
		assertSame(NValue.nativeTypeOf(), NType.toNativeType(Object.class, NONE, true));
	}

	@Test
	public void failingLookups() {
		assertNull(NType.getType("NoSuchType"));
		try {
			// NObject is abstract, so creating it by name throws UnsupportedOperationException.
			NType.createInstance("NObject");
			fail();
		} catch (UnsupportedOperationException e) {
		}
		try {
			NType.identifierToString("a", "X");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
