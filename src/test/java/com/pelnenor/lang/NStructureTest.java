/*
 * Checks the structure value types NRational, NIndexPair and NComplex. It covers their text forms
 * with and without a per-component format, their native type descriptors, and conversion of
 * NRational to its unsigned native type through NValue.changeType. It also writes one
 * NNameStringPairData entry and reads it back, disposing the entry in a finally block so that
 * disposal runs even when an assertion fails.
 */
package com.pelnenor.lang;

import static org.junit.Assert.*;

import com.pelnenor.util.NIndexPair;
import com.pelnenor.util.jna.NNameStringPairData;
import java.util.AbstractMap;
import java.util.Map;
import org.junit.Test;

public class NStructureTest {

	@Test
	public void structures() {
		assertEquals("3/4", new NRational(3, 4).toString());
		assertEquals("(1, -2)", new NIndexPair(1, -2).toString());
		// The format is applied to each component separately, so %02d turns 3/4 into 03/04.
		assertEquals("03/04", new NRational(3, 4).toString("%02d"));
		assertEquals("(a, ff)", new NIndexPair(10, 255).toString("%x"));
		assertTrue(NIndexPair.nativeTypeOf().isStruct() && NRational.nativeTypeOf().isStruct() && NComplex.nativeTypeOf().isStruct());
		assertEquals(NTypeCode.URATIONAL, NRational.unsignedNativeTypeOf().getTypeCode());
		assertEquals("NNameValuePair", NValue.nameValuePairNativeTypeOf().getName());
	}

	@Test
	public void rules() {
		try {
			// A non-integer conversion such as %s is rejected with IllegalArgumentException.
			new NRational(3, 4).toString("%s");
			fail();
		} catch (IllegalArgumentException e) {
		}
		NRational u = (NRational) NValue.changeType(NValue.fromObject(new NRational(3, 4)), NRational.unsignedNativeTypeOf()).toObject();
		assertTrue(u.numerator == 3 && u.denominator == 4);
		try {
			// A negative numerator can't be held by the unsigned type, so the conversion throws
			// ArithmeticException instead of wrapping around.
			NValue.changeType(NValue.fromObject(new NRational(-3, 4)), NRational.unsignedNativeTypeOf());
			fail();
		} catch (ArithmeticException e) {
		}
		// NNameStringPairData is reached only directly: a null value stays null.
		NNameStringPairData ns = new NNameStringPairData();
		try {
			ns.setObject(new AbstractMap.SimpleEntry<String, String>("a", null));
			Map.Entry<String, String> e = ns.getObject();
			assertTrue("a".equals(e.getKey()) && e.getValue() == null);
		} finally {
			ns.dispose();
		}
	}
}
