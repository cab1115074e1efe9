/*
 * Wraps an int that packs a range of versions, and registers the native type lookup for it. The
 * static block binds this class's native method and registers NVersionRange with NTypeMap as an
 * int type. getFrom and getTo split the int, and toString prints each half as major.minor.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NIntType;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A range of versions packed in one int: the from-version in the high 16 bits, the to-version in
 * the low 16 bits, each version being major << 8 | minor.
 */
public final class NVersionRange extends NIntType {

	static {
		Native.register(NVersionRange.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addIntType(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NVersionRangeTypeOf(rhValue);
			}
		}, NVersionRange.class);
	}

	private static native int NVersionRangeTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NVersionRangeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// After fromHandle succeeds, hValue is set to null so the finally skips the unref. If
			// fromHandle throws, the finally releases the handle.
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private static String versionToString(int version) {
		// For example, the version 0x0203 prints as "2.3".
		return (version >> 8) + "." + (version & 0xFF);
	}

	public NVersionRange(int value) {
		super(value);
	}

	public int getFrom() {
		// The unsigned shift keeps the result non-negative when the top bit is set. For example,
		// 0x01020304 gives a from-version of 0x0102 and prints as "1.2-3.4".
		return getValue() >>> 16;
	}

	public int getTo() {
		return getValue() & 0xFFFF;
	}

	@Override
	public String toString() {
		return versionToString(getFrom()) + "-" + versionToString(getTo());
	}
}
