/*
 * Wraps a native object type that Java code can create or subclass. The no-argument constructor
 * builds a new native instance via create and owns it; the factory registered with NTypeMap at
 * class load wraps existing handles without claiming them. nativeTypeOf returns the type as an
 * NType.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A native object whose properties are set by name, with no fixed members.
 */
public class NExpandableObject extends NObject {

	static {
		// Binding must precede NTypeMap.add, since the registered typeOf probe calls a native
		// method bound here.
		Native.register(NExpandableObject.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NExpandableObjectTypeOf(rhValue);
			}
		}, NExpandableObject.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NExpandableObject(handle, false);
			}
		});
	}

	private static native int NExpandableObjectTypeOf(HNObjectByReference rhValue);

	private static native int NExpandableObjectCreate(HNObjectByReference rhValue);

	private static HNObject create() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NExpandableObjectCreate(rhValue));
		return rhValue.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NExpandableObjectTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Protected so subclasses can wrap handles, passing their own claim flag.
	 */
	protected NExpandableObject(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NExpandableObject() {
		this(create(), true);
	}
}
