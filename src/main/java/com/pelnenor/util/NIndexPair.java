/*
 * A mutable pair of two int indices that the native library also knows as a structure type, mapped
 * to NIndexPairData for transfer. The static block binds this class's native methods and registers
 * the type with NTypeMap. toString copies both fields into a temporary NIndexPairData, lets native
 * code format it, converts the returned native string to Java and then frees the string and
 * disposes the temporary structure.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.jna.NIndexPairData;
import com.sun.jna.Native;

public final class NIndexPair {

	public int index1;
	public int index2;

	// ===========================================================
	// Private static native methods
	// ===========================================================

	static {
		// Binds the native declarations below to the library, which must happen before any of them
		// is called, including through the type-of callback registered next.
		Native.register(NIndexPair.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference rhValue) {
				return NIndexPairTypeOf(rhValue);
			}
		}, NIndexPair.class, NIndexPairData.class);
	}

	private static native int NIndexPairTypeOf(HNObjectByReference rhValue);
	private static native int NIndexPairToStringN(NIndexPairData value, HNString format, HNStringByReference rhValue);

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NIndexPairTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Clearing hValue after a successful wrap leaves the finally block to unref the handle
			// only when fromHandle threw.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	// ===========================================================
	// Public constructors
	// ===========================================================

	public NIndexPair() {
		this(0, 0);
	}

	public NIndexPair(int index1, int index2) {
		this.index1 = index1;
		this.index2 = index2;
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	@Override
	public final String toString() {
		return toString(null);
	}

	/**
	 * The format may be null, which is what toString() passes; it travels to native code through
	 * the NStringWrapper handle.
	 */
	public final String toString(String format) {
		String s;
		try (
				NStringWrapper f = new NStringWrapper(format)
		) {
			NIndexPairData value = new NIndexPairData();
			try {
				value.setObject(this);
				HNStringByReference rhValue = new HNStringByReference();
				NResult.check(NIndexPairToStringN(value, f.getHandle(), rhValue));
				HNString hValue = rhValue.getValue();
				try {
					s = NTypes.toString(hValue);
				} finally {
					// The native string is freed even if conversion to a Java String throws, and
					// the structure is disposed in the outer finally.
					NTypes.free(hValue);
				}
			} finally {
				value.dispose();
			}
		}
		return s;
	}
}
