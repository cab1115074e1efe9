/*
 * Registers java.nio.ByteOrder in the type map as an enum backed by the native byte-order type,
 * and converts between the two. getValue yields 0 for BIG_ENDIAN and 1 otherwise, and getByteOrder
 * inverts that.
 */
package com.pelnenor.io;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

import java.nio.ByteOrder;

/**
 * Maps java.nio.ByteOrder, which is no Java enum, to the native byte-order enum and registers it.
 */
public final class NIOTypes {

	static {
		Native.register(NIOTypes.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NByteOrderTypeOf(rhValue);
			}
		}, ByteOrder.class);
	}

	private static native int NByteOrderTypeOf(HNObjectByReference rhValue);

	private NIOTypes() {
	}

	public static int getValue(ByteOrder value) {
		// Every order other than BIG_ENDIAN maps to 1, which covers ByteOrder's only other
		// instance; a null order throws NullPointerException.
		return value.equals(ByteOrder.BIG_ENDIAN) ? 0 : 1;
	}

	public static ByteOrder getByteOrder(int value) {
		switch (value) {
		case 0:
			return ByteOrder.BIG_ENDIAN;
		case 1:
			return ByteOrder.LITTLE_ENDIAN;
		default:
			throw new IllegalArgumentException("value");
		}
	}
}
