/*
 * Native type codes numbered 1 to 27 in sequence, not bits. The enum has no getSet, so addEnum
 * records null for it. Loading binds the native method and registers the enum with NTypeMap.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

/**
 * Type codes of native types.
 */
public enum NTypeCode implements NEnum {
	/**
	 * Declaration order matters, because NTypeMap.isSimple compares positions to accept BYTE
	 * through COMPLEX.
	 */
	OBJECT(1), VALUE(2), ARRAY(3), BYTE(4), SBYTE(5), UINT_16(6), INT_16(7), UINT_32(8), INT_32(9), UINT_64(10), INT_64(11),
	SINGLE(12), DOUBLE(13), BOOLEAN(14), SIZE_TYPE(15), SSIZE_TYPE(16), POINTER(17), RESULT(18), ACHAR(19), WCHAR(20),
	STRING(21), TIME_SPAN(22), DATE_TIME(23), GUID(24), URATIONAL(25), RATIONAL(26), COMPLEX(27);

	static {
		// Binding must come first, because addEnum calls NTypeCodeTypeOf at once.
		Native.register(NTypeCode.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NTypeCodeTypeOf(rhValue);
			}
		}, NTypeCode.class);
	}

	private static native int NTypeCodeTypeOf(HNObjectByReference rhValue);

	private final int value;

	NTypeCode(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static NTypeCode get(int value) {
		for (NTypeCode e : values()) {
			if (e.value == value) {
				return e;
			}
		}
		// A value outside 1 to 27, such as 0 or 28, ends here.
		throw new IllegalArgumentException("value");
	}
}
