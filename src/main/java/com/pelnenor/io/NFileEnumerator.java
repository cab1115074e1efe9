/*
 * Wraps a native file enumerator created for a path. Construction asks the native library for a
 * handle, and moveNext and the getters each pass that same handle from getHandle, so they all act
 * on one native object. Results come back through by-reference out-parameters, with status codes
 * checked by NResult. The static initializer binds the natives and registers both a type lookup
 * and a FromHandle factory with NTypeMap.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;

public final class NFileEnumerator extends NObject {

	static {
		Native.register(NFileEnumerator.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NFileEnumeratorTypeOf(rhValue);
			}
		}, NFileEnumerator.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NFileEnumerator(handle, false);
			}
		});
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFileEnumeratorTypeOf(rhValue));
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
	 * Runs as the this(...) argument, so a failing native create throws before any NFileEnumerator
	 * exists; the out-parameter's handle is returned raw for the constructor to take.
	 */
	private static HNObject create(String path) throws IOException {
		try (NStringWrapper hPath = new NStringWrapper(path)) {
			HNObjectByReference rhFileEnumerator = new HNObjectByReference();
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileEnumeratorCreateN(hPath.getHandle(), rhFileEnumerator))));
			return rhFileEnumerator.getValue();
		}
	}

	private NFileEnumerator(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NFileEnumerator(String path) throws IOException {
		this(create(path), true);
	}

	public boolean moveNext() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NFileEnumeratorMoveNext(getHandle(), rValue));
		return rValue.getValue();
	}

	public String getFileName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NFileEnumeratorGetFileName(getHandle(), rhValue));
		try {
			// The finally frees the native string even when conversion throws, so each call
			// releases the string it received.
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public NFileAttributes getFileAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFileEnumeratorGetFileAttributes(getHandle(), rValue));
		// Maps the raw int from the native call through NFileAttributes.get rather than exposing
		// it.
		return NFileAttributes.get(rValue.getValue());
	}

	private static native int NFileEnumeratorTypeOf(HNObjectByReference rhValue);
	private static native int NFileEnumeratorCreateN(HNString hPath, HNObjectByReference rhFileEnumerator);
	private static native int NFileEnumeratorMoveNext(HNObject hFileEnumerator, BooleanByReference rValue);
	private static native int NFileEnumeratorGetFileName(HNObject hFileEnumerator, HNStringByReference rhValue);
	private static native int NFileEnumeratorGetFileAttributes(HNObject hFileEnumerator, IntByReference rValue);

}
