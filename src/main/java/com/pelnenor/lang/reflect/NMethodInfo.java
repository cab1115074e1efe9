/*
 * Describes one native method and lets Java code read its native name, return parameter and
 * parameters, and invoke it on an object. Every operation calls a JNA-bound native function, and
 * its int status goes through NResult.check before any output is read. Returned handles are
 * wrapped with fromHandle, and then the local handle variable is cleared, so the finally block's
 * unref receives the handle only when wrapping failed. An invocation result arrives as an NValue,
 * which is converted to a plain Java object and disposed before the method returns.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class NMethodInfo extends NMemberInfo {

	/**
	 * Created once per instance with this object as owner and returned unchanged by getParameters;
	 * it reads parameters through the count, index and all-out natives below.
	 */
	private final ParameterCollection parameters = new ParameterCollection(this);

	/**
	 * Read-only parameter list whose per-index, size and all-out reads go to native code; the
	 * caller-buffer bulk read, change notifications and the collection transform throw
	 * UnsupportedOperationException.
	 */
	public static final class ParameterCollection extends NObjectReadOnlyCollection<NParameterInfo> {
		protected ParameterCollection(NMethodInfo owner) {
			super(NParameterInfo.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NMethodInfoGetParameter(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NMethodInfoGetParameterCount(handle, rValue);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NParameterInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NMethodInfoGetParameters(handle, rarhValues, rValueCount);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			// True to pair with getAllOutNative, the bulk read this collection implements;
			// getAllNative only throws.
			return true;
		}
	}

	static {
		// JNA direct mapping binds each private static native method of this class to
		// NCore.NATIVE_LIBRARY; it runs during class initialization, so before any of those
		// methods can be called.
		Native.register(NMethodInfo.class, NCore.NATIVE_LIBRARY);
		// Registers the native type query and a factory that wraps an existing handle without
		// claiming it (claimHandle false), together with NParameterInfo.class.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NMethodInfoTypeOf(rhValue);
			}
		}, NMethodInfo.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMethodInfo(handle, false);
			}
		}, NParameterInfo.class);
	}

	private static native int NMethodInfoTypeOf(HNObjectByReference rhValue);

	/**
	 * Obtains the native type descriptor and wraps it as NType; hValue is set to null once the
	 * wrapper holds it, so unref in finally gets the handle only if fromHandle threw.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMethodInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private static native int NMethodInfoGetParameterCount(HNObject handle, IntByReference rValue);

	private static native int NMethodInfoGetParameter(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NMethodInfoGetParameters(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NMethodInfoGetNativeName(HNObject handle, HNStringByReference rhValue);

	private static native int NMethodInfoGetReturnParameter(HNObject handle, HNObjectByReference rhValue);

	private static native int NMethodInfoInvoke(HNObject handle, HNObject hObject, ObjectArray arguments,
		int argumentCount, HNObjectByReference rhResult);

	private static native int NMethodInfoInvokeWithPropertyBag(HNObject handle, HNObject hObject,
		HNObject hParameters, HNObjectByReference rhResult);

	private static native int NMethodInfoInvokeWithStringN(HNObject handle, HNObject hObject, HNString hParameters,
		HNObjectByReference rhResult);

	private NMethodInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The native string handle is turned into a Java String and freed in finally, whether or not
	 * the conversion succeeded.
	 */
	public String getNativeName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NMethodInfoGetNativeName(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * Same hand-off as nativeTypeOf, wrapping the returned handle as NParameterInfo.
	 */
	public NParameterInfo getReturnParameter() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMethodInfoGetReturnParameter(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NParameterInfo value = fromHandle(hValue, NParameterInfo.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * The arguments are copied into a native ObjectArray, which is passed with its length and
	 * disposed in the outer finally after the call. The result NValue is disposed once it has been
	 * converted, so the caller receives only the Java object; the null check keeps dispose from
	 * being called on a null result.
	 */
	public Object invoke(NObject object, Object[] parameters) {
		ObjectArray parameterArray = new ObjectArray(parameters);
		try {
			HNObjectByReference rhResult = new HNObjectByReference();
			NResult.check(NMethodInfoInvoke(getHandle(), toHandle(object), parameterArray, parameterArray.length(), rhResult));
			HNObject hResult = rhResult.getValue();
			try {
				NValue result = fromHandle(hResult, NValue.class);
				try {
					hResult = null;
					return NValue.toObject(result);
				} finally {
					if (result != null) {
						result.dispose();
					}
				}
			} finally {
				unref(hResult);
			}
		} finally {
			parameterArray.dispose();
		}
	}

	/**
	 * Same result handling as the array overload, but the arguments come from a property bag,
	 * which must not be null; the target object is passed through toHandle without a check.
	 */
	public Object invoke(NObject object, NPropertyBag parameters) {
		if (parameters == null) {
			throw new NullPointerException("parameters");
		}
		HNObjectByReference rhResult = new HNObjectByReference();
		NResult.check(NMethodInfoInvokeWithPropertyBag(getHandle(), toHandle(object), parameters.getHandle(), rhResult));
		HNObject hResult = rhResult.getValue();
		try {
			NValue result = fromHandle(hResult, NValue.class);
			try {
				hResult = null;
				return NValue.toObject(result);
			} finally {
				if (result != null) {
					result.dispose();
				}
			}
		} finally {
			unref(hResult);
		}
	}

	/**
	 * The argument string is wrapped in a native string that try-with-resources closes after the
	 * call, also when the call or the conversion throws.
	 */
	public Object invoke(NObject object, String parameters) {
		try (NStringWrapper parameterString = new NStringWrapper(parameters)) {
			HNObjectByReference rhResult = new HNObjectByReference();
			NResult.check(NMethodInfoInvokeWithStringN(getHandle(), toHandle(object), parameterString.getHandle(),
				rhResult));
			HNObject hResult = rhResult.getValue();
			try {
				NValue result = fromHandle(hResult, NValue.class);
				try {
					hResult = null;
					return NValue.toObject(result);
				} finally {
					if (result != null) {
						result.dispose();
					}
				}
			} finally {
				unref(hResult);
			}
		}
	}

	/**
	 * Returns the same collection instance on every call; no native call is made here.
	 */
	public ParameterCollection getParameters() {
		return parameters;
	}
}
