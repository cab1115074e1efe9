package com.pelnenor.lang;

import com.pelnenor.io.NIOTypes;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.HNCallbackByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.util.NSimpleReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers shared by the wrappers: native strings, callbacks, Java objects pinned behind
 * opaque pointers, enum sets, encodings, dates, durations and the built-in native types.
 */
public final class NTypes {

	/**
	 * Maps the owner object of an event to the object that the listener sees as the source.
	 */
	public interface TargetTransform {
		Object transform(NObject target);
	}

	/**
	 * The parameter of a listener callback. Equal parameters (same target, transform class and
	 * an equal listener) pin to the same pointer, so a new callback for the same listener
	 * matches the registered one.
	 */
	public static final class CallbackParam {
		private final NObject target;
		private final TargetTransform transform;
		private final NSimpleReadOnlyCollection.ItemsToArray itemsToArray;
		private final EventListener listener;

		CallbackParam(NObject target, TargetTransform transform, NSimpleReadOnlyCollection.ItemsToArray itemsToArray, EventListener listener) {
			this.target = target;
			this.transform = transform;
			this.itemsToArray = itemsToArray;
			this.listener = listener;
		}

		public Object getListener() {
			return listener;
		}

		public NSimpleReadOnlyCollection.ItemsToArray getItemsToArray() {
			return itemsToArray;
		}

		/**
		 * The stored target, or hObject wrapped as cls when none was stored; then the transform,
		 * if any, is applied.
		 */
		public <T extends NObject> Object getTarget(HNObject hObject, Class<T> cls) {
			NObject obj = target != null ? target : NObject.fromHandle(hObject, false, true, cls);
			return transform != null ? transform.transform(obj) : obj;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CallbackParam)) {
				return false;
			}
			CallbackParam other = (CallbackParam) obj;
			return target == other.target && transformClass() == other.transformClass()
					&& (listener == null ? other.listener == null : listener.equals(other.listener));
		}

		@Override
		public int hashCode() {
			return 31 * (31 * System.identityHashCode(target) + System.identityHashCode(transformClass()))
					+ (listener == null ? 0 : listener.hashCode());
		}

		private Class<?> transformClass() {
			return transform == null ? null : transform.getClass();
		}
	}

	/**
	 * A Java object pinned behind an opaque pointer, with its pin count.
	 */
	private static final class Pin {
		final Object obj;
		final Pointer pointer;
		int count;

		Pin(Object obj, Pointer pointer) {
			this.obj = obj;
			this.pointer = pointer;
		}
	}

	private static final Map<Object, Pin> pinsByObject = new HashMap<Object, Pin>();
	private static final Map<Pointer, Pin> pinsByPointer = new HashMap<Pointer, Pin>();
	private static long lastPinId;

	public interface PointerFreeProc extends NCallback {
		int invoke(Pointer ptr, Pointer pParam);
	}

	public interface PointerGetHashCodeProc extends NCallback {
		int invoke(Pointer ptr, Pointer rValue, Pointer pParam);
	}

	public interface PointerEqualsProc extends NCallback {
		int invoke(Pointer ptr, Pointer other, Pointer rResult, Pointer pParam);
	}

	private static final PointerFreeProc POINTER_FREE_PROC = new PointerFreeProc() {
		@Override
		public int invoke(Pointer ptr, Pointer pParam) {
			try {
				freeObjectPointer(ptr);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static final PointerGetHashCodeProc POINTER_GET_HASH_CODE_PROC = new PointerGetHashCodeProc() {
		@Override
		public int invoke(Pointer ptr, Pointer rValue, Pointer pParam) {
			try {
				Object obj = getObjectFromPointer(ptr);
				rValue.setInt(0, obj == null ? 0 : obj.hashCode());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static final PointerEqualsProc POINTER_EQUALS_PROC = new PointerEqualsProc() {
		@Override
		public int invoke(Pointer ptr, Pointer other, Pointer rResult, Pointer pParam) {
			try {
				Object obj = getObjectFromPointer(ptr);
				Object otherObj = getObjectFromPointer(other);
				rResult.setInt(0, (obj == null ? otherObj == null : obj.equals(otherObj)) ? 1 : 0);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static Pointer pointerFreeProcFunction;

	public static final boolean WCHAR_API = true;

	static {
		Native.register(NTypes.class, NCore.NATIVE_LIBRARY);
		// NIOTypes registers java.nio.ByteOrder as a native enum.
		NTypeMap.ensureInit(NIOTypes.class);
	}

	private static native int NStringFreeArray(Pointer arhValues, int count);

	private static native int NCallbackCreate(NCallback callback, Pointer pParam, NCallback freeParam, HNCallbackByReference rhValue);

	private static native int NCallbackFree(HNCallback hCallback);

	private static native int NCallbackGetFunction(HNCallback hCallback, PointerByReference rValue);

	private static native int NInt8TypeOf(HNObjectByReference rhValue);

	private static native int NInt16TypeOf(HNObjectByReference rhValue);

	private static native int NInt32TypeOf(HNObjectByReference rhValue);

	private static native int NInt64TypeOf(HNObjectByReference rhValue);

	private static native int NSingleTypeOf(HNObjectByReference rhValue);

	private static native int NDoubleTypeOf(HNObjectByReference rhValue);

	private static native int NBooleanTypeOf(HNObjectByReference rhValue);

	private static native int NCharTypeOf(HNObjectByReference rhValue);

	private static native int NStringTypeOf(HNObjectByReference rhValue);

	private static native int NSSizeTypeTypeOf(HNObjectByReference rhValue);

	private static native int NPointerTypeOf(HNObjectByReference rhValue);

	private static native int NDateTimeTypeOf(HNObjectByReference rhValue);

	private static native int NGuidTypeOf(HNObjectByReference rhValue);

	private static native int NTimeSpanTypeOf(HNObjectByReference rhValue);

	private NTypes() {
	}

	/**
	 * Wraps the type handle that a successful typeOf call wrote; the reference passes to the
	 * returned NType.
	 */
	static NType toType(int result, HNObjectByReference rhValue) {
		NResult.check(result);
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NType nInt8NativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NInt8TypeOf(rhValue), rhValue);
	}

	public static NType nInt16NativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NInt16TypeOf(rhValue), rhValue);
	}

	public static NType nInt32NativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NInt32TypeOf(rhValue), rhValue);
	}

	public static NType nInt64NativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NInt64TypeOf(rhValue), rhValue);
	}

	public static NType nSingleNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NSingleTypeOf(rhValue), rhValue);
	}

	public static NType nDoubleNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NDoubleTypeOf(rhValue), rhValue);
	}

	public static NType nBooleanNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NBooleanTypeOf(rhValue), rhValue);
	}

	public static NType nCharNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NCharTypeOf(rhValue), rhValue);
	}

	public static NType nStringNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NStringTypeOf(rhValue), rhValue);
	}

	public static NType nSSizeTypeNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NSSizeTypeTypeOf(rhValue), rhValue);
	}

	public static NType nPointerNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NPointerTypeOf(rhValue), rhValue);
	}

	public static NType nDateTimeNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NDateTimeTypeOf(rhValue), rhValue);
	}

	public static NType nGuidNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NGuidTypeOf(rhValue), rhValue);
	}

	public static NType nTimeSpanNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		return toType(NTimeSpanTypeOf(rhValue), rhValue);
	}

	/**
	 * Copies a native UTF-8 string; a null or NULL handle gives null.
	 */
	public static String toString(HNString hValue) {
		Pointer p = hValue == null ? null : hValue.getPointer();
		return p == null ? null : p.getString(0, "UTF-8");
	}

	public static void free(HNString hValue) {
		if (hValue != null) {
			NCore.free(hValue.getPointer());
		}
	}

	/**
	 * Frees each string and the block. A null block is ignored.
	 */
	public static void freeStringArray(Pointer arhValues, int count) {
		if (arhValues != null) {
			NResult.check(NStringFreeArray(arhValues, count));
		}
	}

	/**
	 * Disposes the content of each structure with disposeMethod (when there is one), then frees
	 * the block. A null block is ignored.
	 */
	public static void disposeArray(Class<? extends NStructure<?>> dataClass, Pointer arValues, int count, Method disposeMethod) {
		new NStructureArray<Object, NStructure<Object>>(Object.class, dataClass, arValues, count, disposeMethod).dispose();
	}

	/**
	 * Pins obj: equal objects get the same opaque pointer while pinned, and each call adds a pin
	 * that freeObjectPointer removes. A null object gives null.
	 */
	public static synchronized Pointer getPointerForObject(Object obj) {
		if (obj == null) {
			return null;
		}
		Pin pin = pinsByObject.get(obj);
		if (pin == null) {
			pin = new Pin(obj, new Pointer(++lastPinId));
			pinsByObject.put(obj, pin);
			pinsByPointer.put(pin.pointer, pin);
		}
		pin.count++;
		return pin.pointer;
	}

	public static synchronized Object getObjectFromPointer(Pointer p) {
		Pin pin = p == null ? null : pinsByPointer.get(p);
		return pin == null ? null : pin.obj;
	}

	public static synchronized void freeObjectPointer(Pointer p) {
		Pin pin = p == null ? null : pinsByPointer.get(p);
		if (pin != null && --pin.count == 0) {
			pinsByPointer.remove(p);
			pinsByObject.remove(pin.obj);
		}
	}

	public static NCallback getPointerFreeProc() {
		return POINTER_FREE_PROC;
	}

	public static NCallback getPointerGetHashCodeProc() {
		return POINTER_GET_HASH_CODE_PROC;
	}

	public static NCallback getPointerEqualsProc() {
		return POINTER_EQUALS_PROC;
	}

	private static Pointer getFunction(HNCallback hCallback) {
		PointerByReference rValue = new PointerByReference();
		NResult.check(NCallbackGetFunction(hCallback, rValue));
		return rValue.getValue();
	}

	/**
	 * True when hCallback calls the pointer free procedure. Its native address is taken from a
	 * probe callback once, as JNA gives direct-mapped calls their own trampoline.
	 */
	public static boolean isPointerFreeProc(HNCallback hCallback) {
		if (hCallback == null || hCallback.getPointer() == null) {
			return false;
		}
		synchronized (POINTER_FREE_PROC) {
			if (pointerFreeProcFunction == null) {
				HNCallback hProbe = createCallback(POINTER_FREE_PROC, null);
				try {
					pointerFreeProcFunction = getFunction(hProbe);
				} finally {
					free(hProbe);
				}
			}
		}
		return pointerFreeProcFunction.equals(getFunction(hCallback));
	}

	/**
	 * Creates a native callback whose parameter is param, pinned until the callback's last
	 * reference goes.
	 */
	public static HNCallback createCallback(NCallback callback, Object param) {
		Pointer pParam = getPointerForObject(param);
		try {
			HNCallbackByReference rhValue = new HNCallbackByReference();
			NResult.check(NCallbackCreate(callback, pParam, pParam == null ? null : POINTER_FREE_PROC, rhValue));
			pParam = null;
			return rhValue.getValue();
		} finally {
			freeObjectPointer(pParam);
		}
	}

	public static HNCallback createCallback(NCallback callback, NObject target, EventListener listener) {
		return createCallback(callback, new CallbackParam(target, null, null, listener));
	}

	public static HNCallback createCallback(NCallback callback, NObject target, TargetTransform transform,
			NSimpleReadOnlyCollection.ItemsToArray itemsToArray, EventListener listener) {
		return createCallback(callback, new CallbackParam(target, transform, itemsToArray, listener));
	}

	/**
	 * Drops one reference of the callback. A null handle is ignored.
	 */
	public static void free(HNCallback hCallback) {
		if (hCallback != null) {
			NResult.check(NCallbackFree(hCallback));
		}
	}

	/**
	 * ORs the values of a set of NEnum constants.
	 */
	public static int getValue(EnumSet<?> values) {
		int value = 0;
		for (Object e : values) {
			value |= ((NEnum) e).getValue();
		}
		return value;
	}

	public static byte[] toDefaultEncoding(char[] value) {
		return new String(value).getBytes(StandardCharsets.ISO_8859_1);
	}

	public static char[] fromDefaultEncoding(byte[] value) {
		return new String(value, StandardCharsets.ISO_8859_1).toCharArray();
	}

	/**
	 * Milliseconds since 1970 in UTC, or in the local wall clock when isUTC is false.
	 */
	public static long toNativeDate(Date value, boolean isUTC) {
		long t = value.getTime();
		return isUTC ? t : t + TimeZone.getDefault().getOffset(t);
	}

	public static Date toDate(long value, boolean isUTC) {
		TimeZone tz = TimeZone.getDefault();
		return new Date(isUTC ? value : value - tz.getOffset(value - tz.getOffset(value)));
	}

	/**
	 * Milliseconds to the native 100-nanosecond ticks.
	 */
	public static long toNativeDuration(long value) {
		return value * 10000;
	}

	public static long toDuration(long value) {
		return value / 10000;
	}
}
