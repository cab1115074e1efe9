/*
 * Exercises the reflection layer over native types. It lists a type's declared properties,
 * methods, events, fields, constants, enum constants, constructors and object parts, and it
 * invokes methods and property accessors. names turns a collection of info objects into their Name
 * properties so lists can be compared in declaration order. assertFails checks that a call throws
 * a runtime exception of the expected class. Members are reported only on the type that declares
 * them, and a lookup by an unknown name throws IllegalArgumentException.
 */
package com.pelnenor.lang.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NObjectPart;
import com.pelnenor.lang.NRational;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeCode;
import com.pelnenor.util.NExpandableObject;
import com.pelnenor.util.NPropertyBag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class NReflectionTest {

	/**
	 * NPropertyBag's native type, the main subject of the member listings and invocations below.
	 */
	private static final NType BAG = NPropertyBag.nativeTypeOf();

	/**
	 * Reads each info's Name property in iteration order, so the comparisons check both which
	 * members exist and their order.
	 */
	private static List<Object> names(Collection<? extends NObject> infos) {
		List<Object> names = new ArrayList<Object>();
		for (NObject info : infos) {
			names.add(info.getProperty("Name"));
		}
		return names;
	}

	/**
	 * Only RuntimeException is caught. An Error, including the AssertionError raised by fail,
	 * passes through and fails the test.
	 */
	private static void assertFails(Class<? extends Throwable> expected, Runnable call) {
		try {
			call.run();
			fail("expected " + expected.getSimpleName());
		} catch (RuntimeException e) {
			assertTrue(e.toString(), expected.isInstance(e));
		}
	}

	@Test
	public void listsAndInvokesMembers() {
		assertEquals(Arrays.asList("Count", "IsReadOnly"), names(BAG.getDeclaredProperties()));
		NPropertyBag bag = NPropertyBag.parse("a=1");
		// invoke with an Object array passes arguments by position. The bag holds the key a, so
		// Contains returns true.
		assertEquals(true, BAG.getDeclaredMethod("Contains").invoke(bag, new Object[] {"a"}));
	}

	@Test
	public void listsOnlyTheTypesOwnMembers() {
		// NTypeCode declares 27 constants, and each enum constant info exposes the Java constant
		// as its Value.
		assertEquals(27, NType.getType("NTypeCode").getDeclaredEnumConstants().size());
		assertEquals(NTypeCode.INT_32, NType.getType("NTypeCode").getDeclaredEnumConstant("Int32").getProperty("Value"));
		NType rational = NRational.nativeTypeOf();
		// Structure fields are listed in declaration order, and each field's PropertyType is its
		// native type.
		assertEquals(Arrays.asList("Numerator", "Denominator"), names(rational.getDeclaredFields()));
		assertEquals(NType.getType("Int32"), rational.getDeclaredField("Denominator").getProperty("PropertyType"));
		// ReturnPosition is -1, the same Position later reported for a method's return parameter.
		assertEquals(-1, NType.getType("NParameterInfo").getDeclaredConstant("ReturnPosition").getProperty("Value"));
		assertEquals(Arrays.asList("Add", "Contains", "Remove", "Clear"), names(BAG.getDeclaredMethods()));
		assertEquals(Arrays.asList("CollectionChanged"), names(BAG.getDeclaredEvents()));
		// NPropertyBag declares no native constructors. NExpandableObject has one, which is
		// invoked with a null target and no arguments to create an instance.
		assertEquals(0, BAG.getDeclaredConstructors().size());
		NMethodInfo ctor = NExpandableObject.nativeTypeOf().getDeclaredConstructors().get(0);
		assertEquals("Constructor", ctor.getProperty("MemberType"));
		assertTrue(ctor.invoke((NObject) null, new Object[0]) instanceof NExpandableObject);
		// Overloads are declared by NObject, not by the types that inherit them.
		NMethodInfo[] toString = NObject.nativeTypeOf().getDeclaredMethods("ToString");
		// The second ToString overload is the one that takes a format argument.
		assertEquals(2, toString.length);
		assertEquals(1, toString[1].getParameters().size());
		// Looking up ToString on NPropertyBag throws, because getDeclaredMethods only sees members
		// the type declares itself.
		assertFails(IllegalArgumentException.class, () -> BAG.getDeclaredMethods("ToString"));
		// Object parts are described by NObjectPartInfo. The Parameters part of NMethodInfo is an
		// array collection, and it is found both by index and by name.
		NObjectPartInfo part = NMethodInfo.nativeTypeOf().getDeclaredParts().get(0);
		assertTrue(part instanceof NArrayCollectionInfo);
		assertEquals(part, NMethodInfo.nativeTypeOf().getDeclaredPart("Parameters"));
	}

	@Test
	public void methodInfoDescribesParametersAndNativeName() {
		NMethodInfo contains = BAG.getDeclaredMethod("Contains");
		assertEquals(BAG, contains.getProperty("DeclaringType"));
		NParameterInfo key = contains.getParameters().get(0);
		assertEquals(1, contains.getParameters().size());
		assertEquals("key", key.getProperty("Name"));
		assertEquals(NType.getType("String"), key.getProperty("ParameterType"));
		assertEquals(0, key.getProperty("Position"));
		assertEquals(NType.getType("Boolean"), contains.getReturnParameter().getProperty("ParameterType"));
		assertEquals(-1, contains.getReturnParameter().getProperty("Position"));
		// The native name joins the type and member names, with an N suffix on Contains.
		assertEquals("NPropertyBagContainsN", contains.getNativeName());
		// A method without a result has no return parameter, so getReturnParameter returns null.
		assertNull(BAG.getDeclaredMethod("Clear").getReturnParameter());
		assertEquals("NPropertyBagClear", BAG.getDeclaredMethod("Clear").getNativeName());
		NMethodInfo ctor = NExpandableObject.nativeTypeOf().getDeclaredConstructors().get(0);
		assertEquals("NExpandableObjectCreate", ctor.getNativeName());
	}

	@Test
	public void invokesThreeWaysAsByName() {
		NPropertyBag bag = NPropertyBag.parse("a=1;b=2");
		NMethodInfo contains = BAG.getDeclaredMethod("Contains");
		NPropertyBag args = new NPropertyBag();
		args.put("key", "z");
		// invoke accepts arguments in three ways: an NPropertyBag of named arguments, a name=value
		// string, or an Object array by position.
		assertEquals(false, contains.invoke(bag, args));
		assertEquals(true, contains.invoke(bag, "key=b"));
		assertEquals(true, BAG.getDeclaredMethod("Remove").invoke(bag, new Object[] {"a"}));
		assertEquals(false, bag.containsKey("a"));
		NExpandableObject o = new NExpandableObject();
		o.setProperty("Color", "red");
		NMethodInfo[] toString = NObject.nativeTypeOf().getDeclaredMethods("ToString");
		assertEquals("NExpandableObject", toString[0].invoke(o, new Object[0]));
		// The format P prints the object's properties, and passing P by name or by position gives
		// the same text as calling toString directly.
		assertEquals("{Color=red}", toString[1].invoke(o, "format=P"));
		assertEquals(o.toString("P"), toString[1].invoke(o, new Object[] {"P"}));
		// Too few arguments, or a target that is not an NPropertyBag, throws
		// IllegalArgumentException; a null target throws NullPointerException.
		assertFails(IllegalArgumentException.class, () -> contains.invoke(bag, new Object[0]));
		assertFails(IllegalArgumentException.class, () -> contains.invoke(o, new Object[] {"a"}));
		assertFails(NullPointerException.class, () -> contains.invoke((NObject) null, new Object[] {"a"}));
	}

	@Test
	public void propertyInfoRunsTheByNameCode() {
		NPropertyBag bag = NPropertyBag.parse("a=1");
		NPropertyInfo readOnly = BAG.getDeclaredProperty("IsReadOnly");
		// Property infos are driven by accessor name. SetValue, ResetValue and GetValue take the
		// target as their first argument, and ResetValue returns IsReadOnly to false.
		readOnly.invoke("SetValue", new Object[] {bag, true});
		assertEquals(true, bag.getProperty("IsReadOnly"));
		readOnly.invoke("ResetValue", new Object[] {bag});
		assertEquals(false, readOnly.invoke("GetValue", new Object[] {bag}));
		NPropertyInfo count = BAG.getDeclaredProperty("Count");
		// Count can't be written, so SetValue throws UnsupportedOperationException instead of
		// changing the bag.
		assertEquals(false, count.getProperty("CanWrite"));
		assertEquals(1, count.invoke("GetValue", new Object[] {bag}));
		assertFails(UnsupportedOperationException.class, () -> count.invoke("SetValue", new Object[] {bag, 5}));
	}

	@Test
	public void objectPartInfoDescribesAndReachesThePart() {
		NObjectPartInfo parameters = NMethodInfo.nativeTypeOf().getDeclaredPart("Parameters");
		assertEquals("Parameters", parameters.getPropertyName());
		// A part info lists its own members: Parameters exposes Count and Get, with no constants
		// or events.
		assertEquals(Arrays.asList("Count"), names(parameters.getDeclaredProperties()));
		assertEquals(Arrays.asList("Get"), names(parameters.getDeclaredMethods()));
		assertEquals(1, parameters.getDeclaredMethods("Get").length);
		assertEquals(0, parameters.getDeclaredConstants().size() + parameters.getDeclaredEvents().size());
		NMethodInfo add = BAG.getDeclaredMethod("Add");
		// getObjectPart binds the part to a method info. Add has two parameters, so the valid Get
		// indexes are 0 and 1, and index 2 throws IndexOutOfBoundsException.
		NObjectPart part = parameters.getObjectPart(add);
		assertEquals(2, part.getProperty("Count"));
		assertEquals(add.getParameters().get(1), part.invoke("Get", new Object[] {1}));
		// The bound part equals the value of the method's Parameters property.
		assertEquals(part, add.getProperty("Parameters"));
		// Binding the part to an object that is not a method info throws IllegalArgumentException.
		assertFails(IllegalArgumentException.class, () -> parameters.getObjectPart(new NPropertyBag()));
		assertFails(IndexOutOfBoundsException.class, () -> part.invoke("Get", new Object[] {2}));
	}

	@Test
	public void unknownNamesThrowIllegalArgument() {
		NObjectPartInfo parameters = NMethodInfo.nativeTypeOf().getDeclaredPart("Parameters");
		// A lookup by any name the type doesn't declare throws IllegalArgumentException. Count
		// exists on NPropertyBag, but as a property, so getDeclaredField rejects it too.
		for (Runnable call : Arrays.<Runnable>asList(() -> BAG.getDeclaredMethod("Nope"),
				() -> BAG.getDeclaredProperty("Nope"), () -> BAG.getDeclaredEvent("Nope"),
				() -> BAG.getDeclaredField("Count"), () -> BAG.getDeclaredConstant("Nope"),
				() -> BAG.getDeclaredPart("Nope"), () -> NType.getType("NTypeCode").getDeclaredEnumConstant("Nope"),
				() -> parameters.getDeclaredMethod("Nope"), () -> parameters.getDeclaredProperty("Nope"),
				() -> parameters.getDeclaredEvent("Nope"), () -> parameters.getDeclaredConstant("Nope"))) {
			assertFails(IllegalArgumentException.class, call);
		}
	}
}
