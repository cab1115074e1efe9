/*
 * Marshals a pair of a string name and an arbitrary object value to and from a native two-pointer
 * structure, with the name handle at offset zero and an NValue object handle after it. Values
 * cross the boundary as temporary NValue objects that are disposed after the create call or after
 * conversion.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.AbstractMap;
import java.util.Map;

public final class NNameValuePairData extends NStructure<Map.Entry<String, Object>> {

	static {
		Native.register(NNameValuePairData.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NNameValuePairCreateN(HNString hName, HNObject hValue, NNameValuePairData pValue);

	private static native int NNameValuePairDispose(Pointer pValue);

	public NNameValuePairData() {
		super(Native.POINTER_SIZE + Native.POINTER_SIZE);
	}

	public static void dispose(Pointer pValue) {
		NResult.check(NNameValuePairDispose(pValue));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected Map.Entry<String, Object> doGetObject() {
			// Wraps the stored value handle as an NValue so it can be converted to a Java object;
			// the finally disposes that wrapper after conversion and skips a null result.
			NValue v = NObject.fromHandle(new HNObject(getPointer(Native.POINTER_SIZE)), false, false, NValue.class);
		try {
			return new AbstractMap.SimpleEntry<String, Object>(NTypes.toString(new HNString(getPointer(0))), NValue.toObject(v));
		} finally {
			if (v != null)
				v.dispose();
		}
	}

	@Override
	protected void doSetObject(Map.Entry<String, Object> value) {
		try (NStringWrapper hName = new NStringWrapper(value.getKey() == null ? null : value.getKey().toString())) {
			final NValue v = NValue.fromObject(value.getValue());
			try {
				NResult.check(NNameValuePairCreateN(hName.getHandle(), NObject.toHandle(v), this));
			} finally {
				// Runs whether or not the create call succeeds, so the temporary value is always
				// disposed; a null value has none.
				if (v != null)
					v.dispose();
			}
		}
	}
}
