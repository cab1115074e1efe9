/*
 * Describes one part of an object type: it reports the part's property name and the constants,
 * methods, properties and events it declares, and it resolves the part belonging to a given
 * object. Declared members can be read through four read-only collections backed by count, index
 * and all-out native calls, or looked up by name through natives that take a native string. Each
 * native status is checked by NResult.check before outputs are read. Each returned handle or
 * handle array is released in finally unless a Java wrapper has taken it over. The static
 * initializer binds the natives and registers the type mapping.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NObjectPart;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public class NObjectPartInfo extends NMemberInfo {
	/**
	 * Declared constants; like the three collections below, it differs only in element type and in
	 * the three natives it calls, and it throws UnsupportedOperationException for the
	 * caller-buffer bulk read, change notifications and the collection transform.
	 */
	public static final class DeclaredConstantCollection extends NObjectReadOnlyCollection<NConstantInfo> {
		DeclaredConstantCollection(NObjectPartInfo owner) {
			super(NConstantInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			// True because getAllOutNative is the bulk read this collection implements;
			// getAllNative only throws.
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NConstantInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NObjectPartInfoGetDeclaredConstants(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NObjectPartInfoGetDeclaredConstant(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NObjectPartInfoGetDeclaredConstantCount(handle, rValue);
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
	}

	/**
	 * Declared methods, returned by the no-argument getDeclaredMethods; the String overload of
	 * that name instead returns a plain array of the methods matching a name.
	 */
	public static final class DeclaredMethodCollection extends NObjectReadOnlyCollection<NMethodInfo> {
		DeclaredMethodCollection(NObjectPartInfo owner) {
			super(NMethodInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NMethodInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NObjectPartInfoGetDeclaredMethods(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NObjectPartInfoGetDeclaredMethod(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NObjectPartInfoGetDeclaredMethodCount(handle, rValue);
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
	}

	/**
	 * Declared properties, read through the property count, index and all-out natives.
	 */
	public static final class DeclaredPropertyCollection extends NObjectReadOnlyCollection<NPropertyInfo> {
		DeclaredPropertyCollection(NObjectPartInfo owner) {
			super(NPropertyInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NPropertyInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NObjectPartInfoGetDeclaredProperties(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NObjectPartInfoGetDeclaredProperty(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NObjectPartInfoGetDeclaredPropertyCount(handle, rValue);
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
	}

	/**
	 * Declared events, read through the event count, index and all-out natives.
	 */
	public static final class DeclaredEventCollection extends NObjectReadOnlyCollection<NEventInfo> {
		DeclaredEventCollection(NObjectPartInfo owner) {
			super(NEventInfo.class, owner);
		}

		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NEventInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NObjectPartInfoGetDeclaredEvents(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NObjectPartInfoGetDeclaredEvent(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NObjectPartInfoGetDeclaredEventCount(handle, rValue);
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
	}

	/**
	 * The four collections are created once per instance with this object as owner, and the
	 * getters at the end of the class return these same instances on every call.
	 */
	private final DeclaredConstantCollection declaredConstants = new DeclaredConstantCollection(this);

	private final DeclaredMethodCollection declaredMethods = new DeclaredMethodCollection(this);

	private final DeclaredPropertyCollection declaredProperties = new DeclaredPropertyCollection(this);

	private final DeclaredEventCollection declaredEvents = new DeclaredEventCollection(this);

	static {
		// Binds this class's native methods to NCore.NATIVE_LIBRARY during class initialization,
		// before any of them can run.
		Native.register(NObjectPartInfo.class, NCore.NATIVE_LIBRARY);
		// Registers the type query and a factory that wraps a handle as a base NObjectPartInfo
		// without claiming it, together with the three info classes listed last.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NObjectPartInfoTypeOf(rhValue);
			}
		}, NObjectPartInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NObjectPartInfo(handle, false);
			}
		}, NCollectionInfo.class, NDictionaryInfo.class, NArrayCollectionInfo.class);
	}

	private static native int NObjectPartInfoTypeOf(HNObjectByReference rhValue);

	/**
	 * Same ownership hand-off as elsewhere: hValue is cleared after wrapping, so unref in finally
	 * receives it only when fromHandle threw.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectPartInfoTypeOf(rhValue));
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
	 * Each native returns an int status; lookups by name take an HNString, and results come back
	 * through by-reference outputs.
	 */
	private static native int NObjectPartInfoGetPropertyName(HNObject handle, HNStringByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredConstantCount(HNObject handle, IntByReference rValue);

	private static native int NObjectPartInfoGetDeclaredConstant(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredConstants(HNObject handle, PointerByReference rarhValues,
		IntByReference rValueCount);

	private static native int NObjectPartInfoGetDeclaredConstantWithNameN(HNObject handle, HNString hName,
		HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredMethodCount(HNObject handle, IntByReference rValue);

	private static native int NObjectPartInfoGetDeclaredMethod(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredMethods(HNObject handle, PointerByReference rarhValues,
		IntByReference rValueCount);

	private static native int NObjectPartInfoGetDeclaredMethodWithNameN(HNObject handle, HNString hName,
		HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredMethodsWithNameN(HNObject handle, HNString hName,
		PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NObjectPartInfoGetDeclaredPropertyCount(HNObject handle, IntByReference rValue);

	private static native int NObjectPartInfoGetDeclaredProperty(HNObject handle, int index,
		HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredProperties(HNObject handle, PointerByReference rarhValues,
		IntByReference rValueCount);

	private static native int NObjectPartInfoGetDeclaredPropertyWithNameN(HNObject handle, HNString hName,
		HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredEventCount(HNObject handle, IntByReference rValue);

	private static native int NObjectPartInfoGetDeclaredEvent(HNObject handle, int index, HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetDeclaredEvents(HNObject handle, PointerByReference rarhValues,
		IntByReference rValueCount);

	private static native int NObjectPartInfoGetDeclaredEventWithNameN(HNObject handle, HNString hName,
		HNObjectByReference rhValue);

	private static native int NObjectPartInfoGetObjectPart(HNObject handle, HNObject hObject,
		HNObjectByReference rhValue);

	/**
	 * Protected so that subclasses can wrap their own handles; claimHandle is passed straight to
	 * NMemberInfo.
	 */
	protected NObjectPartInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * The native string is converted to a Java String and then freed in finally, even when the
	 * conversion throws.
	 */
	public final String getPropertyName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NObjectPartInfoGetPropertyName(getHandle(), rhValue));
		HNString hValue = rhValue.getValue();
		try {
			return NTypes.toString(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * The name is held as a native string for the duration of the call and closed by
	 * try-with-resources; the returned handle is released in finally only if wrapping it as
	 * NConstantInfo fails.
	 */
	public final NConstantInfo getDeclaredConstant(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectPartInfoGetDeclaredConstantWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NConstantInfo value = fromHandle(hValue, NConstantInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		}
	}

	/**
	 * Single-result lookup by name; the String overload of getDeclaredMethods returns an array for
	 * a name instead.
	 */
	public final NMethodInfo getDeclaredMethod(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectPartInfoGetDeclaredMethodWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NMethodInfo value = fromHandle(hValue, NMethodInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		}
	}

	/**
	 * The native call yields a pointer to valueCount handles. Once NObjectArray wraps them, the
	 * pointer and count are reset to null and 0, so unrefArray in finally is passed those rather
	 * than the wrapped handles. If construction throws, the original pointer and count reach
	 * unrefArray instead. The wrapper is disposed after getObjectArray builds the Java array, also
	 * if that step throws.
	 */
	public final NMethodInfo[] getDeclaredMethods(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			NResult.check(NObjectPartInfoGetDeclaredMethodsWithNameN(getHandle(), hName.getHandle(), rarhValues,
				rValueCount));
			Pointer arhValues = rarhValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				NObjectArray<NMethodInfo> values = new NObjectArray<NMethodInfo>(NMethodInfo.class, arhValues,
					valueCount);
				arhValues = null;
				valueCount = 0;
				try {
					return values.getObjectArray();
				} finally {
					values.dispose();
				}
			} finally {
				unrefArray(arhValues, valueCount);
			}
		}
	}

	/**
	 * Same pattern as getDeclaredConstant, wrapping the handle as NPropertyInfo.
	 */
	public final NPropertyInfo getDeclaredProperty(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectPartInfoGetDeclaredPropertyWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NPropertyInfo value = fromHandle(hValue, NPropertyInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		}
	}

	/**
	 * Same pattern, wrapping the handle as NEventInfo.
	 */
	public final NEventInfo getDeclaredEvent(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectPartInfoGetDeclaredEventWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NEventInfo value = fromHandle(hValue, NEventInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		}
	}

	/**
	 * Rejects a null object with a named NullPointerException before its handle is read; the
	 * returned part handle follows the usual hand-off and is released in finally only if wrapping
	 * fails.
	 */
	public final NObjectPart getObjectPart(NObject object) {
		if (object == null) {
			throw new NullPointerException("object");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectPartInfoGetObjectPart(getHandle(), object.getHandle(), rhValue));
		HNObject hObjectPart = rhValue.getValue();
		try {
			NObjectPart value = fromHandle(hObjectPart, NObjectPart.class);
			hObjectPart = null;
			return value;
		} finally {
			unref(hObjectPart);
		}
	}

	/**
	 * These getters return the collections created with the instance and make no native call
	 * themselves.
	 */
	public DeclaredConstantCollection getDeclaredConstants() {
		return declaredConstants;
	}

	public DeclaredMethodCollection getDeclaredMethods() {
		return declaredMethods;
	}

	public DeclaredPropertyCollection getDeclaredProperties() {
		return declaredProperties;
	}

	public DeclaredEventCollection getDeclaredEvents() {
		return declaredEvents;
	}

}
