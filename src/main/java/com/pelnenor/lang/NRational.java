/*
 * Holds a rational number as two public, mutable int fields and formats it through native code.
 * The static initializer registers both the signed and the unsigned native rational structures
 * against this one class and NRationalData. For formatting, the fields are copied into an
 * NRationalData structure and the resulting native string is freed after conversion.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.jna.NRationalData;
import com.sun.jna.Native;

public final class NRational {

	static {
		Native.register(NRational.class, NCore.NATIVE_LIBRARY);
		// Both registrations map to NRational and NRationalData, so signed and unsigned native
		// rationals surface as the same Java class.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NRationalTypeOf(rhValue);
			}
		}, NRational.class, NRationalData.class);

		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NURationalTypeOf(rhValue);
			}
		}, NRational.class, NRationalData.class);
	}

	private static native int NURationalTypeOf(HNObjectByReference rhValue);
	private static native int NRationalTypeOf(HNObjectByReference rhValue);
	private static native int NRationalToStringN(NRationalData value, HNString format, HNStringByReference rstrValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NRationalTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Returns the descriptor for the unsigned variant. Handle ownership works as in nativeTypeOf:
	 * the handle is cleared after wrapping, so unref runs only if fromHandle threw.
	 */
	public static NType unsignedNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NURationalTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public int numerator;
	public int denominator;

	/**
	 * Defaults to numerator 0 and denominator 0. Neither constructor validates its values.
	 */
	public NRational() {
		this(0, 0);
	}

	public NRational(int numerator, int denominator) {
		super();
		this.numerator = numerator;
		this.denominator = denominator;
	}

	@Override
	public final String toString() {
		return toString(null);
	}

	/**
	 * Copies this value into a temporary NRationalData, which is disposed in the outer finally. A
	 * null format, as toString() passes, is wrapped and handed to native code like any other
	 * value. The native result string is freed after conversion, even if conversion throws.
	 */
	public final String toString(String format) {
		try (NStringWrapper f = new NStringWrapper(format)) {
			NRationalData value = new NRationalData();
			try {
				value.setObject(this);
				HNStringByReference rstrValue = new HNStringByReference();
				NResult.check(NRationalToStringN(value, f.getHandle(), rstrValue));
				HNString hValue = rstrValue.getValue();
				try {
					return NTypes.toString(hValue);
				} finally {
					NTypes.free(hValue);
				}
			} finally {
				value.dispose();
			}
		}
	}

}
