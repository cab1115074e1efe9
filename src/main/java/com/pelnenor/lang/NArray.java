/*
 * Wraps a native array object and converts between it and Java arrays, in both directions.
 * Creation goes through fromArray, which picks a path from the Java component type: a direct
 * primitive call, a temporary native buffer for dates, rationals, structures, enums or numeric
 * wrappers, an object-handle array, or a pointer array of Java objects. Reading runs the same
 * choice in reverse in toArrayInternal and getValueInternal, from the requested class or the
 * element type. Those paths fall back through registry lookups and end with raw NValue element
 * handles. Every native call returns a status code passed to NResult.check, and each new handle is
 * unreferenced in a finally unless a Java wrapper took it over.
 */
package com.pelnenor.lang;

import com.pelnenor.io.NIOTypes;
import com.pelnenor.jna.ByteOrderArray;
import com.pelnenor.jna.DateArray;
import com.pelnenor.jna.DurationArray;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NByteTypeArray;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.jna.NEnumSetArray;
import com.pelnenor.jna.NIntTypeArray;
import com.pelnenor.jna.NLongTypeArray;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NRationalArray;
import com.pelnenor.jna.NShortTypeArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.NativeArray;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.NativeSizeArray;
import com.pelnenor.jna.PointerArray;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.CharByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.jna.NComplexData;
import com.pelnenor.lang.jna.NRationalData;
import com.pelnenor.util.jna.NGUIDData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.UUID;

public final class NArray extends NValue implements Iterable<Object> {

	static {
		// JNA direct mapping binds every private static native method below to the same-named
		// function of the core library, so this must run before any of them is called.
		Native.register(NArray.class, NCore.NATIVE_LIBRARY);
		// Registers the array type with the shared type map: a callback that asks the native side
		// for the array type, and a factory that wraps an incoming handle as an NArray without
		// claiming it.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NArrayTypeOf(rhValue);
			}
		}, NArray.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NArray(handle, false);
			}
		});
	}

	/**
	 * Walks the elements by index through getValue, so each element is converted just as a single
	 * getValue call would convert it.
	 */
	private class ArrayIterator implements Iterator<Object> {

		/**
		 * The length is read once, when the iterator is built, and hasNext and next compare the
		 * position against that snapshot rather than asking the native side on every step.
		 */
		private int length = getLength();
		private int position = 0;

		public ArrayIterator() {
		}

		@Override
		public boolean hasNext() {
			return position != length;
		}

		@Override
		public Object next() {
			// Going past the snapshot length throws, as the Iterator contract requires, instead of
			// passing an out-of-range index to the native getter.
			if (position == length) {
				throw new NoSuchElementException();
			}
			Object value = getValue(position);
			position++;
			return value;
		}

		@Override
		public void remove() {
			// Elements cannot be removed through the iterator.
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Writes the handle of the native type that describes arrays into rhValue; nativeTypeOf and
	 * the type-map callback both use it.
	 */
	private static native int NArrayTypeOf(HNObjectByReference rhValue);

	/**
	 * The NArrayCreate overloads build a native array from a prepared native buffer: element type
	 * handle, buffer, total byte size, element count and attribute bits, with the new handle
	 * returned through rhArray.
	 */
	private static native int NArrayCreate(HNObject hType, DateArray array, NativeSize size, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreate(HNObject hType, DurationArray array, NativeSize size, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreate(HNObject hType, NRationalArray array, NativeSize size, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreate(HNObject hType, NativeArray<?> array, NativeSize size, int length, int attributes, HNObjectByReference rhArray);

	/**
	 * Builds an array of opaque pointers whose freeing, hashing and equality are handled by the
	 * three supplied callbacks; fromArray uses it for element classes that are unregistered or
	 * handle types.
	 */
	private static native int NArrayCreateCustomN(Pointer values, int length, HNCallback hFree, HNCallback hGetHashCode, HNCallback hEquals, int attributes,
			HNObjectByReference rhArray);

	/**
	 * The NArrayCreateFrom... functions take a Java primitive array, or a JNA-backed array, plus
	 * its element count, so no element type handle is needed.
	 */
	private static native int NArrayCreateFromSByteArray(byte[] values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromInt16Array(short[] values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromInt32Array(int[] values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromInt64Array(long[] values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromSingleArray(float[] values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromDoubleArray(double[] values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromBooleanArray(boolean[] values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromSSizeTypeArray(NativeSizeArray values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromPointerArray(PointerArray values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromResultArray(int[] values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromCharArrayA(byte[] values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromCharArrayW(char[] values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromStringArrayN(StringArray values, int length, int attributes, HNObjectByReference rhArray);

	private static native int NArrayCreateFromObjectArray(HNObject hType, NObjectArray<?> values, int length, int attributes, HNObjectByReference rhArray);

	/**
	 * Writes the element count into rValue; getLength wraps it.
	 */
	private static native int NArrayGetLength(HNObject hArray, IntByReference rValue);

	/**
	 * The NArrayCopyTo overloads fill a caller-allocated buffer with every element converted to
	 * hType, using the attribute bits and optional format string, with the buffer's byte size and
	 * capacity in elements.
	 */
	private static native int NArrayCopyTo(HNObject hArray, HNObject hType, int attributes, HNString hFormat, DateArray array, NativeSize size, int length);

	private static native int NArrayCopyTo(HNObject hArray, HNObject hType, int attributes, HNString hFormat, DurationArray array, NativeSize size, int length);

	private static native int NArrayCopyTo(HNObject hArray, HNObject hType, int attributes, HNString hFormat, NRationalArray array, NativeSize size, int length);

	private static native int NArrayCopyTo(HNObject hArray, HNObject hType, int attributes, HNString hFormat, NativeArray<?> array, NativeSize size, int length);

	/**
	 * The typed NArrayCopyTo... functions copy into a Java array, or a JNA-backed array, of the
	 * matching primitive or native kind; the last argument is the destination capacity.
	 */
	private static native int NArrayCopyToSByteArray(HNObject hArray, int attributes, HNString hFormat, byte[] values, int length);

	private static native int NArrayCopyToInt16Array(HNObject hArray, int attributes, HNString hFormat, short[] values, int length);

	private static native int NArrayCopyToInt32Array(HNObject hArray, int attributes, HNString hFormat, int[] values, int length);

	private static native int NArrayCopyToInt64Array(HNObject hArray, int attributes, HNString hFormat, long[] values, int length);

	private static native int NArrayCopyToSingleArray(HNObject hArray, int attributes, HNString hFormat, float[] values, int length);

	private static native int NArrayCopyToDoubleArray(HNObject hArray, int attributes, HNString hFormat, double[] values, int length);

	private static native int NArrayCopyToBooleanArray(HNObject hArray, int attributes, HNString hFormat, boolean[] values, int length);

	private static native int NArrayCopyToSSizeTypeArray(HNObject hArray, int attributes, HNString hFormat, NativeSizeArray values, int length);

	private static native int NArrayCopyToPointerArray(HNObject hArray, int attributes, HNString hFormat, PointerArray values, int length);

	private static native int NArrayCopyToResultArray(HNObject hArray, int attributes, HNString hFormat, int[] values, int length);

	private static native int NArrayCopyToCharArrayA(HNObject hArray, int attributes, HNString hFormat, byte[] values, int length);

	private static native int NArrayCopyToCharArrayW(HNObject hArray, int attributes, HNString hFormat, char[] values, int length);

	private static native int NArrayCopyToStringArray(HNObject hArray, int attributes, HNString hFormat, StringArray values, int length);

	private static native int NArrayCopyToObjectArray(HNObject hArray, HNObject hType, int attributes, HNString hFormat, NObjectArray<?> values, int length);

	/**
	 * Returns a referenced handle to the element at index itself, with no conversion; the generic
	 * fallbacks wrap it as an NValue.
	 */
	private static native int NArrayGetValue(HNObject hArray, int index, HNObjectByReference rhElement);

	/**
	 * The NArrayGetValueAs overloads convert one element to hType and write it into an out buffer
	 * whose byte size is given, e.g. 8 for a date or a rational and 16 for a complex or a GUID.
	 */
	private static native int NArrayGetValueAs(HNObject hArray, int index, HNObject hType, int attributes, HNString hFormat, ByteByReference rValue, NativeSize size);

	private static native int NArrayGetValueAs(HNObject hArray, int index, HNObject hType, int attributes, HNString hFormat, ShortByReference rValue, NativeSize size);

	private static native int NArrayGetValueAs(HNObject hArray, int index, HNObject hType, int attributes, HNString hFormat, IntByReference rValue, NativeSize size);

	private static native int NArrayGetValueAs(HNObject hArray, int index, HNObject hType, int attributes, HNString hFormat, LongByReference rValue, NativeSize size);

	private static native <E> int NArrayGetValueAs(HNObject hArray, int index, HNObject hType, int attributes, HNString hFormat, NStructure<E> structure,
		    NativeSize size);

	/**
	 * The typed getters convert one element at index to a fixed native kind, applying the
	 * attribute bits and format, and write it into the matching by-reference holder.
	 */
	private static native int NArrayGetValueAsSByte(HNObject hArray, int index, int attributes, HNString hFormat, ByteByReference rValue);

	private static native int NArrayGetValueAsInt16(HNObject hArray, int index, int attributes, HNString hFormat, ShortByReference rValue);

	private static native int NArrayGetValueAsInt32(HNObject hArray, int index, int attributes, HNString hFormat, IntByReference rValue);

	private static native int NArrayGetValueAsInt64(HNObject hArray, int index, int attributes, HNString hFormat, LongByReference rValue);

	private static native int NArrayGetValueAsSingle(HNObject hArray, int index, int attributes, HNString hFormat, FloatByReference rValue);

	private static native int NArrayGetValueAsDouble(HNObject hArray, int index, int attributes, HNString hFormat, DoubleByReference rValue);

	private static native int NArrayGetValueAsBoolean(HNObject hArray, int index, int attributes, HNString hFormat, BooleanByReference rValue);

	private static native int NArrayGetValueAsSSizeType(HNObject hArray, int index, int attributes, HNString hFormat, NativeSizeByReference rValue);

	private static native int NArrayGetValueAsPointer(HNObject hArray, int index, int attributes, HNString hFormat, PointerByReference rValue);

	private static native int NArrayGetValueAsResult(HNObject hArray, int index, int attributes, HNString hFormat, IntByReference rValue);

	private static native int NArrayGetValueAsCharA(HNObject hArray, int index, int attributes, HNString hFormat, ByteByReference rValue);

	private static native int NArrayGetValueAsCharW(HNObject hArray, int index, int attributes, HNString hFormat, CharByReference rValue);

	private static native int NArrayGetValueAsString(HNObject hArray, int index, int attributes, HNString hFormat, HNStringByReference rhValue);

	private static native int NArrayGetValueAsObject(HNObject hArray, int index, HNObject hType, int attributes, HNString hFormat, HNObjectByReference rhValue);

	/**
	 * Main converter from a Java array to a native array: it resolves the component class, unwraps
	 * arrays of EnumSets to their enum class, then takes the first path that fits. That can be a
	 * simple type, an NObject subclass, an unregistered or handle type stored as pointers, or a
	 * registered enum, struct or numeric wrapper. When autoAttributes is true, attributes may be
	 * extended on a clone; the caller's set is never changed in place.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static NArray fromArray(Class<?> cls, Object value, EnumSet<NAttribute> attributes, boolean autoAttributes) {
		// A null array converts to a null NArray instead of throwing.
		if (value == null) {
			return null;
		}
		// Without an explicit class the runtime class of value is used, so a Date[] held in an
		// Object variable still takes the Date path.
		if (cls == null) {
			cls = value.getClass();
		}
		if (!cls.isArray()) {
			throw new IllegalArgumentException("values is not an array");
		}
		// From here on cls is the element class, not the array class.
		cls = cls.getComponentType();
		boolean isEnumSet = false;
		// An EnumSet[] says nothing about its enum through the static type, so the enum class is
		// taken from the first element of each non-null set; null sets are skipped.
		if (EnumSet.class.isAssignableFrom(cls)) {
			Class<?> c = null;
			for (EnumSet<?> es : (EnumSet<? extends Enum<?>>[])value) {
				if (es != null) {
					// An empty set has no element to inspect, so its complement, which holds every
					// constant of the set's enum, is used instead to find the class.
					Class<?> cc = ((es.isEmpty() ? EnumSet.complementOf(es) : es).iterator().next()).getClass();
					if (c == null) {
						c = cc;
					} else if (cc != c) {
						c = null;
						break;
					}
				}
			}
			// Only NEnum classes switch the element class and turn on isEnumSet; for other enums
			// cls stays EnumSet.
			if (c != null && NEnum.class.isAssignableFrom(c)) {
				cls = c;
				isEnumSet = true;
			}
		}
		// Simple types go straight to a typed overload or to a temporary native buffer; any simple
		// class not listed here drops through to the registry lookup below.
		if (NTypeMap.isSimple(cls)) {
			if (cls == byte.class)
				return fromArray((byte[])value, attributes);
			else if (cls == short.class)
				return fromArray((short[])value, attributes);
			else if (cls == int.class)
				return fromArray((int[])value, attributes);
			else if (cls == long.class)
				return fromArray((long[])value, attributes);
			else if (cls == float.class)
				return fromArray((float[])value, attributes);
			else if (cls == double.class)
				return fromArray((double[])value, attributes);
			else if (cls == boolean.class)
				return fromArray((boolean[])value, attributes);
			else if (cls == NativeSize.class)
				return fromArray((NativeSize[])value, attributes);
			else if (cls == Pointer.class)
				return fromArray((Pointer[])value, attributes);
			else if (cls == char.class)
				return fromArray((char[])value, attributes);
			else if (cls == String.class)
				return fromArray((String[])value, attributes);
			else if (cls == Date.class) {
				Date[] date = (Date[])value;
				boolean isUTC;
				// With automatic attributes, date arrays are always created as global and their
				// buffer is filled as UTC; GLOBAL is added on a clone so the caller's set stays
				// untouched.
				if (autoAttributes) {
					if (!attributes.contains(NAttribute.GLOBAL)) {
						attributes = attributes.clone();
						attributes.add(NAttribute.GLOBAL);
					}
					isUTC = true;
				} else {
					// With explicit attributes, UTC is used only when GLOBAL is set and LOCAL is
					// not, e.g. {GLOBAL} gives UTC while {GLOBAL, LOCAL} and {} give local time.
					isUTC = !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL);
				}
				DateArray v = new DateArray(date, isUTC);
				try {
					HNObjectByReference rhArray = new HNObjectByReference();
					// Every path that hands over a temporary native buffer sets PROMOTE_VALUE,
					// while the primitive-array overloads clear it.
					NResult.check(NArrayCreate(NTypes.nDateTimeNativeTypeOf().getHandle(), v, new NativeSize(v.size()), v.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
					HNObject hArray = rhArray.getValue();
					try {
						// release runs only after the native array exists and before wrapping;
						// dispose in the outer finally runs on success and on failure alike.
						v.release();
						NArray a = NObject.fromHandle(hArray, NArray.class);
						// Once the wrapper holds the handle the local is cleared, so the finally
						// passes the raw handle to unref only if fromHandle threw.
						hArray = null;
						return a;
					} finally {
						unref(hArray);
					}
				} finally {
					v.dispose();
				}
			} else if (cls == NRational.class) {
				NRational[] rational = (NRational[])value;
				// Rationals are packed into their native layout with the rational type handle; the
				// steps after that are the same as for dates.
				NRationalArray v = new NRationalArray(rational, false);
				try {
					HNObjectByReference rhArray = new HNObjectByReference();
					NResult.check(NArrayCreate(NRational.nativeTypeOf().getHandle(), v, new NativeSize(v.size()), v.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
					HNObject hArray = rhArray.getValue();
					try {
						v.release();
						NArray a = NObject.fromHandle(hArray, NArray.class);
						hArray = null;
						return a;
					} finally {
						unref(hArray);
					}
				} finally {
					v.dispose();
				}
			} else if (cls == NComplex.class) {
				NComplex[] complex = (NComplex[])value;
				// Complex values are packed as native structures and tagged with the complex type
				// handle.
				NStructureArray<NComplex, NComplexData> v = new NStructureArray<NComplex, NComplexData>(NComplex.class, NComplexData.class, complex);
				try {
					HNObjectByReference rhArray = new HNObjectByReference();
					NResult.check(NArrayCreate(NComplex.nativeTypeOf().getHandle(), v, new NativeSize(v.size()), v.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
					HNObject hArray = rhArray.getValue();
					try {
						v.release();
						NArray a = NObject.fromHandle(hArray, NArray.class);
						hArray = null;
						return a;
					} finally {
						unref(hArray);
					}
				} finally {
					v.dispose();
				}
			} else if (cls == UUID.class) {
				UUID[] guids = (UUID[])value;
				// UUIDs are packed as native GUID structures and tagged with the GUID type handle.
				NStructureArray<UUID, NGUIDData> v = new NStructureArray<UUID, NGUIDData>(UUID.class, NGUIDData.class, guids);
				try {
					HNObjectByReference rhArray = new HNObjectByReference();
					NResult.check(NArrayCreate(NTypes.nGuidNativeTypeOf().getHandle(), v, new NativeSize(v.size()), v.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
					HNObject hArray = rhArray.getValue();
					try {
						v.release();
						NArray a = NObject.fromHandle(hArray, NArray.class);
						hArray = null;
						return a;
					} finally {
						unref(hArray);
					}
				} finally {
					v.dispose();
				}
			}
		}
		// The registry entry for the element class; when it is missing, nativeType is null as
		// well.
		NTypeReg typeReg = NTypeMap.get(cls);
		NType nativeType = typeReg == null ? null : NObject.fromHandle(typeReg.getTypeHandle(), false, true, NType.class);
		// NObject subclasses become an object-handle array. nativeType is passed on as found, so
		// an unregistered subclass makes the object overload throw NullPointerException for type.
		if (NObject.class.isAssignableFrom(cls)) {
			return fromArray(nativeType, (NObject[])value, attributes, autoAttributes);
		} else if (typeReg == null || nativeType.isHandle()) {
			// Unregistered or handle types are stored as pointers to Java objects
			int length = Array.getLength(value);
			// One pointer slot per element, zero-filled, e.g. three elements with 8-byte pointers
			// take 24 bytes at offsets 0, 8 and 16.
			Pointer v = NCore.calloc(length * Native.POINTER_SIZE);
			try {
				for (int i = 0, offset = 0; i < length; i++, offset += Native.POINTER_SIZE) {
					// Each Java element is turned into a native pointer through
					// NTypes.getPointerForObject, and those pointers are what the native array
					// stores.
					v.setPointer(offset, NTypes.getPointerForObject(Array.get(value, i)));
				}
				// The three callbacks are created for the native call and freed in the finally
				// after it, on success and on failure.
				HNCallback hFree = null, hGetHashCode = null, hEquals = null;
				try {
					hFree = NTypes.createCallback(NTypes.getPointerFreeProc(), null);
					hGetHashCode = NTypes.createCallback(NTypes.getPointerGetHashCodeProc(), null);
					hEquals = NTypes.createCallback(NTypes.getPointerEqualsProc(), null);
					HNObjectByReference rhArray = new HNObjectByReference();
					NResult.check(NArrayCreateCustomN(v, length, hFree, hGetHashCode, hEquals, NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
					// After a successful create the buffer belongs to the native array, so v is
					// cleared and the outer finally leaves it alone.
					v = null;
					HNObject hArray = rhArray.getValue();
					try {
						NArray a = NObject.fromHandle(hArray, NArray.class);
						hArray = null;
						return a;
					} finally {
						unref(hArray);
					}
				} finally {
					NTypes.free(hFree);
					NTypes.free(hGetHashCode);
					NTypes.free(hEquals);
				}
			} finally {
				// Reached with v still set only when something failed before the native array took
				// the buffer: each stored object pointer is freed, then the buffer itself.
				if (v != null) {
					for (int i = 0, offset = 0; i < length; i++, offset += Native.POINTER_SIZE) {
						NTypes.freeObjectPointer(v.getPointer(offset));
					}
					NCore.free(v);
				}
			}
		} else {
			// Registered value types are copied into a typed NativeArray buffer, and the steps
			// after that are the same for every kind.
			NativeArray<?> v = null;
			if (nativeType.isEnum()) {
				// A ByteOrder array of a flags enum type gets SINGLE_VALUE, so each element is
				// stored as one value rather than a set of flags.
				if (cls == ByteOrder.class) {
					v = new ByteOrderArray((ByteOrder[])value);
					if (nativeType.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
						attributes = attributes.clone();
						attributes.add(NAttribute.SINGLE_VALUE);
					}
				} else if (isEnumSet) {
					v = new NEnumSetArray<>(cls, (EnumSet[])value, ((NEnumReg)typeReg).getGetSetMethod());
					if (attributes.contains(NAttribute.SINGLE_VALUE)) {
						attributes = attributes.clone();
						attributes.remove(NAttribute.SINGLE_VALUE);
					}
				} else {
					// Plain enum arrays use the registry's single-value method, and a flags enum
					// type gets SINGLE_VALUE just as ByteOrder does.
					v = new NEnumArray<>(cls, (Enum[])value, ((NEnumReg)typeReg).getGetMethod());
					if (nativeType.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
						attributes = attributes.clone();
						attributes.add(NAttribute.SINGLE_VALUE);
					}
				}
			} else if (nativeType.isStruct()) {
				NStructureReg structureTypeReg = (NStructureReg)typeReg;
				// Structures are packed with the data class and dispose method from their registry
				// entry.
				v = new NStructureArray<>(structureTypeReg.getCls(), structureTypeReg.getDataClass(), (Object[])value, structureTypeReg.getDisposeMethod());
			} else {
				// Numeric wrapper classes are chosen by the width of their root type code. An
				// unsigned root counts only when the type is sign-neutral, e.g. sign-neutral
				// UINT_16 gives a short buffer while plain UINT_16 throws.
				NTypeCode rootTypeCode = nativeType.getRootTypeCode();
				boolean isSignNeutral = nativeType.isSignNeutral();
				if (rootTypeCode == NTypeCode.SBYTE || (isSignNeutral && rootTypeCode == NTypeCode.BYTE)) {
					v = new NByteTypeArray<>(typeReg.getCls(), (NByteType[])value);
				} else if (rootTypeCode == NTypeCode.INT_16 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_16)) {
					v = new NShortTypeArray<>(typeReg.getCls(), (NShortType[])value);
				} else if (rootTypeCode == NTypeCode.INT_32 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_32)) {
					v = new NIntTypeArray<>(typeReg.getCls(), (NIntType[])value);
				} else if (rootTypeCode == NTypeCode.INT_64 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_64)) {
					v = new NLongTypeArray<>(typeReg.getCls(), (NLongType[])value);
				} else {
					throw new UnsupportedOperationException("Unexpected native type class");
				}
			}
			try {
				HNObjectByReference rhArray = new HNObjectByReference();
				// Same create, release, wrap and dispose order as the simple buffer paths, with
				// the registered type's handle as the element type.
				NResult.check(NArrayCreate(nativeType.getHandle(), v, new NativeSize(v.size()), v.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
				HNObject hArray = rhArray.getValue();
				try {
					v.release();
					NArray a = NObject.fromHandle(hArray, NArray.class);
					hArray = null;
					return a;
				} finally {
					unref(hArray);
				}
			} finally {
				v.dispose();
			}
		}
	}

	/**
	 * Builds a native array of object handles of the given type. Unlike the primitive overloads, a
	 * null array is not returned early; it goes on to the native create.
	 */
	private static NArray fromArray(NType type, NObject[] value, EnumSet<NAttribute> attributes, boolean autoAttributes) {
		if (type == null) {
			throw new NullPointerException("type");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// With automatic attributes, CACHE is added when every element is registered, e.g.
		// [registered, registered] gets CACHE while [registered, unregistered] does not. An array
		// of only unregistered elements keeps isRegistered false from the start.
		if (autoAttributes && value != null) {
			int l = value.length;
			if (l != 0) {
				boolean isRegistered = value[0].isRegistered();
				for (int i = 1; i < l; i++) {
					// Any element whose registration differs from the first's ends the scan with
					// isRegistered false.
					if (value[i].isRegistered() ? !isRegistered : isRegistered) {
						isRegistered = false;
						break;
					}
				}
				if (isRegistered && !attributes.contains(NAttribute.CACHE)) {
					attributes = attributes.clone();
					attributes.add(NAttribute.CACHE);
				}
			}
		}
		// The array's runtime component class is passed on so the buffer knows the concrete
		// element class; a null array uses NObject.
		NObjectArray<?> v = new NObjectArray<NObject>((value == null) ? NObject.class : (Class<NObject>)value.getClass().getComponentType(), value);
		try {
			HNObjectByReference rhArray = new HNObjectByReference();
			NResult.check(NArrayCreateFromObjectArray(type.getHandle(), v, v.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
			HNObject hArray = rhArray.getValue();
			try {
				v.release();
				NArray a = NObject.fromHandle(hArray, NArray.class);
				hArray = null;
				return a;
			} finally {
				unref(hArray);
			}
		} finally {
			v.dispose();
		}
	}

	/**
	 * Wraps the native array type in an NType; the local is cleared after wrapping so the finally
	 * unreferences it only if fromHandle threw.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * The overloads that take attributes pass autoAttributes false and use the set as given; those
	 * without attributes pass an empty set with autoAttributes true, which lets date arrays become
	 * global and all-registered object arrays cached.
	 */
	public static NArray fromArray(Object values, EnumSet<NAttribute> attributes) {
		return fromArray(null, values, attributes, false);
	}

	public static NArray fromArray(Object values) {
		return fromArray(null, values, EnumSet.noneOf(NAttribute.class), true);
	}

	public static <E> NArray fromArray(Class<E> cls, E values, EnumSet<NAttribute> attributes) {
		return fromArray(cls, values, attributes, false);
	}

	public static <E> NArray fromArray(Class<E> cls, E values) {
		return fromArray(cls, values, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Primitive overloads return null for a null array, pass the Java array and its length
	 * straight to the native create, and clear PROMOTE_VALUE from the attribute bits. The
	 * overloads below for short, int, long, float, double and boolean follow the same steps.
	 */
	public static NArray fromArray(byte[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		// e.g. an empty byte[] makes a native array of length 0.
		NResult.check(NArrayCreateFromSByteArray(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray a = NObject.fromHandle(hArray, NArray.class);
			hArray = null;
			return a;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(byte[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(short[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromInt16Array(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray a = NObject.fromHandle(hArray, NArray.class);
			hArray = null;
			return a;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(short[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(int[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromInt32Array(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray a = NObject.fromHandle(hArray, NArray.class);
			hArray = null;
			return a;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(int[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(long[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromInt64Array(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray a = NObject.fromHandle(hArray, NArray.class);
			hArray = null;
			return a;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(long[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(float[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromSingleArray(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray a = NObject.fromHandle(hArray, NArray.class);
			hArray = null;
			return a;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(float[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(double[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromDoubleArray(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray a = NObject.fromHandle(hArray, NArray.class);
			hArray = null;
			return a;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(double[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(boolean[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromBooleanArray(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray a = NObject.fromHandle(hArray, NArray.class);
			hArray = null;
			return a;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(boolean[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * NativeSize values first go into a native size buffer, which is disposed after the call;
	 * there is no release step and PROMOTE_VALUE stays cleared.
	 */
	public static NArray fromArray(NativeSize[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		NativeSizeArray v = new NativeSizeArray(values, false);
		try {
			HNObjectByReference rhArray = new HNObjectByReference();
			NResult.check(NArrayCreateFromSSizeTypeArray(v, v.length(), NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
			HNObject hArray = rhArray.getValue();
			try {
				NArray a = NObject.fromHandle(hArray, NArray.class);
				hArray = null;
				return a;
			} finally {
				unref(hArray);
			}
		} finally {
			v.dispose();
		}
	}

	public static NArray fromArray(NativeSize[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Pointers are staged in a PointerArray the same way as native sizes.
	 */
	public static NArray fromArray(Pointer[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		PointerArray v = new PointerArray(values);
		try {
			HNObjectByReference rhArray = new HNObjectByReference();
			NResult.check(NArrayCreateFromPointerArray(v, v.length(), NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
			HNObject hArray = rhArray.getValue();
			try {
				NArray a = NObject.fromHandle(hArray, NArray.class);
				hArray = null;
				return a;
			} finally {
				unref(hArray);
			}
		} finally {
			v.dispose();
		}
	}

	public static NArray fromArray(Pointer[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Result codes share int[] with plain integers, so a separate name selects the result-typed
	 * create.
	 */
	public static NArray fromResultArray(int[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		NResult.check(NArrayCreateFromResultArray(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		HNObject hArray = rhArray.getValue();
		try {
			NArray a = NObject.fromHandle(hArray, NArray.class);
			hArray = null;
			return a;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromResultArray(int[] values) {
		return fromResultArray(values, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(char[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhArray = new HNObjectByReference();
		// In wide-character mode the chars go straight through. Otherwise they are encoded to
		// bytes in the default encoding, and the byte count, which can differ from the char count,
		// is passed as the length.
		if (NTypes.WCHAR_API) {
			NResult.check(NArrayCreateFromCharArrayW(values, values.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		} else {
			byte[] v = NTypes.toDefaultEncoding(values);
			NResult.check(NArrayCreateFromCharArrayA(v, v.length, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhArray));
		}
		HNObject hArray = rhArray.getValue();
		try {
			NArray a = NObject.fromHandle(hArray, NArray.class);
			hArray = null;
			return a;
		} finally {
			unref(hArray);
		}
	}

	public static NArray fromArray(char[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(String[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// Strings are staged in a StringArray and follow the buffer steps, including PROMOTE_VALUE
		// and release.
		StringArray v = new StringArray(values);
		try {
			HNObjectByReference rhArray = new HNObjectByReference();
			NResult.check(NArrayCreateFromStringArrayN(v, v.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
			HNObject hArray = rhArray.getValue();
			try {
				v.release();
				NArray a = NObject.fromHandle(hArray, NArray.class);
				hArray = null;
				return a;
			} finally {
				unref(hArray);
			}
		} finally {
			v.dispose();
		}
	}

	public static NArray fromArray(String[] values) {
		return fromArray(values, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Durations share long[] with plain longs, so a separate name creates an array tagged with the
	 * time-span type.
	 */
	public static NArray fromDurationArray(long[] values, EnumSet<NAttribute> attributes) {
		if (values == null) {
			return null;
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		DurationArray v = new DurationArray(values);
		try {
			HNObjectByReference rhArray = new HNObjectByReference();
			NResult.check(NArrayCreate(NTypes.nTimeSpanNativeTypeOf().getHandle(), v, new NativeSize(v.size()), v.length(), NTypes.getValue(attributes) | NAttribute.PROMOTE_VALUE.getValue(), rhArray));
			HNObject hArray = rhArray.getValue();
			try {
				v.release();
				NArray a = NObject.fromHandle(hArray, NArray.class);
				hArray = null;
				return a;
			} finally {
				unref(hArray);
			}
		} finally {
			v.dispose();
		}
	}

	public static NArray fromDurationArray(long[] values) {
		return fromDurationArray(values, EnumSet.noneOf(NAttribute.class));
	}

	public static NArray fromArray(NType type, NObject[] values, EnumSet<NAttribute> attributes) {
		return fromArray(type, values, attributes, false);
	}

	public static NArray fromArray(NType type, NObject[] values) {
		return fromArray(type, values, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Null-tolerant static form of toArray.
	 */
	public static Object toArray(NArray value) {
		if (value == null) {
			return null;
		}
		return value.toArray();
	}

	/**
	 * Private, so instances come from the handle factory registered in the static block or from
	 * the fromArray paths.
	 */
	private NArray(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Reads one element by trying, in order: the stored Java object of a wrapper array, the simple
	 * type switch, an object read, a registered enum, struct or numeric wrapper, and last the raw
	 * element handle as an NValue. Each later step runs only while value is still null, so a null
	 * object read from a wrapper array also falls through to the native reads.
	 */
	private Object getValueInternal(int index, Class<?> cls, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		Object value = null;
		if (isWrapper()) {
			// Wrapper arrays hold pointers to Java objects; a cls given by the caller is applied
			// with cls.cast and throws ClassCastException on a mismatch.
			value = NTypes.getObjectFromPointer(getValueAsPointer(index));
			if (cls != null) {
				value = cls.cast(value);
			}
		}
		if (value == null) {
			NType nativeType;
			// A requested class picks the target native type; otherwise the array's own element
			// type decides.
			if (cls != null) {
				nativeType = NType.toNativeType(cls, attributes, false);
				if (nativeType == null) {
					throw new ClassCastException("No native type corresponding to the specified cls exists");
				}
			} else {
				nativeType = getValueType();
			}
			if (NTypeMap.isSimple(nativeType)) {
				// With an explicit class or a sign-neutral array, an unsigned element is read at
				// its own width; otherwise it is widened to the next signed type. e.g. BYTE
				// without cls comes back as a Short from getValueAsShort, so values up to 255 fit,
				// while with cls it is read through getValueAsByte and so lies in -128..127.
				boolean exactType = cls != null || getAttributes().contains(NAttribute.SIGN_NEUTRAL);
				switch (nativeType.getTypeCode()) {
					case BYTE:
						if (exactType)
							value = (short)getValueAsByte(index, attributes, format);
						else
							value = getValueAsShort(index, attributes, format);
						break;
					case SBYTE:
						value = getValueAsByte(index, attributes, format);
						break;
					case UINT_16:
						if (exactType)
							value = (int)getValueAsShort(index, attributes, format);
						else
							value = getValueAsInteger(index, attributes, format);
						break;
					case INT_16:
						value = getValueAsShort(index, attributes, format);
						break;
					case UINT_32:
						if (exactType)
							value = (long)getValueAsInteger(index, attributes, format);
						else
							value = getValueAsLong(index, attributes, format);
						break;
					case INT_32:
						value = getValueAsInteger(index, attributes, format);
						break;
					// There is no wider signed primitive than long, so UINT_64 is read as a long
					// either way.
					case UINT_64:
						value = getValueAsLong(index, attributes, format);
						break;
					case INT_64:
						value = getValueAsLong(index, attributes, format);
						break;
					case SINGLE:
						value = getValueAsFloat(index, attributes, format);
						break;
					case DOUBLE:
						value = getValueAsDouble(index, attributes, format);
						break;
					case BOOLEAN:
						value = getValueAsBoolean(index, attributes, format);
						break;
					case SIZE_TYPE:
						value = getValueAsNativeSize(index, attributes, format);
						break;
					case SSIZE_TYPE:
						value = getValueAsNativeSize(index, attributes, format);
						break;
					case POINTER:
						value = getValueAsPointer(index, attributes, format);
						break;
					case RESULT:
						value = getValueAsResult(index, attributes, format);
						break;
					case ACHAR:
					case WCHAR:
						value = getValueAsCharacter(index, attributes, format);
						break;
					case STRING:
						value = getValueAsString(index, attributes, format);
						break;
					// A time span comes back as the raw long from the Int64 getter;
					// getValueAsDuration instead passes it through NTypes.toDuration.
					case TIME_SPAN:
						value = getValueAsLong(index, attributes, format);
						break;
					// Dates are read as an 8-byte native value and turned into a Date, using UTC
					// under the same GLOBAL-without-LOCAL rule fromArray uses.
					case DATE_TIME: {
						LongByReference rDT = new LongByReference();
						try (NStringWrapper dtf = new NStringWrapper(format)) {
							NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), dtf.getHandle(), rDT, new NativeSize(8)));
							value = NTypes.toDate(rDT.getValue(), !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL));
						}
						break;
					}
					// An unsigned rational is read with the signed rational type handle into an
					// 8-byte rational structure.
					case URATIONAL: {
						NRationalData ur = new NRationalData();
						try (NStringWrapper urf = new NStringWrapper(format)) {
							NResult.check(NArrayGetValueAs(getHandle(), index, NRational.nativeTypeOf().getHandle(), NTypes.getValue(attributes), urf.getHandle(), ur, new NativeSize(8)));
							value = ur.getObject();
						}
						break;
					}
					case RATIONAL: {
						NRationalData r = new NRationalData();
						try (NStringWrapper rf = new NStringWrapper(format)) {
							NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), rf.getHandle(), r, new NativeSize(8)));
							value = r.getObject();
						}
						break;
					}
					// Complex and GUID values take 16-byte structures.
					case COMPLEX: {
						NComplexData c = new NComplexData();
						try (NStringWrapper cf = new NStringWrapper(format)) {
							NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), cf.getHandle(), c, new NativeSize(16)));
							value = c.getObject();
						}
						break;
					}
					case GUID: {
						NGUIDData guid = new NGUIDData();
						try (NStringWrapper guidf = new NStringWrapper(format)) {
							NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), guidf.getHandle(), guid, new NativeSize(16)));
							value = guid.getObject();
						}
						break;
					}
				}
			}
			if (value == null) {
				// Object types come back as NObject handles through getValueAsObject.
				if (nativeType.isObject()) {
					value = getValueAsObject(index, nativeType, attributes, format);
				} else if (!nativeType.isHandle()) {
					// The registry is searched by the type's native pointer and cls. If the
					// registered type handle differs from nativeType, the element is read as the
					// registered type instead.
					NTypeReg typeReg = NTypeMap.get(nativeType.getHandle().getPointer(), cls);
					if (typeReg != null) {
						if (!nativeType.getHandle().equals(typeReg.getTypeHandle())) {
							nativeType = NObject.fromHandle(typeReg.getTypeHandle(), false, true, NType.class);
						}
						// Enums are read as 4-byte ints. ByteOrder maps through NIOTypes, flags
						// enums without SINGLE_VALUE become a set through the registry's set
						// method, and all others go through the single-value method.
						if (nativeType.isEnum()) {
							IntByReference rV = new IntByReference();
							try (NStringWrapper f = new NStringWrapper(format)) {
								NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rV, new NativeSize(4)));
								int v = rV.getValue();
								if (typeReg.getCls() == ByteOrder.class) {
									value = NIOTypes.getByteOrder(v);
								} else {
									try {
										if (nativeType.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
											value = ((NEnumReg)typeReg).getGetSetMethod().invoke(null, v);
										} else {
											value = ((NEnumReg)typeReg).getGetMethod().invoke(null, v);
										}
									} catch (IllegalAccessException e) {
										// Any reflection failure from the registry's static method
										// is rethrown unchecked.
										throw new RuntimeException(e);
									} catch (IllegalArgumentException e) {
										throw new RuntimeException(e);
									} catch (InvocationTargetException e) {
										throw new RuntimeException(e);
									}
								}
							}
						} else if (nativeType.isStruct()) {
							// A new data-class instance serves as the out buffer, sized by
							// struct.size(). disposeContent runs after conversion and dispose
							// after the read, each in its own finally.
							NStructureReg structureTypeReg = (NStructureReg)typeReg;
							@SuppressWarnings("unchecked")
							NStructure<Object> struct = null;
							try {
								struct = (NStructure<Object>)structureTypeReg.getDataClass().newInstance();
							} catch (InstantiationException e) {
								throw new RuntimeException(e);
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							}
							try (NStringWrapper f = new NStringWrapper(format)) {
								NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), struct, new NativeSize(struct.size())));
								try {
									value = struct.getObject();
								} finally {
									struct.disposeContent();
								}
							} finally {
								struct.dispose();
							}
						} else {
							// Numeric wrappers are read at their root width, 1, 2, 4 or 8 bytes,
							// and built through the registered constructor from the raw value. An
							// unsigned root counts only when the type is sign-neutral.
							NTypeCode rootTypeCode = nativeType.getRootTypeCode();
							boolean isSignNeutral = nativeType.isSignNeutral();
							try (NStringWrapper f = new NStringWrapper(format)) {
								if (rootTypeCode == NTypeCode.SBYTE || (isSignNeutral && rootTypeCode == NTypeCode.BYTE)) {
									ByteByReference rValue = new ByteByReference();
									NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(1)));
									value = ((NByteTypeReg)typeReg).getConstructor().newInstance(rValue.getValue());
								} else if (rootTypeCode == NTypeCode.INT_16 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_16)) {
									ShortByReference rValue = new ShortByReference();
									NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(2)));
									value = ((NShortTypeReg)typeReg).getConstructor().newInstance(rValue.getValue());
								} else if (rootTypeCode == NTypeCode.INT_32 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_32)) {
									IntByReference rValue = new IntByReference();
									NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(4)));
									value = ((NIntTypeReg)typeReg).getConstructor().newInstance(rValue.getValue());
								} else if (rootTypeCode == NTypeCode.INT_64 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_64)) {
									LongByReference rValue = new LongByReference();
									NResult.check(NArrayGetValueAs(getHandle(), index, nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(8)));
									value = ((NLongTypeReg)typeReg).getConstructor().newInstance(rValue.getValue());
								} else {
									throw new UnsupportedOperationException("Unexpected native type class");
								}
							} catch (InstantiationException e) {
								throw new RuntimeException(e);
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							} catch (IllegalArgumentException e) {
								throw new RuntimeException(e);
							} catch (InvocationTargetException e) {
								throw new RuntimeException(e);
							}
						}
					}
				}
			}
			// Last resort: the element handle itself, wrapped as an NValue.
			if (value == null) {
				HNObjectByReference rhElement = new HNObjectByReference();
				NResult.check(NArrayGetValue(getHandle(), index, rhElement));
				HNObject hElement = rhElement.getValue();
				try {
					value = NObject.fromHandle(hElement, true, false, NValue.class);
					hElement = null;
				} finally {
					unref(hElement);
				}
			}
		}
		return value;
	}

	/**
	 * Bulk form of getValueInternal with the same order of attempts, but each path copies every
	 * element into one buffer or Java array.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object toArrayInternal(Class<?> cls, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// Read once up front; every buffer below is sized from this value.
		int length = getLength();

		Object value = null;
		if (isWrapper()) {
			// Wrapper arrays map each stored pointer back to its Java object. A cls other than
			// Object gets a new typed array filled through cls.cast, which throws on the first
			// element that does not fit.
			Pointer[] ptrs = toPointerArray();
			Object[] objs = new Object[length];
			for (int i = 0; i < length; i++) {
				objs[i] = NTypes.getObjectFromPointer(ptrs[i]);
			}
			value = objs;
			if (cls != null && cls != Object.class) {
				Object newValue = Array.newInstance(cls, length);
				for (int i = 0; i < length; i++) {
					Array.set(newValue, i, cls.cast(Array.get(value, i)));
				}
				value = newValue;
			}
		}
		if (value == null) {
			NType nativeType;
			if (cls != null) {
				nativeType = NType.toNativeType(cls, attributes, false);
				if (nativeType == null) {
					throw new ClassCastException("No native type corresponding to the specified cls exists");
				}
			} else {
				nativeType = getValueType();
			}
			if (NTypeMap.isSimple(nativeType)) {
				// Same width rule as for a single element, applied to the whole array, e.g. a BYTE
				// array without cls comes back as short[].
				boolean exactType = cls != null || getAttributes().contains(NAttribute.SIGN_NEUTRAL);
				switch (nativeType.getTypeCode()) {
					case BYTE:
						if (exactType)
							value = toByteArray(attributes, format);
						else
							value = toShortArray(attributes, format);
						break;
					case SBYTE:
						value = toByteArray(attributes, format);
						break;
					case UINT_16:
						if (exactType)
							value = toShortArray(attributes, format);
						else
							value = toIntegerArray(attributes, format);
						break;
					case INT_16:
						value = toShortArray(attributes, format);
						break;
					case UINT_32:
						if (exactType)
							value = toIntegerArray(attributes, format);
						else
							value = toLongArray(attributes, format);
						break;
					case INT_32:
						value = toIntegerArray(attributes, format);
						break;
					case UINT_64:
						value = toLongArray(attributes, format);
						break;
					case INT_64:
						value = toLongArray(attributes, format);
						break;
					case SINGLE:
						value = toFloatArray(attributes, format);
						break;
					case DOUBLE:
						value = toDoubleArray(attributes, format);
						break;
					case BOOLEAN:
						value = toBooleanArray(attributes, format);
						break;
					case SIZE_TYPE:
						value = toNativeSizeArray(attributes, format);
						break;
					case SSIZE_TYPE:
						value = toNativeSizeArray(attributes, format);
						break;
					case POINTER:
						value = toPointerArray(attributes, format);
						break;
					case RESULT:
						value = toResultArray(attributes, format);
						break;
					case ACHAR:
					case WCHAR:
						value = toCharacterArray(attributes, format);
						break;
					case STRING:
						value = toStringArray(attributes, format);
						break;
					// Time spans are copied as raw longs; toDurationArray gives converted values.
					case TIME_SPAN:
						value = toLongArray(attributes, format);
						break;
					case DATE_TIME: {
						// The date buffer holds length entries and decodes as UTC under the
						// GLOBAL-without-LOCAL rule.
						DateArray dt = new DateArray(length, !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL));
						try (NStringWrapper dtf = new NStringWrapper(format)) {
							NResult.check(NArrayCopyTo(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), dtf.getHandle(), dt, new NativeSize(dt.size()), dt.length()));
							value = dt.getObjectArray();
						} finally {
							dt.dispose();
						}
						break;
					}
					case URATIONAL: {
						// Unsigned rationals are copied with the signed rational type handle, as
						// in the single-element read.
						NRationalArray ur = new NRationalArray(length, false);
						try (NStringWrapper urf = new NStringWrapper(format)) {
							NResult.check(NArrayCopyTo(getHandle(), NRational.nativeTypeOf().getHandle(), NTypes.getValue(attributes), urf.getHandle(), ur, new NativeSize(ur.size()), ur.length()));
							value = ur.getObjectArray();
						} finally {
							ur.dispose();
						}
						break;
					}
					case RATIONAL: {
						NRationalArray r = new NRationalArray(length, false);
						try (NStringWrapper rf = new NStringWrapper(format)) {
							NResult.check(NArrayCopyTo(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), rf.getHandle(), r, new NativeSize(r.size()), r.length()));
							value = r.getObjectArray();
						} finally {
							r.dispose();
						}
						break;
					}
					case COMPLEX: {
						NStructureArray<NComplex, NComplexData> c = new NStructureArray<NComplex, NComplexData>(NComplex.class, NComplexData.class, length);
						try (NStringWrapper cf = new NStringWrapper(format)) {
							NResult.check(NArrayCopyTo(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), cf.getHandle(), c, new NativeSize(c.size()), c.length()));
							value = c.getObjectArray();
						} finally {
							c.dispose();
						}
						break;
					}
					case GUID: {
						NStructureArray<UUID, NGUIDData> guid = new NStructureArray<UUID, NGUIDData>(UUID.class, NGUIDData.class, length);
						try (NStringWrapper guidf = new NStringWrapper(format)) {
							NResult.check(NArrayCopyTo(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), guidf.getHandle(), guid, new NativeSize(guid.size()), guid.length()));
							value = guid.getObjectArray();
						} finally {
							guid.dispose();
						}
						break;
					}
				}
			}
			if (value == null) {
				if (nativeType.isObject()) {
					// Object element types become an NObject[] through toObjectArrayInternal.
					value = toObjectArrayInternal(cls, nativeType, attributes, format);
				} else if (!nativeType.isHandle()) {
					NTypeReg typeReg = NTypeMap.get(nativeType.getHandle().getPointer(), cls);
					if (typeReg != null) {
						NativeArray<?> v = null;
						// Enum buffers follow the single-value rules: ByteOrder gets its own
						// buffer, flags enums without SINGLE_VALUE use sets, and all others use
						// single values.
						if (nativeType.isEnum()) {
							if (typeReg.getCls() == ByteOrder.class) {
								v = new ByteOrderArray(length);
							} else if (nativeType.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
								v = new NEnumSetArray<>(typeReg.getCls(), length, ((NEnumReg)typeReg).getGetSetMethod());
							} else {
								v = new NEnumArray<>(typeReg.getCls(), length, ((NEnumReg)typeReg).getGetMethod());
							}
						} else if (nativeType.isStruct()) {
							NStructureReg structureTypeReg = (NStructureReg)typeReg;
							v = new NStructureArray<>(structureTypeReg.getCls(), structureTypeReg.getDataClass(), length, true, structureTypeReg.getDisposeMethod());
						} else {
							// Numeric wrapper buffers are chosen by root width, with an unsigned
							// root only when the type is sign-neutral; each buffer is given the
							// registered constructor to build the elements.
							NTypeCode rootTypeCode = nativeType.getRootTypeCode();
							boolean isSignNeutral = nativeType.isSignNeutral();
							if (rootTypeCode == NTypeCode.SBYTE || (isSignNeutral && rootTypeCode == NTypeCode.BYTE)) {
								v = new NByteTypeArray<>(typeReg.getCls(), length, ((NByteTypeReg)typeReg).getConstructor());
							} else if (rootTypeCode == NTypeCode.INT_16 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_16)) {
								v = new NShortTypeArray<>(typeReg.getCls(), length, ((NShortTypeReg)typeReg).getConstructor());
							} else if (rootTypeCode == NTypeCode.INT_32 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_32)) {
								v = new NIntTypeArray<>(typeReg.getCls(), length, ((NIntTypeReg)typeReg).getConstructor());
							} else if (rootTypeCode == NTypeCode.INT_64 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_64)) {
								v = new NLongTypeArray<>(typeReg.getCls(), length, ((NLongTypeReg)typeReg).getConstructor());
							} else {
								throw new UnsupportedOperationException("Unexpected native type class");
							}
						}
						// One copy fills the buffer, which is then converted to Java objects and
						// disposed, on success and on failure alike.
						try (NStringWrapper f = new NStringWrapper(format)) {
							NResult.check(NArrayCopyTo(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), v, new NativeSize(v.size()), v.length()));
							value = v.getObjectArray();
						} finally {
							v.dispose();
						}
					}
				}
			}
			// Fallback: one raw element handle per index, each wrapped as an NValue.
			if (value == null) {
				NValue[] array = new NValue[length];
				for (int i = 0; i < length; i++) {
					HNObjectByReference rhElement = new HNObjectByReference();
					NResult.check(NArrayGetValue(getHandle(), i, rhElement));
					HNObject hElement = rhElement.getValue();
					try {
						array[i] = NObject.fromHandle(hElement, true, false, NValue.class);
						hElement = null;
					} finally {
						unref(hElement);
					}
				}
				value = array;
			}
		}
		return value;
	}

	/**
	 * Copies every element as an object of nativeType into an NObject buffer. The CACHE attribute
	 * is passed to the buffer.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private NObject[] toObjectArrayInternal(Class<?> cls, NType nativeType, EnumSet<NAttribute> attributes, String format) {
		if (nativeType == null) {
			throw new NullPointerException("type");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// Without a class, the element class comes from the registry entry for nativeType's native
		// pointer.
		if (cls == null) {
			cls = NTypeMap.get(nativeType.getHandle().getPointer(), null).getCls();
		}
		NObjectArray value = new NObjectArray(cls, getLength(), true, attributes.contains(NAttribute.CACHE));
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayCopyToObjectArray(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length()));
			return (NObject[])value.getObjectArray();
		} finally {
			value.dispose();
		}
	}

	/**
	 * A null class or an array class is read as a whole array, with the component class as the
	 * element class; any other class goes to the superclass conversion.
	 */
	@Override
	protected Object toClassInternal(Class<?> cls, EnumSet<NAttribute> attributes, String format) {
		if (cls == null || cls.isArray())
			return toArrayInternal(cls == null ? cls : cls.getComponentType(), attributes, format);
		else
			return super.toClassInternal(cls, attributes, format);
	}

	/**
	 * Each call is a native query, so loops such as the iterator and toArrayInternal read the
	 * length once.
	 */
	public int getLength() {
		IntByReference rValue = new IntByReference();
		NResult.check(NArrayGetLength(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * The element type decides the result, using the array's own attributes and no format.
	 */
	public Object toArray() {
		return toArrayInternal(null, getAttributes(), null);
	}

	/**
	 * Unlike toArray(), a class is required here.
	 */
	public Object toArray(Class<?> cls, EnumSet<NAttribute> attributes, String format) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		return toArrayInternal(cls, attributes, format);
	}

	public Object toArray(Class<?> cls, EnumSet<NAttribute> attributes) {
		return toArray(cls, attributes, null);
	}

	public Object toArray(Class<?> cls) {
		return toArray(cls, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * The typed copy methods size a Java array from the current length and let the native side
	 * fill it with converted values. The format string is wrapped for the call and closed
	 * afterwards. The short, int, long, float, double, boolean and result methods below follow the
	 * same steps.
	 */
	public byte[] toByteArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		byte[] value = new byte[getLength()];
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayCopyToSByteArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		}
	}

	public byte[] toByteArray(EnumSet<NAttribute> attributes) {
		return toByteArray(attributes, null);
	}

	public byte[] toByteArray() {
		return toByteArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public short[] toShortArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		short[] value = new short[getLength()];
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayCopyToInt16Array(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		}
	}

	public short[] toShortArray(EnumSet<NAttribute> attributes) {
		return toShortArray(attributes, null);
	}

	public short[] toShortArray() {
		return toShortArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public int[] toIntegerArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		int[] value = new int[getLength()];
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayCopyToInt32Array(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		}
	}

	public int[] toIntegerArray(EnumSet<NAttribute> attributes) {
		return toIntegerArray(attributes, null);
	}

	public int[] toIntegerArray() {
		return toIntegerArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public long[] toLongArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		long[] value = new long[getLength()];
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayCopyToInt64Array(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		}
	}

	public long[] toLongArray(EnumSet<NAttribute> attributes) {
		return toLongArray(attributes, null);
	}

	public long[] toLongArray() {
		return toLongArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public float[] toFloatArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		float[] value = new float[getLength()];
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayCopyToSingleArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		}
	}

	public float[] toFloatArray(EnumSet<NAttribute> attributes) {
		return toFloatArray(attributes, null);
	}

	public float[] toFloatArray() {
		return toFloatArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public double[] toDoubleArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		double[] value = new double[getLength()];
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayCopyToDoubleArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		}
	}

	public double[] toDoubleArray(EnumSet<NAttribute> attributes) {
		return toDoubleArray(attributes, null);
	}

	public double[] toDoubleArray() {
		return toDoubleArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public boolean[] toBooleanArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		boolean[] value = new boolean[getLength()];
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayCopyToBooleanArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		}
	}

	public boolean[] toBooleanArray(EnumSet<NAttribute> attributes) {
		return toBooleanArray(attributes, null);
	}

	public boolean[] toBooleanArray() {
		return toBooleanArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public NativeSize[] toNativeSizeArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// Native sizes are copied into a staging buffer, converted to NativeSize objects and the
		// buffer is disposed.
		NativeSizeArray value = new NativeSizeArray(getLength(), false);
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayCopyToSSizeTypeArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length()));
			return value.getObjectArray();
		} finally {
			value.dispose();
		}
	}

	public NativeSize[] toNativeSizeArray(EnumSet<NAttribute> attributes) {
		return toNativeSizeArray(attributes, null);
	}

	public NativeSize[] toNativeSizeArray() {
		return toNativeSizeArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public Pointer[] toPointerArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// Pointers use the same staging pattern as native sizes.
		PointerArray value = new PointerArray(getLength());
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayCopyToPointerArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length()));
			return value.getObjectArray();
		} finally {
			value.dispose();
		}
	}

	public Pointer[] toPointerArray(EnumSet<NAttribute> attributes) {
		return toPointerArray(attributes, null);
	}

	public Pointer[] toPointerArray() {
		return toPointerArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public int[] toResultArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		int[] value = new int[getLength()];
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayCopyToResultArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
			return value;
		}
	}

	public int[] toResultArray(EnumSet<NAttribute> attributes) {
		return toResultArray(attributes, null);
	}

	public int[] toResultArray() {
		return toResultArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public char[] toCharacterArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		try (NStringWrapper f = new NStringWrapper(format)) {
			// In wide-character mode chars are copied directly. Otherwise length bytes are copied
			// and decoded with the default encoding, so the char count can differ from getLength.
			if (NTypes.WCHAR_API) {
				char[] value = new char[getLength()];
				NResult.check(NArrayCopyToCharArrayW(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
				return value;
			} else {
				byte[] value = new byte[getLength()];
				NResult.check(NArrayCopyToCharArrayA(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length));
				return NTypes.fromDefaultEncoding(value);
			}
		}
	}

	public char[] toCharacterArray(EnumSet<NAttribute> attributes) {
		return toCharacterArray(attributes, null);
	}

	public char[] toCharacterArray() {
		return toCharacterArray(EnumSet.noneOf(NAttribute.class), null);
	}

	public String[] toStringArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		// Strings are staged in a StringArray, converted, then disposed.
		StringArray value = new StringArray(getLength());
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayCopyToStringArray(getHandle(), NTypes.getValue(attributes), f.getHandle(), value, value.length()));
			return value.getObjectArray();
		} finally {
			value.dispose();
		}
	}

	public String[] toStringArray(EnumSet<NAttribute> attributes) {
		return toStringArray(attributes, null);
	}

	public String[] toStringArray() {
		return toStringArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * The element class is resolved from the registry for the given type.
	 */
	public NObject[] toObjectArray(NType type, EnumSet<NAttribute> attributes, String format) {
		return toObjectArrayInternal(null, type, attributes, format);
	}

	public NObject[] toObjectArray(NType type, EnumSet<NAttribute> attributes) {
		return toObjectArray(type, attributes, null);
	}

	public NObject[] toObjectArray(NType type) {
		return toObjectArray(type, EnumSet.noneOf(NAttribute.class), null);
	}

	public long[] toDurationArray(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		DurationArray value = new DurationArray(getLength());
		try (NStringWrapper f = new NStringWrapper(format)) {
			// Elements are copied as the time-span type into a duration buffer and returned
			// through getLongArray.
			NResult.check(NArrayCopyTo(getHandle(), NTypes.nTimeSpanNativeTypeOf().getHandle(), NTypes.getValue(attributes), f.getHandle(), value, new NativeSize(value.size()), value.length()));
			return value.getLongArray();
		} finally {
			value.dispose();
		}
	}

	public long[] toDurationArray(EnumSet<NAttribute> attributes) {
		return toDurationArray(attributes, null);
	}

	public long[] toDurationArray() {
		return toDurationArray(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Conversion is driven by the element type under the array's own attributes.
	 */
	public Object getValue(int index) {
		return getValueInternal(index, null, getAttributes(), null);
	}

	public <E> E getValueAs(int index, Class<E> cls, EnumSet<NAttribute> attributes, String format) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		// The requested class is passed to the conversion and also applied to its result, so an
		// unsuitable result throws ClassCastException.
		return cls.cast(getValueInternal(index, cls, attributes, format));
	}

	public <E> E getValueAs(int index, Class<E> cls, EnumSet<NAttribute> attributes) {
		return getValueAs(index, cls, attributes, null);
	}

	public <E> E getValueAs(int index, Class<E> cls) {
		return getValueAs(index, cls, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * The single-element getters pass index and attribute bits to the matching native getter and
	 * return the converted value from the by-reference holder. The format is wrapped for the call
	 * and closed after it.
	 */
	public byte getValueAsByte(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		ByteByReference rValue = new ByteByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayGetValueAsSByte(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public byte getValueAsByte(int index, EnumSet<NAttribute> attributes) {
		return getValueAsByte(index, attributes, null);
	}

	public byte getValueAsByte(int index) {
		return getValueAsByte(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public short getValueAsShort(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		ShortByReference rValue = new ShortByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayGetValueAsInt16(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public short getValueAsShort(int index, EnumSet<NAttribute> attributes) {
		return getValueAsShort(index, attributes, null);
	}

	public short getValueAsShort(int index) {
		return getValueAsShort(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public int getValueAsInteger(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		IntByReference rValue = new IntByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayGetValueAsInt32(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public int getValueAsInteger(int index, EnumSet<NAttribute> attributes) {
		return getValueAsInteger(index, attributes, null);
	}

	public int getValueAsInteger(int index) {
		return getValueAsInteger(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public long getValueAsLong(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		LongByReference rValue = new LongByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayGetValueAsInt64(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public long getValueAsLong(int index, EnumSet<NAttribute> attributes) {
		return getValueAsLong(index, attributes, null);
	}

	public long getValueAsLong(int index) {
		return getValueAsLong(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public float getValueAsFloat(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		FloatByReference rValue = new FloatByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayGetValueAsSingle(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public float getValueAsFloat(int index, EnumSet<NAttribute> attributes) {
		return getValueAsFloat(index, attributes, null);
	}

	public float getValueAsFloat(int index) {
		return getValueAsFloat(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public double getValueAsDouble(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		DoubleByReference rValue = new DoubleByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayGetValueAsDouble(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public double getValueAsDouble(int index, EnumSet<NAttribute> attributes) {
		return getValueAsDouble(index, attributes, null);
	}

	public double getValueAsDouble(int index) {
		return getValueAsDouble(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public boolean getValueAsBoolean(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		BooleanByReference rValue = new BooleanByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayGetValueAsBoolean(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public boolean getValueAsBoolean(int index, EnumSet<NAttribute> attributes) {
		return getValueAsBoolean(index, attributes, null);
	}

	public boolean getValueAsBoolean(int index) {
		return getValueAsBoolean(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public NativeSize getValueAsNativeSize(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		NativeSizeByReference rValue = new NativeSizeByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayGetValueAsSSizeType(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public NativeSize getValueAsNativeSize(int index, EnumSet<NAttribute> attributes) {
		return getValueAsNativeSize(index, attributes, null);
	}

	public NativeSize getValueAsNativeSize(int index) {
		return getValueAsNativeSize(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public Pointer getValueAsPointer(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		PointerByReference rValue = new PointerByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayGetValueAsPointer(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public Pointer getValueAsPointer(int index, EnumSet<NAttribute> attributes) {
		return getValueAsPointer(index, attributes, null);
	}

	public Pointer getValueAsPointer(int index) {
		return getValueAsPointer(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public int getValueAsResult(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		IntByReference rValue = new IntByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayGetValueAsResult(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public int getValueAsResult(int index, EnumSet<NAttribute> attributes) {
		return getValueAsResult(index, attributes, null);
	}

	public int getValueAsResult(int index) {
		return getValueAsResult(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public char getValueAsCharacter(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		if (NTypes.WCHAR_API) {
			CharByReference rValue = new CharByReference();
			try (NStringWrapper f = new NStringWrapper(format)) {
				NResult.check(NArrayGetValueAsCharW(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
				return rValue.getValue();
			}
		} else {
			ByteByReference rValue = new ByteByReference();
			try (NStringWrapper f = new NStringWrapper(format)) {
				NResult.check(NArrayGetValueAsCharA(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rValue));
				// Without wide characters, one byte is decoded with the default encoding and the
				// first resulting char is returned.
				return NTypes.fromDefaultEncoding(new byte[] { rValue.getValue() })[0];
			}
		}
	}

	public char getValueAsCharacter(int index, EnumSet<NAttribute> attributes) {
		return getValueAsCharacter(index, attributes, null);
	}

	public char getValueAsCharacter(int index) {
		return getValueAsCharacter(index, EnumSet.noneOf(NAttribute.class), null);
	}

	public String getValueAsString(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNStringByReference rhValue = new HNStringByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayGetValueAsString(getHandle(), index, NTypes.getValue(attributes), f.getHandle(), rhValue));
			// The native string handle is converted to a Java String and freed in the finally,
			// even if conversion throws.
			HNString hValue = rhValue.getValue();
			try {
				return NTypes.toString(hValue);
			} finally {
				NTypes.free(hValue);
			}
		}
	}

	public String getValueAsString(int index, EnumSet<NAttribute> attributes) {
		return getValueAsString(index, attributes, null);
	}

	public NObject getValueAsObject(int index, NType type, EnumSet<NAttribute> attributes, String format) {
		if (type == null) {
			throw new NullPointerException("type");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NArrayGetValueAsObject(getHandle(), index, type.getHandle(), NTypes.getValue(attributes), f.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				// CACHE decides how the returned handle is wrapped; the local is cleared once
				// wrapped so the finally touches it only if wrapping threw.
				NObject value = NObject.fromHandle(hValue, true, attributes.contains(NAttribute.CACHE), NObject.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		}
	}

	public NObject getValueAsObject(int index, NType type, EnumSet<NAttribute> attributes) {
		return getValueAsObject(index, type, attributes, null);
	}

	public NObject getValueAsObject(int index, NType type) {
		return getValueAsObject(index, type, EnumSet.noneOf(NAttribute.class), null);
	}

	public long getValueAsDuration(int index, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		LongByReference rValue = new LongByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			// The element is read as 8 bytes of the time-span type and passed through
			// NTypes.toDuration.
			NResult.check(NArrayGetValueAs(getHandle(), index, NTypes.nTimeSpanNativeTypeOf().getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(8)));
			return NTypes.toDuration(rValue.getValue());
		}
	}

	public long getValueAsDuration(int index, EnumSet<NAttribute> attributes) {
		return getValueAsDuration(index, attributes, null);
	}

	public long getValueAsDuration(int index) {
		return getValueAsDuration(index, EnumSet.noneOf(NAttribute.class), null);
	}

	@Override
	public Iterator<Object> iterator() {
		// Every call gives a fresh iterator with its own length snapshot.
		return new ArrayIterator();
	}
}
