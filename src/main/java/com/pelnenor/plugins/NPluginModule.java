/*
 * Wraps a native type as a subclass of NModule. Loading the class binds its native methods, then
 * registers the typeOf probe and a factory with NTypeMap; the factory is the only caller of the
 * private constructor. nativeTypeOf returns the type as an NType.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A module that carries plugins; a plugin manager adds plugins from it.
 */
public final class NPluginModule extends NModule {

	static {
		Native.register(NPluginModule.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NPluginModuleTypeOf(rhValue);
			}
		}, NPluginModule.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NPluginModule(handle, false);
			}
		});
	}

	private static native int NPluginModuleTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPluginModuleTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Passing true makes the NType take the reference; hValue is then nulled so the
			// finally unref runs only if wrapping threw.
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NPluginModule(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
