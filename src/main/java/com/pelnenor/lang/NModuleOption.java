/*
 * Module option flags, one bit per constant, which travel as an int mask. Loading the enum binds
 * its native method and registers the enum with NTypeMap. NTypeMap locates get and getSet
 * reflectively.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

import java.util.EnumSet;

/**
 * Option flags of a native module.
 */
public enum NModuleOption implements NEnum {
	DEBUG(0x1), UNICODE(0x2), PLUGIN(0x4);

	static {
		// Native binding must come first, because addEnum calls NModuleOptionsTypeOf at once.
		Native.register(NModuleOption.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NModuleOptionsTypeOf(rhValue);
			}
		}, NModuleOption.class);
	}

	private static native int NModuleOptionsTypeOf(HNObjectByReference rhValue);

	private final int value;

	NModuleOption(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static NModuleOption get(int value) {
		for (NModuleOption e : values()) {
			if (e.value == value) {
				return e;
			}
		}
		// Combined masks throw here, for example 0x3 for DEBUG with UNICODE.
		throw new IllegalArgumentException("value");
	}

	/**
	 * Bits that name no constant are ignored.
	 */
	public static EnumSet<NModuleOption> getSet(int value) {
		EnumSet<NModuleOption> set = EnumSet.noneOf(NModuleOption.class);
		for (NModuleOption e : values()) {
			// For example, 0x7 gives all three options and 0x8 gives an empty set.
			if ((value & e.value) == e.value) {
				set.add(e);
			}
		}
		return set;
	}
}
