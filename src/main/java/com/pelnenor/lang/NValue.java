/*
 * Wraps a native value object so that Java values can be passed to native code and read back.
 * Creation takes one of three routes: the primitive constructors call typed native create
 * functions, fromObject dispatches on a class to arrays, boxed simple types, registered enums,
 * structures and integer types, callbacks, or an opaque pointer wrapper, and fromListener wraps an
 * EventListener as a native callback. Reading goes the other way: toClassInternal takes a native
 * type either from the requested class or from the value itself, then uses the typed to-methods or
 * NValueToValue with a buffer of matching size. Status codes from create and conversion calls pass
 * through NResult.check before any out parameter is read. A handle returned by a create is unref'd
 * in a finally only when wrapping it fails.
 */
package com.pelnenor.lang;

import com.pelnenor.io.NIOTypes;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.CharByReference;
import com.pelnenor.jna.ptr.HNCallbackByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.jna.NComplexData;
import com.pelnenor.lang.jna.NRationalData;
import com.pelnenor.util.NPropertyBag;
import com.pelnenor.util.jna.NGUIDData;
import com.pelnenor.util.jna.NKeyValuePairData;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.Map;
import java.util.UUID;

public class NValue extends NObject {

	static {
		// Binds the native methods declared below to the core library through JNA direct mapping.
		// This must happen before any of them is called, and the static block does it when the
		// class loads.
		Native.register(NValue.class, NCore.NATIVE_LIBRARY);
		// Registers a native type lookup and a handle factory for NValue with NTypeMap. The three
		// classes listed at the end of the call are registered with it.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NValueTypeOf(rhValue);
			}

		}, NValue.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Wraps an existing handle with claimHandle false, whereas the public constructors
				// pass true for the handles they create.
				return new NValue(handle, false);
			}

		}, NArray.class, NAttribute.class, NPropertyBag.class);
		// Maps Map.Entry to the key/value pair structure data class through its own native type
		// lookup.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NKeyValuePairTypeOf(rhValue);
			}

		}, Map.Entry.class, NKeyValuePairData.class);
		// Registers Map.Entry a second time, this time against the name/value pair structure and
		// its separate native type lookup.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NNameValuePairTypeOf(rhValue);
			}

		}, Map.Entry.class, NNameValuePairData.class);
	}

	/**
	 * Each TypeOf function writes a native type handle into its out parameter and returns a status
	 * code. The static block above returns that code unchecked, while nativeTypeOf and
	 * nameValuePairNativeTypeOf check it.
	 */
	private static native int NKeyValuePairTypeOf(HNObjectByReference rhValue);
	private static native int NNameValuePairTypeOf(HNObjectByReference rhValue);

	private static native int NValueTypeOf(HNObjectByReference rhValue);

	/**
	 * Typed create overloads take a buffer holding the raw bits and its byte count in valueSize,
	 * which is 1, 2, 4, 8, 16 or the structure size. Every caller in this class passes null for
	 * the data pointer.
	 */
	private static native int NValueCreate(HNObject typeHandle, ByteByReference rValue, NativeSize valueSize, Pointer data, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreate(HNObject typeHandle, ShortByReference rValue, NativeSize valueSize, Pointer data, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreate(HNObject typeHandle, IntByReference rValue, NativeSize valueSize, Pointer data, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreate(HNObject typeHandle, LongByReference rValue, NativeSize valueSize, Pointer data, int attributes, HNObjectByReference rhValue);
	private static native <E> int NValueCreate(HNObject typeHandle, NStructure<E> rValue, NativeSize valueSize, Pointer data, int attributes, HNObjectByReference rhValue);
	/**
	 * Creates a value around an arbitrary pointer with caller-supplied free, hash and equality
	 * callbacks. fromObject uses it for objects that have no native type, and isWrapper later
	 * recognizes such values by their free callback.
	 */
	private static native int NValueCreateCustomN(Pointer pValue, HNCallback hFree, HNCallback hGetHashCode, HNCallback hEquals, int attributes, HNObjectByReference rhValue);
	/**
	 * Direct create functions, one per built-in scalar kind. The attribute set is always passed as
	 * the int bitmask produced by NTypes.getValue.
	 */
	private static native int NValueCreateFromSByte(byte value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromInt16(short value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromInt32(int value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromInt64(long value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromSingle(float value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromDouble(double value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromBoolean(boolean value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromSSizeType(NativeSize value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromPointer(Pointer value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromResult(int value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromChar(char value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromStringN(HNString value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromObject(HNObject typeHandle, HNObject value, int attributes, HNObjectByReference rhValue);
	private static native int NValueCreateFromCallback(HNObject typeHandle, HNCallback callback, int attributes, HNObjectByReference rhValue);
	/**
	 * Produces a new handle holding the source value converted to another native type. The format
	 * string handle may wrap a null Java string.
	 */
	private static native int NValueChangeType(HNObject srcHandle, HNObject typeHandle, int attributes, HNString format, HNObjectByReference rhValue);

	/**
	 * Read-only accessors for the value's type, attribute bits, free callback, raw data pointer,
	 * byte size and type code.
	 */
	private static native int NValueGetValueType(HNObject handle, HNObjectByReference rhValue);
	private static native int NValueGetAttributes(HNObject handle, IntByReference rValue);
	private static native int NValueGetFree(HNObject handle, HNCallbackByReference rhValue);
	private static native int NValueGetPtr(HNObject handle, PointerByReference rValue);
	private static native int NValueGetSize(HNObject handle, NativeSizeByReference rValue);
	private static native int NValueGetTypeCode(HNObject handle, IntByReference rValue);
	/**
	 * Typed reads into a caller buffer whose size must match the target type. They mirror the
	 * NValueCreate overloads, and toClassInternal, toDuration and the enum and structure paths use
	 * them.
	 */
	private static native int NValueToValue(HNObject handle, HNObject typeHandle, int attributes, HNString format, ByteByReference rValue, NativeSize valueSize);
	private static native int NValueToValue(HNObject handle, HNObject typeHandle, int attributes, HNString format, ShortByReference rValue, NativeSize valueSize);
	private static native int NValueToValue(HNObject handle, HNObject typeHandle, int attributes, HNString format, IntByReference rValue, NativeSize valueSize);
	private static native int NValueToValue(HNObject handle, HNObject typeHandle, int attributes, HNString format, LongByReference rValue, NativeSize valueSize);
	private static native <E> int NValueToValue(HNObject handle, HNObject typeHandle, int attributes, HNString format, NStructure<E> rValue, NativeSize valueSize);
	private static native int NValueToSByte(HNObject handle, int attributes, HNString format, ByteByReference rValue);
	private static native int NValueToInt16(HNObject handle, int attributes, HNString format, ShortByReference rValue);
	private static native int NValueToInt32(HNObject handle, int attributes, HNString format, IntByReference rValue);
	private static native int NValueToInt64(HNObject handle, int attributes, HNString format, LongByReference rValue);
	private static native int NValueToSingle(HNObject handle, int attributes, HNString format, FloatByReference rValue);
	private static native int NValueToDouble(HNObject handle, int attributes, HNString format, DoubleByReference rValue);
	private static native int NValueToBoolean(HNObject handle, int attributes, HNString format, BooleanByReference rValue);
	private static native int NValueToSSizeType(HNObject handle, int attributes, HNString format, NativeSizeByReference rValue);
	private static native int NValueToPointer(HNObject handle, int attributes, HNString format, PointerByReference rValue);
	private static native int NValueToResult(HNObject handle, int attributes, HNString format, IntByReference rValue);
	/**
	 * The A variant reads one byte and the W variant a Java char. toCharacter chooses between them
	 * by NTypes.WCHAR_API.
	 */
	private static native int NValueToCharA(HNObject handle, int attributes, HNString format, ByteByReference rValue);
	private static native int NValueToCharW(HNObject handle, int attributes, HNString format, CharByReference rValue);
	private static native int NValueToString(HNObject handle, int attributes, HNString format, HNStringByReference rhValue);
	private static native int NValueToObject(HNObject handle, HNObject typeHandle, int attributes, HNString format, HNObjectByReference rhValue);

	/**
	 * Shared pattern of the ten scalar create helpers: reject a null attribute set, call the
	 * matching native create, and return the bare handle, which the public constructors then
	 * claim. The handle is read only after its status has passed NResult.check.
	 */
	private static HNObject create(byte value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromSByte(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(short value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromInt16(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(int value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromInt32(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(long value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromInt64(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(float value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromSingle(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(double value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromDouble(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(boolean value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromBoolean(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	/**
	 * A NativeSize is sent to the signed size-type create function.
	 */
	private static HNObject create(NativeSize value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromSSizeType(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(Pointer value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromPointer(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(char value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromChar(value, NTypes.getValue(attributes), rhValue));
		return rhValue.getValue();
	}

	/**
	 * Wraps the listener in a native callback bound to target, then builds a value of the
	 * registered callback type around it, with PROMOTE_VALUE cleared from the attribute bits. The
	 * local callback handle is freed in the outer finally whether creation succeeded or not.
	 */
	private static NValue fromListener(NCallbackTypeReg typeReg, EventListener value, EnumSet<NAttribute> attributes, NObject target) {
		HNCallback c = NTypes.createCallback(typeReg.getCallback(), target, value);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NValueCreateFromCallback(typeReg.getTypeHandle(), c, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				// Once fromHandle has wrapped the handle, nulling hValue stops the finally from
				// unreferencing it. If wrapping throws, the finally releases the handle instead.
				NValue _v = fromHandle(hValue, NValue.class);
				hValue = null;
				return _v;
			} finally {
				unref(hValue);
			}
		} finally {
			NTypes.free(c);
		}
	}

	/**
	 * Dispatch order is: a null value gives null, arrays go to NArray, and an EnumSet of NEnum
	 * constants is treated as its element class. After that come the simple boxed types, then
	 * NObject instances, then registered enum, structure and integer types, then callback types,
	 * and finally an opaque pointer for anything else. autoAttributes is true only from the public
	 * overloads that take no attribute set.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static NValue fromObject(Class<?> cls, Object value, EnumSet<NAttribute> attributes, boolean autoAttributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		if (value == null) {
			return null;
		}
		// Without an explicit class the runtime class drives dispatch, so a Byte and a Short of
		// equal value become different native types.
		if (cls == null) {
			cls = value.getClass();
		}
		if (cls.isArray()) {
			return NArray.fromArray(cls, value, attributes, autoAttributes);
		} else {
			boolean isEnumSet = false;
			// An EnumSet whose element class implements NEnum is dispatched as that enum class and
			// later encoded as a bitmask. For an empty set the complement is used only to find one
			// element whose class names the enum.
			if (EnumSet.class.isAssignableFrom(cls)) {
				EnumSet<?> es = (EnumSet<?>) value;
				// For an enum with no constants, both the set and its complement are empty and
				// next() throws NoSuchElementException.
				Class<?> c = (es.isEmpty() ? EnumSet.complementOf(es) : es).iterator().next().getClass();
				if (NEnum.class.isAssignableFrom(c)) {
					cls = c;
					isEnumSet = true;
				}
			}
			// NTypeMap.isSimple decides whether the boxed-type chain below is tried. A simple
			// class that matches none of its branches falls through to the NObject and registry
			// checks.
			if (NTypeMap.isSimple(cls)) {
				if (cls == Byte.class) {
					return new NValue(((Byte)value).byteValue(), attributes);
				} else if (cls == Short.class) {
					return new NValue(((Short)value).shortValue(), attributes);
				} else if (cls == Integer.class) {
					return new NValue(((Integer)value).intValue(), attributes);
				} else if (cls == Long.class) {
					return new NValue(((Long)value).longValue(), attributes);
				} else if (cls == Float.class) {
					return new NValue(((Float)value).floatValue(), attributes);
				} else if (cls == Double.class) {
					return new NValue(((Double)value).doubleValue(), attributes);
				} else if (cls == Boolean.class) {
					return new NValue(((Boolean)value).booleanValue(), attributes);
				} else if (cls == NativeSize.class) {
					return new NValue((NativeSize)value, attributes);
				} else if (cls == Pointer.class) {
					return new NValue((Pointer)value, attributes);
				} else if (cls == Character.class) {
					return new NValue(((Character)value).charValue(), attributes);
				} else if (cls == String.class) {
					return fromString((String)value, attributes);
				} else if (cls == Date.class) {
					Date date = (Date)value;
					boolean isUTC;
					if (autoAttributes) {
						if (!attributes.contains(NAttribute.GLOBAL)) {
							attributes = attributes.clone();
							attributes.add(NAttribute.GLOBAL);
						}
						isUTC = true;
					} else {
						isUTC = !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL);
					}
					// NTypes.toNativeDate yields the native date-time as a long, which is passed
					// in an 8-byte buffer of the date-time native type with PROMOTE_VALUE cleared.
					long d = NTypes.toNativeDate(date, isUTC);
					HNObjectByReference rhValue = new HNObjectByReference();
					LongByReference rValue = new LongByReference(d);
					NResult.check(NValueCreate(NTypes.nDateTimeNativeTypeOf().getHandle(), rValue, new NativeSize(8), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
					HNObject hValue = rhValue.getValue();
					try {
						NValue _v = fromHandle(hValue, NValue.class);
						hValue = null;
						return _v;
					} finally {
						unref(hValue);
					}
				} else if (cls == NRational.class) {
					NRational rational = (NRational)value;
					HNObjectByReference rhValue = new HNObjectByReference();
					NRationalData r = new NRationalData();
					try {
						r.setObject(rational);
						NResult.check(NValueCreate(NRational.nativeTypeOf().getHandle(), r, new NativeSize(8), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
						HNObject hValue = rhValue.getValue();
						try {
							NValue _v = fromHandle(hValue, NValue.class);
							hValue = null;
							return _v;
						} finally {
							unref(hValue);
						}
					} finally {
						r.dispose();
					}
				} else if (cls == NComplex.class) {
					NComplex complex = (NComplex)value;
					HNObjectByReference rhValue = new HNObjectByReference();
					NComplexData c = new NComplexData();
					try {
						c.setObject(complex);
						NResult.check(NValueCreate(NComplex.nativeTypeOf().getHandle(), c, new NativeSize(16), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
						HNObject hValue = rhValue.getValue();
						try {
							NValue _v = fromHandle(hValue, NValue.class);
							hValue = null;
							return _v;
						} finally {
							unref(hValue);
						}
					} finally {
						c.dispose();
					}
				} else if (cls == UUID.class) {
					UUID uuid = (UUID)value;
					HNObjectByReference rhValue = new HNObjectByReference();
					NGUIDData u = new NGUIDData();
					try {
						u.setObject(uuid);
						NResult.check(NValueCreate(NTypes.nGuidNativeTypeOf().getHandle(), u, new NativeSize(16), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
						HNObject hValue = rhValue.getValue();
						try {
							NValue _v = fromHandle(hValue, NValue.class);
							hValue = null;
							return _v;
						} finally {
							unref(hValue);
						}
					} finally {
						u.dispose();
					}
				}
			}
			// A native object whose type code is VALUE or ARRAY already is a value, so its handle
			// is rewrapped as NValue instead of being boxed a second time. Any other native object
			// is boxed under its own native type through the NType overload.
			if (NObject.class.isAssignableFrom(cls)) {
				NObject obj = (NObject)value;
				NType nativeType = obj.getNativeType();
				if (nativeType.getTypeCode() == NTypeCode.VALUE || nativeType.getTypeCode() == NTypeCode.ARRAY) {
					return fromHandle(obj.getHandle(), false, false, NValue.class);
				} else {
					return fromObject(nativeType, obj, attributes, autoAttributes);
				}
			} else {
				// For every other class the registry supplies a native type. Only types that are
				// neither handles nor primitives take the typed create path below. A class with no
				// registration falls to the opaque pointer branch.
				NTypeReg typeReg = NTypeMap.get(cls);
				NType nativeType = typeReg == null ? null : fromHandle(typeReg.getTypeHandle(), false, true, NType.class);
				if (typeReg != null && !nativeType.isHandle() && !nativeType.isPrimitive()) {
					HNObjectByReference rhValue = new HNObjectByReference();
					if (nativeType.isEnum()) {
						// The enum's int comes from NIOTypes for ByteOrder, from the set bitmask
						// for an EnumSet, and from getValue for a single NEnum constant. It is
						// then created in a 4-byte buffer.
						int e = cls == ByteOrder.class
								? NIOTypes.getValue((ByteOrder)value)
								: isEnumSet ? NTypes.getValue((EnumSet<?>)value) : ((NEnum)value).getValue();
						// SINGLE_VALUE marks whether the int is one constant. It is removed for a
						// set and added for a lone constant of a flags enum, matching how
						// toClassInternal picks the set getter or the single getter. Either change
						// is made on a clone of the attribute set.
						if (isEnumSet) {
							if (attributes.contains(NAttribute.SINGLE_VALUE)) {
								attributes = attributes.clone();
								attributes.remove(NAttribute.SINGLE_VALUE);
							}
						} else if (nativeType.isFlagsEnum() && !attributes.contains(NAttribute.SINGLE_VALUE)) {
							attributes = attributes.clone();
							attributes.add(NAttribute.SINGLE_VALUE);
						}
						IntByReference rValue = new IntByReference(e);
						NResult.check(NValueCreate(nativeType.getHandle(), rValue, new NativeSize(4), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
					} else if (nativeType.isStruct()) {
						// Structures are built by instantiating the registered data class
						// reflectively. Any instantiation or access failure surfaces as a
						// RuntimeException.
						NStructureReg structureTypeReg = (NStructureReg) typeReg;
						NStructure<?> struct = null;
						try {
							struct = (NStructure) structureTypeReg.getDataClass().newInstance();
						} catch (InstantiationException e) {
							throw new RuntimeException(e);
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						}
						// setObject fills the structure from the Java value, and its byte size
						// becomes valueSize. disposeContent runs right after the create call and
						// dispose runs in the outer finally, so both run even when NValueCreate
						// fails.
						try {
							((NStructure) struct).setObject(value);
							try {
								NResult.check(NValueCreate(nativeType.getHandle(), struct, new NativeSize(struct.size()), null, NTypes.getValue(attributes), rhValue));
							} finally {
								struct.disposeContent();
							}
						} finally {
							struct.dispose();
						}
					} else {
						// Remaining registered types are integer wrappers, and the root type code
						// selects the buffer width. An unsigned root is accepted only for a
						// sign-neutral type: a sign-neutral type rooted at UINT_16 reads
						// NShortType and creates with a 2-byte buffer, while a non-neutral UINT_16
						// type throws UnsupportedOperationException.
						NTypeCode rootTypeCode = nativeType.getRootTypeCode();
						boolean isSignNeutral = nativeType.isSignNeutral();
						if (rootTypeCode == NTypeCode.SBYTE || (isSignNeutral && rootTypeCode == NTypeCode.BYTE)) {
							ByteByReference rValue = new ByteByReference(((NByteType)value).getValue());
							NResult.check(NValueCreate(nativeType.getHandle(), rValue, new NativeSize(1), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
						} else if (rootTypeCode == NTypeCode.INT_16 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_16)) {
							ShortByReference rValue = new ShortByReference(((NShortType)value).getValue());
							NResult.check(NValueCreate(nativeType.getHandle(), rValue, new NativeSize(2), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
						} else if (rootTypeCode == NTypeCode.INT_32 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_32)) {
							IntByReference rValue = new IntByReference(((NIntType)value).getValue());
							NResult.check(NValueCreate(nativeType.getHandle(), rValue, new NativeSize(4), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
						} else if (rootTypeCode == NTypeCode.INT_64 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_64)) {
							LongByReference rValue = new LongByReference(((NLongType)value).getValue());
							NResult.check(NValueCreate(nativeType.getHandle(), rValue, new NativeSize(8), null, NTypes.getValue(attributes) & ~NAttribute.PROMOTE_VALUE.getValue(), rhValue));
						} else {
							throw new UnsupportedOperationException("Unexpected native type class");
						}
					}
					// The enum, structure and integer branches all leave their handle in rhValue,
					// which is wrapped here with the same release-on-failure rule.
					HNObject hValue = rhValue.getValue();
					try {
						NValue _v = fromHandle(hValue, NValue.class);
						hValue = null;
						return _v;
					} finally {
						unref(hValue);
					}
				} else if (typeReg != null && nativeType.isCallback()) {
					return fromListener((NCallbackTypeReg)typeReg, (EventListener)value, attributes, null);
				} else {
					// Any other object is wrapped as an opaque pointer with custom free/hash/equals callbacks
					Pointer pValue = NTypes.getPointerForObject(value);
					// The object is registered with NTypes to get a pointer. Callbacks built from
					// NTypes' pointer free, hash and equals procedures let native code manage and
					// compare that pointer.
					try {
						HNCallback hFree = null;
						HNCallback hGetHashCode = null;
						HNCallback hEquals = null;
						try {
							hFree = NTypes.createCallback(NTypes.getPointerFreeProc(), null);
							hGetHashCode = NTypes.createCallback(NTypes.getPointerGetHashCodeProc(), null);
							hEquals = NTypes.createCallback(NTypes.getPointerEqualsProc(), null);
							HNObjectByReference rhValue = new HNObjectByReference();
							NResult.check(NValueCreateCustomN(pValue, hFree, hGetHashCode, hEquals, NTypes.getValue(attributes), rhValue));
							// After a successful create pValue is nulled, so the outer finally
							// hands freeObjectPointer null instead of the pointer the native value
							// now holds. If creation fails, the pointer is released there.
							pValue = null;
							HNObject hValue = rhValue.getValue();
							try {
								NValue _v = fromHandle(hValue, NValue.class);
								hValue = null;
								return _v;
							} finally {
								unref(hValue);
							}
						} finally {
							// The three local callback handles are freed whether or not creation
							// succeeded.
							NTypes.free(hFree);
							NTypes.free(hGetHashCode);
							NTypes.free(hEquals);
						}
					} finally {
						NTypes.freeObjectPointer(pValue);
					}
				}
			}
		}
	}

	/**
	 * Boxes an NObject under the given native type. With autoAttributes, a registered value gets
	 * CACHE added on a cloned set; the explicit-attribute overloads pass the set unchanged. A null
	 * value is not rejected here and goes to toHandle as it is.
	 */
	private static NValue fromObject(NType type, NObject value, EnumSet<NAttribute> attributes, boolean autoAttributes) {
		if (type == null) {
			throw new NullPointerException("type");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		if (autoAttributes && value != null && value.isRegistered() && !attributes.contains(NAttribute.CACHE)) {
			attributes = attributes.clone();
			attributes.add(NAttribute.CACHE);
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromObject(type.getHandle(), toHandle(value), NTypes.getValue(attributes), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue _v = fromHandle(hValue, true, false, NValue.class);
			hValue = null;
			return _v;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Looks up a registration for the listener's runtime class. A missing registration gives
	 * IllegalArgumentException, and one that is not a callback registration fails the cast. A null
	 * listener yields null before any lookup.
	 */
	public static NValue fromListener(EventListener value, EnumSet<NAttribute> attributes, NObject target) {
		if (value == null) {
			return null;
		}
		Class<?> cls = value.getClass();
		@SuppressWarnings("rawtypes")
		NTypeReg typeReg = NTypeMap.get(cls);
		if (typeReg == null) {
			throw new IllegalArgumentException("No native callback type found for the specified listener class");
		}
		return fromListener((NCallbackTypeReg)typeReg, value, attributes, target);
	}

	/**
	 * The overloads without an attribute set pass an empty one, and those without a target pass
	 * null.
	 */
	public static NValue fromListener(EventListener value, NObject target) {
		return fromListener(value, EnumSet.noneOf(NAttribute.class), target);
	}

	public static NValue fromListener(EventListener value, EnumSet<NAttribute> attributes) {
		return fromListener(value, attributes, null);
	}

	public static NValue fromListener(EventListener value) {
		return fromListener(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Wraps the native type of values as an NType, releasing the raw type handle only if wrapping
	 * fails.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType _v = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return _v;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Same pattern as nativeTypeOf for the name/value pair native type.
	 */
	public static NType nameValuePairNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NNameValuePairTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType _v = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return _v;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Overloads that take an attribute set pass autoAttributes false. Those without one pass an
	 * empty set with autoAttributes true, which turns on the GLOBAL default for dates and adds
	 * CACHE for registered native objects.
	 */
	public static NValue fromObject(Object value, EnumSet<NAttribute> attributes) {
		return fromObject(null, value, attributes, false);
	}

	public static NValue fromObject(Object value) {
		return fromObject(null, value, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Dispatch uses cls instead of value.getClass(), so a value can be boxed under a declared
	 * class that NTypeMap knows.
	 */
	public static <E> NValue fromClass(Class<E> cls, E value, EnumSet<NAttribute> attributes) {
		return fromObject(cls, value, attributes, false);
	}

	public static <E> NValue fromClass(Class<E> cls, E value) {
		return fromObject(cls, value, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Wraps an int status code as a native result value; the handle is released only if wrapping
	 * fails.
	 */
	public static NValue fromResult(int value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueCreateFromResult(value, NTypes.getValue(attributes), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue _v = fromHandle(hValue, true, false, NValue.class);
			hValue = null;
			return _v;
		} finally {
			unref(hValue);
		}
	}

	public static NValue fromResult(int value) {
		return fromResult(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * The Java string is held in an NStringWrapper for the native call. try-with-resources closes
	 * the wrapper after the handle has been wrapped or released.
	 */
	public static NValue fromString(String value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		try (NStringWrapper val = new NStringWrapper(value)) {
			NResult.check(NValueCreateFromStringN(val.getHandle(), NTypes.getValue(attributes), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NValue _v = fromHandle(hValue, true, false, NValue.class);
				hValue = null;
				return _v;
			} finally {
				unref(hValue);
			}
		}
	}

	public static NValue fromString(String value) {
		return fromString(value, EnumSet.noneOf(NAttribute.class));
	}

	public static NValue fromObject(NType type, NObject value, EnumSet<NAttribute> attributes) {
		return fromObject(type, value, attributes, false);
	}

	public static NValue fromObject(NType type, NObject value) {
		return fromObject(type, value, EnumSet.noneOf(NAttribute.class), true);
	}

	/**
	 * Converts the Java duration with NTypes.toNativeDuration and stores it as an 8-byte time-span
	 * value. toDuration reads it back with NTypes.toDuration.
	 */
	public static NValue fromDuration(long value, EnumSet<NAttribute> attributes) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		LongByReference rValue = new LongByReference(NTypes.toNativeDuration(value));
		NResult.check(NValueCreate(NTypes.nTimeSpanNativeTypeOf().getHandle(), rValue, new NativeSize(8), null, NTypes.getValue(attributes), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NValue _v = fromHandle(hValue, true, false, NValue.class);
			hValue = null;
			return _v;
		} finally {
			unref(hValue);
		}
	}

	public static NValue fromDuration(long value) {
		return fromDuration(value, EnumSet.noneOf(NAttribute.class));
	}

	/**
	 * Asks native code for a converted copy as a new value. type and attributes must be non-null,
	 * while srcValue goes through toHandle and format is wrapped as it is, null included.
	 */
	public static NValue changeType(NValue srcValue, NType type, EnumSet<NAttribute> attributes, String format) {
		if (type == null) {
			throw new NullPointerException("type");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		try (NStringWrapper f = new NStringWrapper(format)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NValueChangeType(toHandle(srcValue), type.getHandle(), NTypes.getValue(attributes), f.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NValue _v = fromHandle(hValue, true, false, NValue.class);
				hValue = null;
				return _v;
			} finally {
				unref(hValue);
			}
		}
	}

	public static NValue changeType(NValue srcValue, NType type, EnumSet<NAttribute> attributes) {
		return changeType(srcValue, type, attributes, null);
	}

	public static NValue changeType(NValue srcValue, NType type) {
		return changeType(srcValue, type, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Returns null for a null value and otherwise converts with the value's own attributes.
	 */
	public static Object toObject(NValue value) {
		if (value == null) {
			return null;
		} else {
			return value.toObject();
		}
	}

	/**
	 * Wraps an existing handle. The public constructors below all pass a handle fresh from a
	 * create helper with claimHandle true.
	 */
	protected NValue(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Each constructor without an attribute set delegates with an empty one; the attributed form
	 * then calls the matching create helper.
	 */
	public NValue(byte value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(byte value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(short value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(short value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(int value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(int value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(long value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(long value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(float value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(float value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(double value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(double value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(boolean value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(boolean value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(NativeSize value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(NativeSize value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(Pointer value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(Pointer value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	public NValue(char value) {
		this(value, EnumSet.noneOf(NAttribute.class));
	}

	public NValue(char value, EnumSet<NAttribute> attributes) {
		this(create(value, attributes), true);
	}

	/**
	 * cls may be null, meaning the value's own type decides. Wrapped Java objects are unwrapped
	 * first. Then simple native types are read through the typed to-methods, object types through
	 * toObject, and registered enums, structures and integer types through NValueToValue. If
	 * nothing matched, an NValue for this handle is returned.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Object toClassInternal(Class<?> cls, EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		Object value = null;
		// A value created by the opaque pointer path in fromObject is recognized by its free
		// callback and turned back into the original Java object. cls.cast throws
		// ClassCastException when the types differ.
		if (isWrapper()) {
			value = NTypes.getObjectFromPointer(toPointer());
			if (cls != null) {
				value = cls.cast(value);
			}
		}
		// A null here also covers a wrapper whose pointer maps back to null; such a value then
		// goes through the type-driven conversion below.
		if (value == null) {
			NType nativeType;
			if (cls != null) {
				// The requested class is mapped to a native type. A class with no native
				// counterpart fails with ClassCastException before any native read.
				nativeType = NType.toNativeType(cls, attributes, false);
				if (nativeType == null) {
					throw new ClassCastException("No native type corresponding to the specified cls exists");
				}
			} else {
				nativeType = getValueType();
			}
			if (NTypeMap.isSimple(nativeType)) {
				// Exact mode applies when a class was requested or the value carries SIGN_NEUTRAL.
				// In exact mode an unsigned type is read at its own width and widened by a Java
				// cast, which sign-extends, so a byte read as -1 becomes the short -1. Otherwise
				// native code converts straight to the next wider signed type so the whole
				// unsigned range fits.
				boolean exactType = cls != null || getAttributes().contains(NAttribute.SIGN_NEUTRAL);
				switch (nativeType.getTypeCode()) {
				case BYTE:
					value = exactType ? (short)toByte(attributes, format) : toShort(attributes, format);
					break;
				case SBYTE:
					value = toByte(attributes, format);
					break;
				case UINT_16:
					value = exactType ? (int)toShort(attributes, format) : toInteger(attributes, format);
					break;
				case INT_16:
					value = toShort(attributes, format);
					break;
				case UINT_32:
					value = exactType ? (long)toInteger(attributes, format) : toLong(attributes, format);
					break;
				case INT_32:
					value = toInteger(attributes, format);
					break;
				// UINT_64 has no wider Java integer type, so it is read as a long in both modes.
				case UINT_64:
					value = toLong(attributes, format);
					break;
				case INT_64:
					value = toLong(attributes, format);
					break;
				case SINGLE:
					value = toFloat(attributes, format);
					break;
				case DOUBLE:
					value = toDouble(attributes, format);
					break;
				case BOOLEAN:
					value = toBoolean(attributes, format);
					break;
				// SIZE_TYPE and SSIZE_TYPE both go through toNativeSize, which uses the signed
				// size conversion.
				case SIZE_TYPE:
					value = toNativeSize(attributes, format);
					break;
				case SSIZE_TYPE:
					value = toNativeSize(attributes, format);
					break;
				case POINTER:
					value = toPointer(attributes, format);
					break;
				case RESULT:
					value = toResult(attributes, format);
					break;
				case ACHAR:
				case WCHAR:
					value = toCharacter(attributes, format);
					break;
				case STRING:
					value = toString(attributes, format);
					break;
				// TIME_SPAN returns the raw native long, without the NTypes.toDuration conversion
				// that toDuration applies.
				case TIME_SPAN:
					value = toLong(attributes, format);
					break;
				// Reads the 8-byte native date-time and converts it with the same UTC rule as
				// fromObject's explicit-attribute case: GLOBAL present and LOCAL absent. There is
				// no autoAttributes default on this side.
				case DATE_TIME:
					LongByReference rDT = new LongByReference();
					try (NStringWrapper dtf = new NStringWrapper(format)) {
						NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), dtf.getHandle(), rDT, new NativeSize(8)));
						value = NTypes.toDate(rDT.getValue(), !attributes.contains(NAttribute.LOCAL) && attributes.contains(NAttribute.GLOBAL));
					}
					break;
				// URATIONAL is read through NRational's native type rather than nativeType, so the
				// result is an NRational object.
				case URATIONAL:
					NRationalData ur = new NRationalData();
					try (NStringWrapper urf = new NStringWrapper(format)) {
						NResult.check(NValueToValue(getHandle(), NRational.nativeTypeOf().getHandle(), NTypes.getValue(attributes), urf.getHandle(), ur, new NativeSize(8)));
						value = ur.getObject();
					}
					break;
				case RATIONAL:
					NRationalData r = new NRationalData();
					try (NStringWrapper rf = new NStringWrapper(format)) {
						NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), rf.getHandle(), r, new NativeSize(8)));
						value = r.getObject();
					}
					break;
				case COMPLEX:
					NComplexData c = new NComplexData();
					try (NStringWrapper cf = new NStringWrapper(format)) {
						NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), cf.getHandle(), c, new NativeSize(16)));
						value = c.getObject();
					}
					break;
				case GUID:
					NGUIDData guid = new NGUIDData();
					try (NStringWrapper guidf = new NStringWrapper(format)) {
						NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), guidf.getHandle(), guid, new NativeSize(16)));
						value = guid.getObject();
					}
					break;
				// Other simple codes leave value null and drop through to the object and registry
				// lookups below.
				default:
					break;
				}
			}
			if (value == null) {
				// Object types convert through toObject under the chosen native type.
				if (nativeType.isObject()) {
					value = toObject(nativeType, attributes, format);
				} else if (!nativeType.isHandle()) {
					// Looks up a registration by the native type pointer and the requested class.
					// If the registration names a different type handle, that registered type is
					// used for the read.
					NTypeReg typeReg = NTypeMap.get(nativeType.getHandle().getPointer(), cls);
					if (typeReg != null) {
						if (!nativeType.getHandle().equals(typeReg.getTypeHandle())) {
							nativeType = fromHandle(typeReg.getTypeHandle(), false, true, NType.class);
						}
						if (nativeType.isEnum()) {
							IntByReference rV = new IntByReference();
							try (NStringWrapper f = new NStringWrapper(format)) {
								NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rV, new NativeSize(4)));
								int v = rV.getValue();
								// ByteOrder is decoded through NIOTypes. Other enums go through a
								// reflective static getter: the set getter for a flags enum read
								// without SINGLE_VALUE, otherwise the single getter. Any
								// reflection failure is rethrown as a RuntimeException.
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
										throw new RuntimeException(e);
									} catch (IllegalArgumentException e) {
										throw new RuntimeException(e);
									} catch (InvocationTargetException e) {
										throw new RuntimeException(e);
									}
								}
							}
						} else if (nativeType.isStruct()) {
							// Mirrors the structure create path. A reflectively built instance is
							// filled by NValueToValue and getObject builds the Java value;
							// disposeContent and then dispose run even if the read fails.
							NStructureReg structureTypeReg = (NStructureReg) typeReg;
							NStructure<?> struct = null;
							try {
								struct = (NStructure) structureTypeReg.getDataClass().newInstance();
							} catch (InstantiationException e) {
								throw new RuntimeException(e);
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							}
							try (NStringWrapper f = new NStringWrapper(format)) {
								NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), struct, new NativeSize(struct.size())));
								try {
									value = struct.getObject();
								} finally {
									struct.disposeContent();
								}
							} finally {
								struct.dispose();
							}
						} else {
							// Integer wrappers are read at the width of their root type code, with
							// unsigned roots allowed only for sign-neutral types. The result is a
							// boxed Byte, Short, Integer or Long.
							NTypeCode rootTypeCode = nativeType.getRootTypeCode();
							boolean isSignNeutral = nativeType.isSignNeutral();
							try (NStringWrapper f = new NStringWrapper(format)) {
								if (rootTypeCode == NTypeCode.SBYTE || (isSignNeutral && rootTypeCode == NTypeCode.BYTE)) {
									ByteByReference rValue = new ByteByReference();
									NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(1)));
									value = rValue.getValue();
								} else if (rootTypeCode == NTypeCode.INT_16 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_16)) {
									ShortByReference rValue = new ShortByReference();
									NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(2)));
									value = rValue.getValue();
								} else if (rootTypeCode == NTypeCode.INT_32 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_32)) {
									IntByReference rValue = new IntByReference();
									NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(4)));
									value = rValue.getValue();
								} else if (rootTypeCode == NTypeCode.INT_64 || (isSignNeutral && rootTypeCode == NTypeCode.UINT_64)) {
									LongByReference rValue = new LongByReference();
									NResult.check(NValueToValue(getHandle(), nativeType.getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(8)));
									value = rValue.getValue();
								} else {
									throw new UnsupportedOperationException("Unexpected native type class");
								}
							}
						}
					}
				}
			}
			// When no branch produced a value, an NValue wrapping this same handle is returned.
			if (value == null) {
				value = fromHandle(getHandle(), false, false, NValue.class);
			}
		}
		return value;
	}

	/**
	 * Wraps the native type of the stored value. toClassInternal uses it when no class is
	 * requested.
	 */
	public final NType getValueType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NValueGetValueType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType _v = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return _v;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Decodes the native attribute bitmask into a new EnumSet through NAttribute.getSet.
	 */
	public final EnumSet<NAttribute> getAttributes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NValueGetAttributes(getHandle(), rValue));
		return NAttribute.getSet(rValue.getValue());
	}

	/**
	 * True when the value's free callback is the pointer free procedure that fromObject installs
	 * for opaque objects. The callback handle read here is freed before returning.
	 */
	public final boolean isWrapper() {
		HNCallbackByReference rhValue = new HNCallbackByReference();
		NResult.check(NValueGetFree(getHandle(), rhValue));
		HNCallback hValue = rhValue.getValue();
		try {
			return NTypes.isPointerFreeProc(hValue);
		} finally {
			NTypes.free(hValue);
		}
	}

	/**
	 * Returns the raw pointer to the value's data as reported by native code.
	 */
	public final Pointer ptr() {
		PointerByReference rValue = new PointerByReference();
		NResult.check(NValueGetPtr(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * The native byte size, widened from NativeSize to long.
	 */
	public final long size() {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NValueGetSize(getHandle(), rValue));
		return rValue.getValue().longValue();
	}

	public final NTypeCode getTypeCode() {
		IntByReference rValue = new IntByReference();
		NResult.check(NValueGetTypeCode(getHandle(), rValue));
		return NTypeCode.get(rValue.getValue());
	}

	/**
	 * Converts using the value's stored attributes, with no target class and no format.
	 */
	public final Object toObject() {
		return toClassInternal(null, getAttributes(), null);
	}

	/**
	 * cls must be non-null. The result of toClassInternal is cast, so a fallback NValue or a boxed
	 * integer of another type throws ClassCastException.
	 */
	public final <E> E toClass(Class<E> cls, EnumSet<NAttribute> attributes, String format) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		return cls.cast(toClassInternal(cls, attributes, format));
	}

	public final <E> E toClass(Class<E> cls, EnumSet<NAttribute> attributes) {
		return toClass(cls, attributes, null);
	}

	public final <E> E toClass(Class<E> cls) {
		return toClass(cls, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * The scalar readers share one pattern. They reject null attributes, wrap the format (null
	 * allowed) for the call, and return the out parameter once the status passes NResult.check.
	 * Overloads without an attribute set pass an empty set and a null format.
	 */
	public final byte toByte(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		ByteByReference rValue = new ByteByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToSByte(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public final byte toByte(EnumSet<NAttribute> attributes) {
		return toByte(attributes, null);
	}

	public final byte toByte() {
		return toByte(EnumSet.noneOf(NAttribute.class), null);
	}

	public final short toShort(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		ShortByReference rValue = new ShortByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToInt16(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public final short toShort(EnumSet<NAttribute> attributes) {
		return toShort(attributes, null);
	}

	public final short toShort() {
		return toShort(EnumSet.noneOf(NAttribute.class), null);
	}

	public final int toInteger(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		IntByReference rValue = new IntByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToInt32(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public final int toInteger(EnumSet<NAttribute> attributes) {
		return toInteger(attributes, null);
	}

	public final int toInteger() {
		return toInteger(EnumSet.noneOf(NAttribute.class), null);
	}

	public final long toLong(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		LongByReference rValue = new LongByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToInt64(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public final long toLong(EnumSet<NAttribute> attributes) {
		return toLong(attributes, null);
	}

	public final long toLong() {
		return toLong(EnumSet.noneOf(NAttribute.class), null);
	}

	public final float toFloat(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		FloatByReference rValue = new FloatByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToSingle(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public final float toFloat(EnumSet<NAttribute> attributes) {
		return toFloat(attributes, null);
	}

	public final float toFloat() {
		return toFloat(EnumSet.noneOf(NAttribute.class), null);
	}

	public final double toDouble(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		DoubleByReference rValue = new DoubleByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToDouble(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public final double toDouble(EnumSet<NAttribute> attributes) {
		return toDouble(attributes, null);
	}

	public final double toDouble() {
		return toDouble(EnumSet.noneOf(NAttribute.class), null);
	}

	public final boolean toBoolean(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		BooleanByReference rValue = new BooleanByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToBoolean(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public final boolean toBoolean(EnumSet<NAttribute> attributes) {
		return toBoolean(attributes, null);
	}

	public final boolean toBoolean() {
		return toBoolean(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * The read always uses the signed size conversion, whichever size type is stored.
	 */
	public final NativeSize toNativeSize(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		NativeSizeByReference rValue = new NativeSizeByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToSSizeType(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public final NativeSize toNativeSize(EnumSet<NAttribute> attributes) {
		return toNativeSize(attributes, null);
	}

	public final NativeSize toNativeSize() {
		return toNativeSize(EnumSet.noneOf(NAttribute.class), null);
	}

	public final Pointer toPointer(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		PointerByReference rValue = new PointerByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToPointer(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public final Pointer toPointer(EnumSet<NAttribute> attributes) {
		return toPointer(attributes, null);
	}

	public final Pointer toPointer() {
		return toPointer(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Reads the value as an int status code, the counterpart of fromResult.
	 */
	public final int toResult(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		IntByReference rValue = new IntByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToResult(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
			return rValue.getValue();
		}
	}

	public final int toResult(EnumSet<NAttribute> attributes) {
		return toResult(attributes, null);
	}

	public final int toResult() {
		return toResult(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * With WCHAR_API the char is read directly. Otherwise one byte is read, decoded with the
	 * default encoding, and the first char of the result is returned.
	 */
	public final char toCharacter(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		if (NTypes.WCHAR_API) {
			CharByReference rValue = new CharByReference();
			try (NStringWrapper f = new NStringWrapper(format)) {
				NResult.check(NValueToCharW(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
				return rValue.getValue();
			}
		} else {
			ByteByReference rValue = new ByteByReference();
			try (NStringWrapper f = new NStringWrapper(format)) {
				NResult.check(NValueToCharA(getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue));
				return NTypes.fromDefaultEncoding(new byte [] {rValue.getValue()})[0];
			}
		}
	}

	public final char toCharacter(EnumSet<NAttribute> attributes) {
		return toCharacter(attributes, null);
	}

	public final char toCharacter() {
		return toCharacter(EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * The native string handle is converted to a Java String and then freed in a finally, so it is
	 * freed even if conversion throws.
	 */
	public final String toString(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNStringByReference rhValue = new HNStringByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToString(getHandle(), NTypes.getValue(attributes), f.getHandle(), rhValue));
			HNString hValue = rhValue.getValue();
			try {
				return NTypes.toString(hValue);
			} finally {
				NTypes.free(hValue);
			}
		}
	}

	public final String toString(EnumSet<NAttribute> attributes) {
		return toString(attributes, null);
	}

	/**
	 * Converts to a native object of the given type. The CACHE attribute is forwarded as
	 * fromHandle's third argument, and the new handle is released only if wrapping fails.
	 */
	public final NObject toObject(NType type, EnumSet<NAttribute> attributes, String format) {
		if (type == null) {
			throw new NullPointerException("type");
		}
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToObject(getHandle(), type.getHandle(), NTypes.getValue(attributes), f.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NObject _v = fromHandle(hValue, true, attributes.contains(NAttribute.CACHE), NObject.class);
				hValue = null;
				return _v;
			} finally {
				unref(hValue);
			}
		}
	}

	public final NObject toObject(NType type, EnumSet<NAttribute> attributes) {
		return toObject(type, attributes, null);
	}

	public final NObject toObject(NType type) {
		return toObject(type, EnumSet.noneOf(NAttribute.class), null);
	}

	/**
	 * Reads the value as an 8-byte native time-span and converts it with NTypes.toDuration, the
	 * counterpart of fromDuration.
	 */
	public final long toDuration(EnumSet<NAttribute> attributes, String format) {
		if (attributes == null) {
			throw new NullPointerException("attributes");
		}
		LongByReference rValue = new LongByReference();
		try (NStringWrapper f = new NStringWrapper(format)) {
			NResult.check(NValueToValue(getHandle(), NTypes.nTimeSpanNativeTypeOf().getHandle(), NTypes.getValue(attributes), f.getHandle(), rValue, new NativeSize(8)));
			return NTypes.toDuration(rValue.getValue());
		}
	}

	public final long toDuration(EnumSet<NAttribute> attributes) {
		return toDuration(attributes, null);
	}

	public final long toDuration() {
		return toDuration(EnumSet.noneOf(NAttribute.class), null);
	}

}
