/*
 * Marshals a name/value string pair to and from a native structure of two pointers, with the name
 * handle at offset zero and the value handle one pointer further on. Writing goes through a native
 * create call that fills this memory, reading converts both handles to Java strings, and disposal
 * hands the structure back to the native library.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.AbstractMap;
import java.util.Map;

public final class NNameStringPairData extends NStructure<Map.Entry<String, String>> {

	static {
		// Binds the static native methods below to the core native library when the class loads.
		Native.register(NNameStringPairData.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NNameStringPairCreateN(HNString hName, HNString hValue, NNameStringPairData pValue);

	private static native int NNameStringPairDispose(Pointer pValue);

	public NNameStringPairData() {
		super(Native.POINTER_SIZE + Native.POINTER_SIZE);
	}

	public static void dispose(Pointer pValue) {
		NResult.check(NNameStringPairDispose(pValue));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected Map.Entry<String, String> doGetObject() {
		return new AbstractMap.SimpleEntry<String, String>(NTypes.toString(new HNString(getPointer(0))),
				NTypes.toString(new HNString(getPointer(Native.POINTER_SIZE))));
	}

	@Override
	protected void doSetObject(Map.Entry<String, String> value) {
		try (NStringWrapper hName = new NStringWrapper(value.getKey() == null ? null : value.getKey().toString());
				NStringWrapper hValue = new NStringWrapper(value.getValue() == null ? null : value.getValue().toString())) {
			NResult.check(NNameStringPairCreateN(hName.getHandle(), hValue.getHandle(), this));
		}
	}
}
