/*
 * Wraps a native type-reflection object so Java code can look up types by name, create instances,
 * read type flags, get and set property values, invoke methods, attach event listeners and list
 * declared members. The static block binds the native functions to the library, and each method
 * here that calls one passes its int status to NResult.check before reading any out value.
 * Returned object handles are wrapped with fromHandle and the local handle is then set to null, so
 * the unref in each finally releases the handle only when wrapping fails. Eight nested read-only
 * collections, created once per instance, expose declared members by handing counts, indexed reads
 * and bulk reads to native calls. The static toNativeType and toClass translate between Java
 * classes and native types using type codes and the NTypeMap registry.
 */
package com.pelnenor.lang;

import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.reflect.NConstantInfo;
import com.pelnenor.lang.reflect.NEnumConstantInfo;
import com.pelnenor.lang.reflect.NEventInfo;
import com.pelnenor.lang.reflect.NMethodInfo;
import com.pelnenor.lang.reflect.NObjectPartInfo;
import com.pelnenor.lang.reflect.NPropertyInfo;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.UUID;

/**
 * Each instance wraps one native type handle passed to the NObject constructor and owns eight
 * member collections that read from that same handle.
 */
public final class NType extends NObject {

	static {
		// JNA direct mapping: binds each native method declared in this class to the library named
		// by NCore.NATIVE_LIBRARY.
		Native.register(NType.class, NCore.NATIVE_LIBRARY);
		// The callback returns the native status unchanged and leaves the type handle in rhValue,
		// the same call that nativeTypeOf makes.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NTypeTypeOf(rhValue);
			}
		}, NType.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NType(handle, false);
			}
		}, NTypes.class, NTypeCode.class, NModule.class,
				NBuffer.class, NStream.class, NValue.class, NObjectPart.class);
	}

	/**
	 * Each collection is built during field initialization with this instance as owner, so it
	 * exists before any getter runs and is shared by every caller of the matching getter.
	 */
	private final DeclaredEnumConstantCollection declaredEnumConstants = new DeclaredEnumConstantCollection(this);
	private final DeclaredFieldCollection declaredFields = new DeclaredFieldCollection(this);
	private final DeclaredConstantCollection declaredConstants = new DeclaredConstantCollection(this);
	private final DeclaredConstructorCollection declaredConstructors = new DeclaredConstructorCollection(this);
	private final DeclaredMethodCollection declaredMethods = new DeclaredMethodCollection(this);
	private final DeclaredPropertyCollection declaredProperties = new DeclaredPropertyCollection(this);
	private final DeclaredEventCollection declaredEvents = new DeclaredEventCollection(this);
	private final DeclaredPartCollection declaredParts = new DeclaredPartCollection(this);

	/**
	 * Read-only view over the enum constants declared by the owner type. Size comes from the
	 * native count, single items from the native indexed getter, and bulk reads from the native
	 * call that returns a handle array and its count through out parameters, with
	 * supportsGetAllOut returning true for that path. The caller-supplied-array bulk read, the
	 * change-notification hooks and getObjectToCollection all throw UnsupportedOperationException.
	 * The seven collections below follow the same pattern with other native functions and element
	 * types.
	 */
	public static final class DeclaredEnumConstantCollection extends NObjectReadOnlyCollection<NEnumConstantInfo> {

		DeclaredEnumConstantCollection(NType owner) {
			super(NEnumConstantInfo.class, owner);
		}

		/**
		 * Answers the base collection's cache query with false for this view.
		 */
		@Override
		protected boolean isCache() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		/**
		 * Throws because this view offers bulk reads only through getAllOutNative.
		 */
		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NEnumConstantInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NTypeGetDeclaredEnumConstants(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredEnumConstant(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredEnumConstantCount(handle, rValue);
		}

		/**
		 * Adding or removing change listeners throws, so callers cannot subscribe to changes of
		 * this collection.
		 */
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
	 * Fields use NPropertyInfo as element type, the same as the property collection below; the two
	 * differ only in which native count, index and bulk functions they call.
	 */
	public static final class DeclaredFieldCollection extends NObjectReadOnlyCollection<NPropertyInfo> {

		DeclaredFieldCollection(NType owner) {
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
			return NTypeGetDeclaredFields(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredField(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredFieldCount(handle, rValue);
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
	 * Same read-only pattern, backed by the native constant count, indexed getter and bulk getter.
	 */
	public static final class DeclaredConstantCollection extends NObjectReadOnlyCollection<NConstantInfo> {

		DeclaredConstantCollection(NType owner) {
			super(NConstantInfo.class, owner);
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
		protected int getAllNative(HNObject handle, NObjectArray<NConstantInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NTypeGetDeclaredConstants(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredConstant(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredConstantCount(handle, rValue);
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
	 * Constructors are exposed as NMethodInfo, the same element type as the method collection, but
	 * read through the constructor-specific native functions.
	 */
	public static final class DeclaredConstructorCollection extends NObjectReadOnlyCollection<NMethodInfo> {

		DeclaredConstructorCollection(NType owner) {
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
			return NTypeGetDeclaredConstructors(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredConstructor(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredConstructorCount(handle, rValue);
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
	 * Lists every declared method; lookup of methods sharing one name goes through
	 * getDeclaredMethods(String) rather than this collection.
	 */
	public static final class DeclaredMethodCollection extends NObjectReadOnlyCollection<NMethodInfo> {

		DeclaredMethodCollection(NType owner) {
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
			return NTypeGetDeclaredMethods(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredMethod(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredMethodCount(handle, rValue);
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
	 * Same read-only pattern over declared properties, with NPropertyInfo elements like the field
	 * collection.
	 */
	public static final class DeclaredPropertyCollection extends NObjectReadOnlyCollection<NPropertyInfo> {

		DeclaredPropertyCollection(NType owner) {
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
			return NTypeGetDeclaredProperties(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredProperty(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredPropertyCount(handle, rValue);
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
	 * Same read-only pattern over declared events, with NEventInfo elements.
	 */
	public static final class DeclaredEventCollection extends NObjectReadOnlyCollection<NEventInfo> {

		DeclaredEventCollection(NType owner) {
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
			return NTypeGetDeclaredEvents(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredEvent(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredEventCount(handle, rValue);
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
	 * Same read-only pattern over declared parts, with NObjectPartInfo elements.
	 */
	public static final class DeclaredPartCollection extends NObjectReadOnlyCollection<NObjectPartInfo> {

		DeclaredPartCollection(NType owner) {
			super(NObjectPartInfo.class, owner);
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
		protected int getAllNative(HNObject handle, NObjectArray<NObjectPartInfo> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NTypeGetDeclaredParts(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NTypeGetDeclaredPart(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NTypeGetDeclaredPartCount(handle, rValue);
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
	 * Native entry points bound by Native.register. Each returns an int status and delivers
	 * results through its by-reference arguments; string inputs are native string handles from
	 * NStringWrapper, and object handles written into HNObjectByReference are either taken over by
	 * fromHandle or released with unref by the callers below.
	 */
	private static native int NTypeTypeOf(HNObjectByReference rhValue);
	private static native int NTypeGetTypeWithNameN(HNString hName, boolean mustExist, HNObjectByReference rhValue);
	private static native int NTypeCreateInstanceWithNameN(HNString hName, int attributes, HNObjectByReference rhValue);
	private static native int NTypeCreateInstance(HNObject hType, int attributes, HNObjectByReference rhValue);
	private static native int NTypeIsSubclassOf(HNObject hType, HNObject hOtherType, BooleanByReference rValue);
	private static native int NTypeIsAssignableFrom(HNObject hType, HNObject hOtherType, BooleanByReference rValue);
	private static native int NTypeIsInstanceOfType(HNObject hType, HNObject hObject, BooleanByReference rValue);
	private static native int NTypeReset(HNObject hType, HNObject hObject);
	private static native int NTypeGetModule(HNObject hType, HNObjectByReference rhValue);
	private static native int NTypeGetNameN(HNObject hType, HNStringByReference rhValue);
	private static native int NTypeGetBaseType(HNObject hType, HNObjectByReference rhValue);
	private static native int NTypeGetTypeCode(HNObject hType, IntByReference rValue);
	private static native int NTypeGetRootType(HNObject hType, HNObjectByReference rhValue);
	private static native int NTypeGetRootTypeCode(HNObject hType, IntByReference rValue);
	private static native int NTypeGetValueSize(HNObject hType, NativeSizeByReference rValue);
	private static native int NTypeIsBasic(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsPrimitive(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsEnum(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsStruct(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsCallback(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsHandle(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsObject(HNObject hType, BooleanByReference rValue);
	private static native int NTypeGetAttributes(HNObject hType, IntByReference rValue);
	private static native int NTypeIsDisposable(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsPublic(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsStatic(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsSealed(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsAbstract(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsDeprecated(HNObject hType, BooleanByReference rValue);
	private static native int NTypeGetUseInsteadType(HNObject hType, HNObjectByReference rhValue);
	private static native int NTypeIsEquatable(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsComparable(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsParsable(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsSignNeutral(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsFlagsEnum(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsCloneable(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsSerializable(HNObject hType, BooleanByReference rValue);
	private static native int NTypeIsMemorySerializable(HNObject hType, BooleanByReference rValue);
	private static native int NTypeGetOwnerType(HNObject hType, HNObjectByReference rhValue);
	private static native int NTypeHasOwnerType(HNObject hType, BooleanByReference rValue);
	private static native int NTypeGetPropertyValueN(HNObject hType, HNObject hObject, HNString hName, HNObjectByReference rhValue);
	private static native int NTypeSetPropertyValueN(HNObject hType, HNObject hObject, HNString hName, HNObject hValue);
	private static native int NTypeResetPropertyValueN(HNObject hType, HNObject hObject, HNString hName);
	private static native int NTypeCopyPropertyValues(HNObject hType, HNObject hDstObject, HNObject hSrcObject);
	private static native int NTypeCapturePropertyValues(HNObject hType, HNObject hObject, HNObject hProperties);
	private static native int NTypeInvokeMethodN(HNObject hType, HNObject hObject, HNString hName, ObjectArray parameters, int parametersLength, HNObjectByReference rhResult);
	private static native int NTypeInvokeMethodWithPropertyBagN(HNObject hType, HNObject hObject, HNString hName, HNObject hParameters, HNObjectByReference rhResult);
	private static native int NTypeInvokeMethodWithStringN(HNObject hType, HNObject hObject, HNString hName, HNString hParameters, HNObjectByReference rhResult);
	private static native int NTypeAddEventHandlerN(HNObject hType, HNObject hObject, HNString hName, HNObject hHandler);
	private static native int NTypeRemoveEventHandlerN(HNObject hType, HNObject hObject, HNString hName, HNObject hHandler);
	private static native int NTypeGetDeclaredEnumConstantCount(HNObject hType, IntByReference rValue);
	private static native int NTypeGetDeclaredEnumConstant(HNObject hType, int index, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredEnumConstants(HNObject hType, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NTypeGetDeclaredEnumConstantWithNameN(HNObject hType, HNString hName, HNObjectByReference rhValue);
	private static native int NTypeGetEnumAlternative(HNObject hType, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredFieldCount(HNObject hType, IntByReference rValue);
	private static native int NTypeGetDeclaredField(HNObject hType, int index, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredFields(HNObject hType, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NTypeGetDeclaredFieldWithNameN(HNObject hType, HNString hName, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredConstantCount(HNObject hType, IntByReference rValue);
	private static native int NTypeGetDeclaredConstant(HNObject hType, int index, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredConstants(HNObject hType, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NTypeGetDeclaredConstantWithNameN(HNObject hType, HNString hName, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredConstructorCount(HNObject hType, IntByReference rValue);
	private static native int NTypeGetDeclaredConstructor(HNObject hType, int index, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredConstructors(HNObject hType, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NTypeGetDeclaredMethodCount(HNObject hType, IntByReference rValue);
	private static native int NTypeGetDeclaredMethod(HNObject hType, int index, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredMethods(HNObject hType, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NTypeGetDeclaredMethodWithNameN(HNObject hType, HNString hName, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredMethodsWithNameN(HNObject hType, HNString hName, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NTypeGetDeclaredPropertyCount(HNObject hType, IntByReference rValue);
	private static native int NTypeGetDeclaredProperty(HNObject hType, int index, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredProperties(HNObject hType, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NTypeGetDeclaredPropertyWithNameN(HNObject hType, HNString hName, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredEventCount(HNObject hType, IntByReference rValue);
	private static native int NTypeGetDeclaredEvent(HNObject hType, int index, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredEvents(HNObject hType, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NTypeGetDeclaredEventWithNameN(HNObject hType, HNString hName, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredPartCount(HNObject hType, IntByReference rValue);
	private static native int NTypeGetDeclaredPart(HNObject hType, int index, HNObjectByReference rhValue);
	private static native int NTypeGetDeclaredParts(HNObject hType, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NTypeGetDeclaredPartWithNameN(HNObject hType, HNString hName, HNObjectByReference rhValue);
	private static native int NTypeIdentifierToStringN(HNString hValue, HNString hFormat, HNStringByReference rhResult);

	/**
	 * Non-strict lookup: passes false for mustExist to the native call and leaves the not-found
	 * result to the native side and fromHandle.
	 */
	public static NType getType(String name) {
		return getType(name, false);
	}

	/**
	 * Resolves a type by name. The name wrapper stays open for the whole native call and is closed
	 * by the try-with-resources afterwards, even when the status check or wrapping throws.
	 */
	public static NType getType(String name, boolean mustExist) {
		try (NStringWrapper n = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetTypeWithNameN(n.getHandle(), mustExist, rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NType value = fromHandle(hValue, true, true, NType.class);
				// Clearing the local hands ownership to the new wrapper: on success unref receives
				// null, while an exception from fromHandle leaves the handle set so the finally
				// releases it.
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		}
	}

	/**
	 * Uses an empty attribute set, which NTypes.getValue turns into the attribute int for the
	 * native call.
	 */
	public static Object createInstance(String name) {
		return createInstance(name, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Creates an instance by type name. The native result is a value object that is converted into
	 * a plain Java object with NValue.toObject and then disposed, so callers receive the converted
	 * object, never the NValue itself.
	 */
	public static Object createInstance(String name, EnumSet<NAttribute> attributes) {
		try (NStringWrapper n = new NStringWrapper(name)) {
			// This check runs inside the try-with-resources, so the name wrapper created just
			// before it is still closed when the exception leaves.
			if (attributes == null) {
				throw new NullPointerException("attributes");
			}
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeCreateInstanceWithNameN(n.getHandle(), NTypes.getValue(attributes), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NValue v = fromHandle(hValue, NValue.class);
				hValue = null;
				try {
					return NValue.toObject(v);
				} finally {
					// The finally runs only after toObject has produced the return value, so the
					// conversion always sees a live NValue.
					v.dispose();
				}
			} finally {
				unref(hValue);
			}
		}
	}

	/**
	 * Returns the type object for NType itself, from the same native function the static block
	 * registers as the type-of callback.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeTypeOf(rhValue));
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
	 * Maps a Java class to a native type. A null class gives null. Classes NTypeMap counts as
	 * simple are matched by identity, with each primitive and its wrapper sharing one native type,
	 * for example int.class and Integer.class both giving the 32-bit integer type. Anything else
	 * is looked up in the NTypeMap registry; an unregistered class gives the generic value type
	 * under deepMap and null otherwise.
	 */
	public static NType toNativeType(Class<?> value, EnumSet<NAttribute> attributes, boolean deepMap) {
		if (value == null) {
			return null;
		}
		// Under deepMap, Object is mapped to the generic value type and any array class to the
		// array type before the simple-type table is consulted.
		if (deepMap && (value == Object.class || value.isArray())) {
			return value.isArray() ? NArray.nativeTypeOf() : NValue.nativeTypeOf();
		}
		// A class that passes isSimple but matches none of these branches falls through to the
		// registry lookup below.
		if (NTypeMap.isSimple(value)) {
			if ((value == byte.class) || (value == Byte.class)) {
				return NTypes.nInt8NativeTypeOf();
			}
			if ((value == short.class) || (value == Short.class)) {
				return NTypes.nInt16NativeTypeOf();
			}
			if ((value == int.class) || (value == Integer.class)) {
				return NTypes.nInt32NativeTypeOf();
			}
			if ((value == long.class) || (value == Long.class)) {
				return NTypes.nInt64NativeTypeOf();
			}
			if ((value == float.class) || (value == Float.class)) {
				return NTypes.nSingleNativeTypeOf();
			}
			if ((value == double.class) || (value == Double.class)) {
				return NTypes.nDoubleNativeTypeOf();
			}
			if ((value == boolean.class) || (value == Boolean.class)) {
				return NTypes.nBooleanNativeTypeOf();
			}
			if ((value == char.class) || (value == Character.class)) {
				return NTypes.nCharNativeTypeOf();
			}
			if (value == String.class) {
				return NTypes.nStringNativeTypeOf();
			}
			if (value == NativeSize.class) {
				return NTypes.nSSizeTypeNativeTypeOf();
			}
			if (value == Pointer.class) {
				return NTypes.nPointerNativeTypeOf();
			}
			if (value == Date.class) {
				return NTypes.nDateTimeNativeTypeOf();
			}
			if (value == UUID.class) {
				return NTypes.nGuidNativeTypeOf();
			}
			if (value == NRational.class) {
				return NRational.nativeTypeOf();
			}
			if (value == NComplex.class) {
				return NComplex.nativeTypeOf();
			}
		}
		// Example: with deepMap false, an array class that is neither simple nor registered ends
		// here and gets null; with deepMap true the same class never reaches this point because
		// the first check returns NArray's type.
		NTypeReg typeReg = NTypeMap.get(value);
		return typeReg != null ? fromHandle(typeReg.getTypeHandle(), false, true, NType.class)
				: deepMap ? NValue.nativeTypeOf() : null;
	}

	/**
	 * Maps a native type back to a Java class in four steps: under deepMap, OBJECT and ARRAY type
	 * codes become Object.class; simple types are chosen by type code together with the
	 * SIGN_NEUTRAL and NULLABLE attributes; anything still unmapped is looked up in NTypeMap by
	 * the handle's pointer, falling back to Object.class under deepMap or null without it; finally
	 * the ARRAY attribute turns the result into its array class. A null type gives null, and null
	 * attributes act like an empty set.
	 */
	public static Class<?> toClass(NType value, EnumSet<NAttribute> attributes, boolean deepMap) {
		Class<?> cls = null;
		if (value != null) {
			// getTypeCode makes a native call each time, so a simple type under deepMap queries
			// its code twice, here and in the switch below.
			if (deepMap) {
				switch (value.getTypeCode()) {
				case OBJECT:
				case ARRAY:
					cls = Object.class;
					break;
				}
			}
			// Type codes not listed in the switch leave cls null and send the type on to the
			// registry lookup.
			if ((cls == null) && NTypeMap.isSimple(value)) {
				// Null attributes count as neither flag set, so unsigned codes widen and primitive
				// classes are chosen over wrappers.
				boolean isSignNeutral = attributes != null && attributes.contains(NAttribute.SIGN_NEUTRAL);
				boolean isNullable = attributes != null && attributes.contains(NAttribute.NULLABLE);
				switch (value.getTypeCode()) {
				case BYTE:
					// Unsigned codes widen to the next larger signed Java type unless SIGN_NEUTRAL
					// keeps the same width, and NULLABLE picks the wrapper class. For BYTE: no
					// flags gives short.class, NULLABLE alone gives Short.class, SIGN_NEUTRAL
					// alone gives byte.class, and both together give Byte.class.
					cls = isSignNeutral ? isNullable ? Byte.class : byte.class : isNullable ? Short.class : short.class;
					break;
				case SBYTE:
					cls = isNullable ? Byte.class : byte.class;
					break;
				case UINT_16:
					// Traced the same way, UINT_16 with no flags gives int.class and with
					// SIGN_NEUTRAL gives short.class.
					cls = isSignNeutral ? isNullable ? Short.class : short.class : isNullable ? Integer.class : int.class;
					break;
				case INT_16:
					cls = isNullable ? Short.class : short.class;
					break;
				case UINT_32:
					// UINT_32 widens to long.class, or stays int.class when SIGN_NEUTRAL is set.
					cls = isSignNeutral ? isNullable ? Integer.class : int.class : isNullable ? Long.class : long.class;
					break;
				case INT_32:
					cls = isNullable ? Integer.class : int.class;
					break;
				case UINT_64:
					// UINT_64 maps to the same 64-bit class as INT_64 whatever SIGN_NEUTRAL says,
					// since long is the widest Java primitive.
					cls = isNullable ? Long.class : long.class;
					break;
				case INT_64:
					cls = isNullable ? Long.class : long.class;
					break;
				case SINGLE:
					cls = isNullable ? Float.class : float.class;
					break;
				case DOUBLE:
					cls = isNullable ? Double.class : double.class;
					break;
				case BOOLEAN:
					cls = isNullable ? Boolean.class : boolean.class;
					break;
				case SIZE_TYPE:
					// Both size codes map to NativeSize and NULLABLE has no effect here, as with
					// the other reference classes below such as Pointer, String, Date and UUID.
					cls = NativeSize.class;
					break;
				case SSIZE_TYPE:
					cls = NativeSize.class;
					break;
				case POINTER:
					cls = Pointer.class;
					break;
				case RESULT:
					// RESULT codes come back as int, the same Java type the native functions here
					// return as their status.
					cls = isNullable ? Integer.class : int.class;
					break;
				case ACHAR:
				case WCHAR:
					// Narrow and wide character codes both map to char.
					cls = isNullable ? Character.class : char.class;
					break;
				case STRING:
					cls = String.class;
					break;
				case TIME_SPAN:
					// TIME_SPAN is represented as a long rather than a dedicated time class.
					cls = isNullable ? Long.class : long.class;
					break;
				case DATE_TIME:
					cls = Date.class;
					break;
				case GUID:
					cls = UUID.class;
					break;
				case URATIONAL:
				// Signed and unsigned rationals share NRational, and SIGN_NEUTRAL plays no part.
				case RATIONAL:
					cls = NRational.class;
					break;
				case COMPLEX:
					cls = NComplex.class;
					break;
				}
			}
			if (cls == null) {
				// Registry lookup keyed by the raw pointer of this type's handle, the reverse
				// direction of the class-keyed lookup in toNativeType.
				NTypeReg typeReg = NTypeMap.get(value.getHandle().getPointer(), null);
				cls = typeReg != null ? typeReg.getCls() : deepMap ? Object.class : null;
			}
		}
		// Wraps any result, including an Object.class fallback, as a one-dimensional array class:
		// Array.newInstance(int.class, 0).getClass() is int[].class, so an INT_32 type with
		// NULLABLE and ARRAY becomes Integer[].class.
		if ((cls != null) && (attributes != null) && attributes.contains(NAttribute.ARRAY)) {
			cls = Array.newInstance(cls, 0).getClass();
		}
		return cls;
	}

	/**
	 * Formats an identifier on the native side with the given format string. Both inputs become
	 * native strings closed by the try-with-resources in reverse order, and the returned string
	 * handle is freed in the finally even if converting it to a Java string throws.
	 */
	public static String identifierToString(String value, String format) {
		try (NStringWrapper hValue = new NStringWrapper(value); NStringWrapper hFormat = new NStringWrapper(format);) {
			HNStringByReference rhResult = new HNStringByReference();
			NResult.check(NTypeIdentifierToStringN(hValue.getHandle(), hFormat.getHandle(), rhResult));
			HNString hResult = rhResult.getValue();
			try {
				return NTypes.toString(hResult);
			} finally {
				NTypes.free(hResult);
			}
		}
	}

	/**
	 * Package-private; instances come from the NTypeMap factory registered above or from
	 * fromHandle, and claimHandle is passed unchanged to NObject.
	 */
	NType(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Both overrides only call NObject's versions, so equality and hashing behave exactly as in
	 * the base class.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Same as createInstance(EnumSet) with an empty attribute set.
	 */
	public Object createInstance() {
		return createInstance(EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Instance counterpart of the static by-name creation: creates a value of this type, converts
	 * it to a plain Java object and disposes the intermediate NValue. Null attributes are rejected
	 * before any native call.
	 */
	public Object createInstance(EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeCreateInstance(getHandle(), NTypes.getValue(attributes), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue v = fromHandle(hValue, NValue.class);
			hValue = null;
			try {
				return NValue.toObject(v);
			} finally {
				v.dispose();
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Calls type.getHandle() directly, so a null argument ends in a NullPointerException before
	 * the native call; isAssignableFrom below behaves the same way.
	 */
	public boolean isSubclassOf(NType type) {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsSubclassOf(getHandle(), type.getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isAssignableFrom(NType type) {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsAssignableFrom(getHandle(), type.getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Rejects both a null handle object and a handle whose pointer is null with
	 * NullPointerException before any native call.
	 */
	public boolean isInstanceOfType(HNObject hObject) {
		if ((hObject == null) || (hObject.getPointer() == null)) {
			throw new NullPointerException("hObject");
		}
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsInstanceOfType(getHandle(), hObject, rValue));
		return rValue.getValue();
	}

	/**
	 * Unlike the handle overload, a null object raises IllegalArgumentException; otherwise the
	 * object's handle goes through the same checks.
	 */
	public boolean isInstanceOfType(NObject obj) {
		if (obj == null) {
			throw new IllegalArgumentException("object is null");
		}
		return isInstanceOfType(obj.getHandle());
	}

	/**
	 * Returns the module the native side reports for this type, with the same ownership hand-off
	 * as getType.
	 */
	public NModule getModule() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeGetModule(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NModule value = fromHandle(hValue, true, true, NModule.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * The native call returns a newly allocated string handle; it is converted to a Java String
	 * and then freed in the finally, which reads the handle again from rhValue.
	 */
	public String getName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NTypeGetNameN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * The base, root, use-instead, owner and enum-alternative getters all follow this shape: one
	 * native call, then fromHandle with the true, true flags, and unref only if wrapping failed.
	 */
	public NType getBaseType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeGetBaseType(getHandle(), rhValue));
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
	 * Maps the native int code to an NTypeCode with NTypeCode.get; toClass switches on this value.
	 */
	public NTypeCode getTypeCode() {
		IntByReference rValue = new IntByReference();
		NResult.check(NTypeGetTypeCode(getHandle(), rValue));
		return NTypeCode.get(rValue.getValue());
	}

	public NType getRootType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeGetRootType(getHandle(), rhValue));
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
	 * Same conversion as getTypeCode, applied to the code the native side reports for the root
	 * type.
	 */
	public NTypeCode getRootTypeCode() {
		IntByReference rValue = new IntByReference();
		NResult.check(NTypeGetRootTypeCode(getHandle(), rValue));
		return NTypeCode.get(rValue.getValue());
	}

	/**
	 * The native size value is narrowed to int with intValue.
	 */
	public int getValueSize() {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NTypeGetValueSize(getHandle(), rValue));
		return rValue.getValue().intValue();
	}

	/**
	 * Each flag query below makes its own native call on every invocation; nothing is cached on
	 * the Java side.
	 */
	public boolean isBasic() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsBasic(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isPrimitive() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsPrimitive(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isEnum() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsEnum(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isStruct() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsStruct(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isHandle() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsHandle(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isCallback() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsCallback(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isObject() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsObject(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Decodes the native attribute bits into an EnumSet with NAttribute.getSet.
	 */
	public EnumSet<NAttribute> getAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NTypeGetAttributes(getHandle(), rValue));
		return NAttribute.getSet(rValue.getValue());
	}

	public boolean isDisposable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsDisposable(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isPublic() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsPublic(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isStatic() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsStatic(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isSealed() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsSealed(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isAbstract() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsAbstract(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Reads the native deprecated flag with the same single-call shape as the other flag queries.
	 */
	public boolean isDeprecared() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsDeprecated(getHandle(), rValue));
		return rValue.getValue();
	}

	public NType getUseInsteadType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeGetUseInsteadType(getHandle(), rhValue));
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
	 * The capability flags from here to isMemorySerializable each read one native boolean for this
	 * type and return it unchanged.
	 */
	public boolean isEquatable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsEquatable(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isComparable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsComparable(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isParsable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsParsable(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isSignNeutral() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsSignNeutral(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isFlagsEnum() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsFlagsEnum(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isCloneable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsCloneable(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isSerializable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsSerializable(getHandle(), rValue));
		return rValue.getValue();
	}

	public boolean isMemorySerializable() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeIsMemorySerializable(getHandle(), rValue));
		return rValue.getValue();
	}

	public NType getOwnerType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeGetOwnerType(getHandle(), rhValue));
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
	 * Backed by NTypeHasOwnerType, so it reports whether this type has an owner type, the one
	 * getOwnerType returns.
	 */
	public boolean isOwnerType() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NTypeHasOwnerType(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Same ownership hand-off as the other type getters, over the native enum-alternative query.
	 */
	public NType getEnumAlternative() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NTypeGetEnumAlternative(getHandle(), rhValue));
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
	 * Reads a named property of obj through this type. The native value is wrapped as an NValue,
	 * converted with NValue.toObject and then disposed; dispose is guarded because v may be null.
	 */
	public Object getPropertyValue(NObject obj, String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetPropertyValueN(getHandle(), toHandle(obj), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NValue v = fromHandle(hValue, NValue.class);
				hValue = null;
				try {
					return NValue.toObject(v);
				} finally {
					if (v != null) {
						v.dispose();
					}
				}
			} finally {
				unref(hValue);
			}
		}
	}

	/**
	 * Typed variant: converts with v.toClass(cls) and returns null without conversion when no
	 * value object was produced.
	 */
	public <E> E getPropertyValue(NObject obj, String name, Class<E> cls) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetPropertyValueN(getHandle(), toHandle(obj), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NValue v = fromHandle(hValue, NValue.class);
				hValue = null;
				try {
					return v != null ? v.toClass(cls) : null;
				} finally {
					if (v != null) {
						v.dispose();
					}
				}
			} finally {
				unref(hValue);
			}
		}
	}

	/**
	 * Converts value to a temporary NValue with NValue.fromObject, passes its handle to the native
	 * setter and disposes it afterwards whether or not the call succeeded; a null NValue is still
	 * handed on through toHandle.
	 */
	public void setPropertyValue(NObject obj, String name, Object value) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			NValue v = NValue.fromObject(value);
			try {
				NResult.check(NTypeSetPropertyValueN(getHandle(), toHandle(obj), hName.getHandle(), toHandle(v)));
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		}
	}

	/**
	 * Same as the untyped setter, but the temporary value comes from NValue.fromClass, which
	 * receives cls as well as value.
	 */
	public <E> void setPropertyValue(NObject obj, String name, Class<E> cls, E value) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			NValue v = NValue.fromClass(cls, value);
			try {
				NResult.check(NTypeSetPropertyValueN(getHandle(), toHandle(obj), hName.getHandle(), toHandle(v)));
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		}
	}

	/**
	 * Resets the named property of obj; obj goes through toHandle without a null check here,
	 * unlike reset and copyPropertyValues.
	 */
	public void resetPropertyValue(NObject obj, String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			NResult.check(NTypeResetPropertyValueN(getHandle(), toHandle(obj), hName.getHandle()));
		}
	}

	/**
	 * Requires a non-null obj and resets it through this type with one native call.
	 */
	public void reset(NObject obj) {
		if (obj == null) {
			throw new NullPointerException("obj");
		}
		NResult.check(NTypeReset(getHandle(), obj.getHandle()));
	}

	/**
	 * Checks dstObject before srcObject, so when both are null the message names dstObject.
	 */
	public void copyPropertyValues(NObject dstObject, NObject srcObject) {
		if (dstObject == null) {
			throw new NullPointerException("dstObject");
		}
		if (srcObject == null) {
			throw new NullPointerException("srcObject");
		}
		NResult.check(NTypeCopyPropertyValues(getHandle(), dstObject.getHandle(), srcObject.getHandle()));
	}

	/**
	 * Only properties is checked for null; object goes through toHandle as given.
	 */
	public void capturePropertyValues(NObject object, NPropertyBag properties) {
		if (properties == null) {
			throw new NullPointerException("properties");
		}
		NResult.check(NTypeCapturePropertyValues(getHandle(), toHandle(object), properties.getHandle()));
	}

	/**
	 * Invokes a method by name with positional arguments. The arguments are packed into an
	 * ObjectArray whose length is passed alongside it; the array is disposed in the outer finally
	 * after the result has been converted, and the name wrapper is closed last.
	 */
	public Object invokeMethod(NObject object, String name, Object[] parameters) {
		try (NStringWrapper n = new NStringWrapper(name)) {
			ObjectArray p = new ObjectArray(parameters);
			try {
				HNObjectByReference rhResult = new HNObjectByReference();
				NResult.check(NTypeInvokeMethodN(getHandle(), toHandle(object), n.getHandle(), p, p.length(), rhResult));
				HNObject hResult = rhResult.getValue();
				try {
					NValue result = fromHandle(hResult, NValue.class);
					try {
						// Cleared right after wrapping so the outer finally does not unref a
						// handle the NValue now owns; if fromHandle throws, hResult is still set
						// and is released there.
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
				p.dispose();
			}
		}
	}

	/**
	 * Checks parameters before the name wrapper is created, then passes the bag's handle in place
	 * of positional arguments; result handling matches the array overload.
	 */
	public Object invokeMethod(NObject object, String name, NPropertyBag parameters) {
		if (parameters == null) {
			throw new NullPointerException("parameters");
		}
		try (NStringWrapper n = new NStringWrapper(name)) {
			HNObjectByReference rhResult = new HNObjectByReference();
			NResult.check(NTypeInvokeMethodWithPropertyBagN(getHandle(), toHandle(object), n.getHandle(), parameters.getHandle(), rhResult));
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
	 * Passes the parameters as one native string; both wrappers are closed when the try ends, in
	 * reverse order of creation.
	 */
	public Object invokeMethod(NObject object, String name, String parameters) {
		try (NStringWrapper n = new NStringWrapper(name); NStringWrapper p = new NStringWrapper(parameters);) {
			HNObjectByReference rhResult = new HNObjectByReference();
			NResult.check(NTypeInvokeMethodWithStringN(getHandle(), toHandle(object), n.getHandle(), p.getHandle(), rhResult));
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
	 * Wraps listener together with object in a temporary NValue, passes its handle as the handler
	 * and disposes the wrapper after the call, whether or not it succeeded.
	 */
	public void addEventListener(NObject object, String name, EventListener listener) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			NValue v = NValue.fromListener(listener, object);
			try {
				NResult.check(NTypeAddEventHandlerN(getHandle(), toHandle(object), hName.getHandle(), toHandle(v)));
			} finally {
				v.dispose();
			}
		}
	}

	/**
	 * Builds a fresh NValue from the same listener and object instead of reusing one from
	 * addEventListener; matching it to the earlier handler is left to the native side.
	 */
	public void removeEventListener(NObject object, String name, EventListener listener) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			NValue v = NValue.fromListener(listener, object);
			try {
				NResult.check(NTypeRemoveEventHandlerN(getHandle(), toHandle(object), hName.getHandle(), toHandle(v)));
			} finally {
				v.dispose();
			}
		}
	}

	/**
	 * Looks up one declared enum constant by name, using the two-argument fromHandle and the same
	 * ownership hand-off as the type getters.
	 */
	public NEnumConstantInfo getDeclaredEnumConstant(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredEnumConstantWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NEnumConstantInfo value = fromHandle(hValue, NEnumConstantInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		}
	}

	/**
	 * Looks up a declared field by name and returns it as NPropertyInfo, the element type of the
	 * field collection.
	 */
	public NPropertyInfo getDeclaredField(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredFieldWithNameN(getHandle(), hName.getHandle(), rhValue));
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
	 * Looks up a declared constant by name with the same hand-off pattern.
	 */
	public NConstantInfo getDeclaredConstant(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredConstantWithNameN(getHandle(), hName.getHandle(), rhValue));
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
	 * Returns a single method for the name; getDeclaredMethods(String) below returns every
	 * declared method carrying it.
	 */
	public NMethodInfo getDeclaredMethod(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredMethodWithNameN(getHandle(), hName.getHandle(), rhValue));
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
	 * The native call yields a pointer to an array of handles and its count. Both locals are
	 * cleared once NObjectArray has taken them, so unrefArray in the finally releases the handles
	 * only if building the NObjectArray threw. The Java array is read from values before values is
	 * disposed.
	 */
	public NMethodInfo[] getDeclaredMethods(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			NResult.check(NTypeGetDeclaredMethodsWithNameN(getHandle(), hName.getHandle(), rarhValues, rValueCount));
			Pointer arhValues = rarhValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				NObjectArray<NMethodInfo> values = new NObjectArray<>(NMethodInfo.class, arhValues, valueCount);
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
	 * Looks up a declared property by name; like getDeclaredField it returns NPropertyInfo.
	 */
	public NPropertyInfo getDeclaredProperty(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredPropertyWithNameN(getHandle(), hName.getHandle(), rhValue));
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
	 * Looks up a declared event by name with the same hand-off pattern.
	 */
	public NEventInfo getDeclaredEvent(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredEventWithNameN(getHandle(), hName.getHandle(), rhValue));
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
	 * Looks up a declared part by name with the same hand-off pattern.
	 */
	public NObjectPartInfo getDeclaredPart(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NTypeGetDeclaredPartWithNameN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NObjectPartInfo value = fromHandle(hValue, NObjectPartInfo.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		}
	}

	/**
	 * Returns the collection created with this instance; every call yields the same object.
	 */
	public DeclaredEnumConstantCollection getDeclaredEnumConstants() {
		return declaredEnumConstants;
	}

	public DeclaredFieldCollection getDeclaredFields() {
		return declaredFields;
	}

	public DeclaredConstantCollection getDeclaredConstants() {
		return declaredConstants;
	}

	public DeclaredConstructorCollection getDeclaredConstructors() {
		return declaredConstructors;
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

	public DeclaredPartCollection getDeclaredParts() {
		return declaredParts;
	}

	/**
	 * Shortcut for toClass(false): no deepMap and no attributes, so unsigned types widen,
	 * primitives are preferred, and a type neither simple nor registered gives null.
	 */
	public Class<?> toClass() {
		return toClass(false);
	}

	/**
	 * Passes null attributes to the static toClass, so NULLABLE, SIGN_NEUTRAL and ARRAY never
	 * apply; for example a UINT_32 type that NTypeMap counts as simple yields long.class.
	 */
	public Class<?> toClass(boolean deepMap) {
		return toClass(this, null, deepMap);
	}

}
