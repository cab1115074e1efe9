/*
 * Attribute flags in which each constant is one distinct bit, so several can be combined in one
 * native int mask. When the enum loads, its native method is bound and the enum is registered with
 * NTypeMap. NTypeMap then finds get and getSet by reflection.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

import java.util.EnumSet;

/**
 * Attribute flags of native values, arrays and types.
 */
public enum NAttribute implements NEnum {
	PROMOTE_VALUE(0x1), SIGN_NEUTRAL(0x2), NULLABLE(0x4), ARRAY(0x8), SINGLE_VALUE(0x10), CACHE(0x20), GLOBAL(0x40), LOCAL(0x80);

	static {
		// This must run before addEnum, because addEnum calls NAttributesTypeOf at once to fetch
		// the native type.
		Native.register(NAttribute.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NAttributesTypeOf(rhValue);
			}
		}, NAttribute.class);
	}

	private static native int NAttributesTypeOf(HNObjectByReference rhValue);

	private final int value;

	NAttribute(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static NAttribute get(int value) {
		for (NAttribute e : values()) {
			if (e.value == value) {
				return e;
			}
		}
		// Only a single exact flag matches, so 0x3 (PROMOTE_VALUE with SIGN_NEUTRAL) reaches this
		// throw.
		throw new IllegalArgumentException("value");
	}

	/**
	 * Bits that name no constant are ignored.
	 */
	public static EnumSet<NAttribute> getSet(int value) {
		EnumSet<NAttribute> set = EnumSet.noneOf(NAttribute.class);
		for (NAttribute e : values()) {
			// For example, 0x105 yields PROMOTE_VALUE and NULLABLE, while 0 yields an empty set.
			if ((value & e.value) == e.value) {
				set.add(e);
			}
		}
		return set;
	}
}
