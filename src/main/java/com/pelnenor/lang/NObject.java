/*
 * Wraps reference-counted native objects reached through JNA. Each NObject holds one handle and a
 * set of state bits that decide whether dispose releases the handle and whether the wrapper sits
 * in the shared objectMap. The static fromHandle methods turn a raw handle into a Java wrapper,
 * either by reusing a cached wrapper for the same pointer or by asking NTypeMap for a factory
 * keyed by the native type, and they balance reference counts so a wrapper built there owns one
 * reference. Instance methods pass the handle to native functions for properties, serialization,
 * invocation and events, and check each result code through NResult. Static callbacks route native
 * events back to Java listeners.
 */
package com.pelnenor.lang;

import com.pelnenor.event.ChangeEvent;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.event.NChangeListener;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;

public class NObject extends NAbstractDisposable {

	/**
	 * State bits combined in the state field: OWNS_HANDLE makes dispose release the handle,
	 * NATIVE_ALLOCATED is set in the constructor and cleared on the first dispose so the release
	 * happens once, and REGISTERED marks a wrapper stored in objectMap.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_OWNS_HANDLE = 1;
	private static final int STATE_NATIVE_ALLOCATED = 2;
	private static final int STATE_REGISTERED = 4;

	/**
	 * Factory stored in NTypeMap for each registered type; fromHandleInternal uses it to build the
	 * right subclass for a handle whose native type matches.
	 */
	protected interface FromHandle {
		NObject fromHandle(HNObject handle);
	}

	protected interface NObjectCallback extends NCallback {
		int invoke(HNObject hObject, Pointer pParam);
	}

	/**
	 * Each callback decodes pParam back into the NTypes.CallbackParam created at registration,
	 * which supplies the listener and the target wrapper for hObject. Any Throwable is caught and
	 * turned into a result code through NResult.setLastError, so the native caller gets an error
	 * code instead of an exception, and 0 means success.
	 */
	protected static final NObjectCallback stateChangedCallback = new NObjectCallback() {

		@Override
		public int invoke(HNObject hObject, Pointer pParam) {
			try {
				NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				((ChangeListener) p.getListener()).stateChanged(new ChangeEvent(p.getTarget(hObject, NObject.class)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	protected static final NObjectCallback changingCallback = new NObjectCallback() {

		@Override
		public int invoke(HNObject hObject, Pointer pParam) {
			try {
				NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				((NChangeListener) p.getListener()).changing(new EventObject(p.getTarget(hObject, NObject.class)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	protected static final NObjectCallback changedCallback = new NObjectCallback() {

		@Override
		public int invoke(HNObject hObject, Pointer pParam) {
			try {
				NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				((NChangeListener) p.getListener()).changed(new EventObject(p.getTarget(hObject, NObject.class)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	protected interface NObjectPropertyChangedCallback extends NCallback {
		int invoke(HNObject hObject, HNString hPropertyName, Pointer pParam);
	}

	/**
	 * Builds a PropertyChangeEvent that carries only the property name; both the old and new
	 * values are passed as null.
	 */
	protected static final NObjectPropertyChangedCallback propertyChangedCallback = new NObjectPropertyChangedCallback() {

		@Override
		public int invoke(HNObject hObject, HNString hPropertyName, Pointer pParam) {
			try {
				NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				((PropertyChangeListener) p.getListener()).propertyChange(new PropertyChangeEvent(p.getTarget(hObject, NObject.class), NTypes.toString(hPropertyName), null, null));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	static {
		// Binds the private static native methods below to the native library through JNA direct
		// mapping; it runs once, when the class is initialized.
		Native.register(NObject.class, NCore.NATIVE_LIBRARY);
		// Registers three entries with NTypeMap: the NObject type with a factory that builds a
		// plain non-owning NObject, and the two callback types linked to ChangeListener and
		// PropertyChangeListener.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NObjectTypeOf(rhValue);
			}
		}, NObject.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NObject(handle, false);
			}
		});
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NObjectCallbackTypeOf(rhValue);
			}
		}, ChangeListener.class, stateChangedCallback);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NObjectPropertyChangedCallbackTypeOf(rhValue);
			}
		}, PropertyChangeListener.class, propertyChangedCallback);
	}

	private static native int NObjectCallbackTypeOf(HNObjectByReference rhValue);

	private static native int NObjectPropertyChangedCallbackTypeOf(HNObjectByReference rhValue);

	private static native int NObjectTypeOf(HNObjectByReference rhValue);

	private static native int NObjectCopyProperties(HNObject hDstObject, HNObject hSrcObject);

	private static native int NObjectSaveManyToStream(NObjectArray<NObject> arhObjects, int objectCount, HNObject hStream, int flags);

	private static native int NObjectSaveManyToMemoryN(NObjectArray<NObject> arhObjects, int objectCount, int flags, HNObjectByReference rhValue);

	private static native int NObjectGetSizeMany(NObjectArray<NObject> arhObjects, int objectCount, int flags, NativeSizeByReference rValue);

	private static native int NObjectSaveManyToMemoryDstN(NObjectArray<NObject> arhObjects, int objectCount, HNObject hBuffer, int flags,
			NativeSizeByReference rSize);

	private static native int NObjectSaveManyToMemoryDst(NObjectArray<NObject> arhObjects, int objectCount, ByteBuffer buffer, NativeSize bufferSize,
			int flags, NativeSizeByReference rSize);

	private static native int NObjectEquals(HNObject hObject, HNObject hOther, BooleanByReference rResult);

	private static native int NObjectCompareTo(HNObject hObject, HNObject hOther, IntByReference rResult);

	private static native int NObjectGetHashCode(HNObject hObject, IntByReference rValue);

	private static native int NObjectToStringN(HNObject hObject, HNString hFormat, HNStringByReference rhValue);

	private static native int NObjectGetType(HNObject hObject, HNObjectByReference rhType);

	private static native int NObjectGetOwnerEx(HNObject hObject, HNObjectByReference rhValue);

	private static native int NObjectGetFlags(HNObject hObject, IntByReference rValue);

	private static native int NObjectSetFlags(HNObject hObject, int flags);

	private static native int NObjectClone(HNObject hObject, HNObjectByReference rhObject);

	private static native int NObjectReset(HNObject hObject);

	private static native int NObjectGetPropertyN(HNObject hObject, HNString hName, HNObjectByReference rhValue);

	private static native int NObjectSetPropertyN(HNObject hObject, HNString hName, HNObject hValue);

	private static native int NObjectResetPropertyN(HNObject hObject, HNString hName);

	private static native int NObjectSaveToStream(HNObject hObject, HNObject hStream, int flags);

	private static native int NObjectSaveToMemoryN(HNObject hObject, int flags, HNObjectByReference rhValue);

	private static native int NObjectGetSize(HNObject hObject, int flags, NativeSizeByReference rValue);

	private static native int NObjectSaveToMemoryDstN(HNObject hObject, HNObject hBuffer, int flags, NativeSizeByReference rSize);

	private static native int NObjectSaveToMemoryDst(HNObject hObject, ByteBuffer buffer, NativeSize bufferSize, int flags, NativeSizeByReference rSize);

	private static native int NObjectCaptureProperties(HNObject hObject, HNObject hProperties);

	private static native int NObjectInvokeN(HNObject hObject, HNString hName, ObjectArray parameters, int parameterCount, HNObjectByReference rhResult);

	private static native int NObjectInvokeWithPropertyBagN(HNObject hObject, HNString hName, HNObject hParameters, HNObjectByReference rhResult);

	private static native int NObjectInvokeWithStringN(HNObject hObject, HNString hName, HNString hParameters, HNObjectByReference rhResult);

	private static native int NObjectAddHandlerN(HNObject hObject, HNString hName, HNObject hHandler);

	private static native int NObjectRemoveHandlerN(HNObject hObject, HNString hName, HNObject hHandler);

	private static native int NObjectAddPropertyChanged(HNObject hObject, HNCallback hCallback);

	private static native int NObjectRemovePropertyChanged(HNObject hObject, HNCallback hCallback);

	private static native int NObjectUnrefElements(Pointer arhObjects, int objectCount);

	private static native int NObjectUnrefArray(Pointer arhObjects, int objectCount);

	private static native int NObjectRef(Pointer pObject);

	private static native int NObjectUnref(Pointer pObject);

	/**
	 * Overload returning the type as a raw Pointer; fromHandleInternal uses it and releases that
	 * pointer itself with NObjectUnref.
	 */
	private static native int NObjectGetType(HNObject hObject, PointerByReference pType);

	/**
	 * Volatile so that a handle reset to HNObject.NULL by dispose is seen by other threads reading
	 * it, for example in toString.
	 */
	private volatile HNObject handle;
	private int state;
	/**
	 * Weak self-reference kept per instance; the same object is stored as the value in objectMap,
	 * which lets dispose tell whether the map entry still belongs to this wrapper.
	 */
	private WeakReference<NObject> weakThis;

	/**
	 * Empty on purpose: calling any static method forces class initialization, which runs the
	 * static registration block above.
	 */
	static void ensureRegistered() {
	}

	/**
	 * The native call hands back an owned type handle. Once fromHandle has wrapped it with
	 * ownsHandle true, hValue is cleared so the finally block does not release the reference the
	 * wrapper now holds; if wrapping throws, the finally block releases it.
	 */
	public static NType nObjectCallbackNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectCallbackTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public static NType nObjectPropertyChangedCallbackNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectPropertyChangedCallbackTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public static <T extends NObject> T fromHandle(HNObject handle, Class<T> cls) {
		return fromHandle(handle, true, false, cls);
	}

	/**
	 * When obj is null a new wrapper is built. The handle's native type picks the factory from
	 * NTypeMap, and if ownsHandle is false an extra reference is taken so the new wrapper can own
	 * one either way. When a cached obj exists and the caller passed ownership, the caller's
	 * reference is released instead, because the cached wrapper already holds its own.
	 */
	private static <T extends NObject> T fromHandleInternal(HNObject handle, boolean ownsHandle, boolean cache, Class<T> cls, T obj) {
		if (obj == null) {
			PointerByReference rhType = new PointerByReference();
			NResult.check(NObjectGetType(handle, rhType));
			Pointer hType = rhType.getValue();
			try {
				NObjectReg typeReg = (NObjectReg) NTypeMap.get(hType, cls);
				if (typeReg == null) {
					throw new IllegalStateException("No types are registered yet for the specified handle type");
				}
				// cls.cast throws ClassCastException if the registered factory builds a wrapper
				// that is not a cls.
				obj = cls.cast(typeReg.getFromHandle().fromHandle(handle));
				if (!ownsHandle) {
					ref(handle);
				}
				((NObject) obj).state |= STATE_OWNS_HANDLE;
				if (cache) {
					synchronized (objectMap) {
						// put replaces any earlier entry for the same pointer; the earlier wrapper
						// stays valid, and its dispose then leaves the new entry alone.
						objectMap.put(handle.getPointer(), ((NObject) obj).weakThis);
						((NObject) obj).state |= STATE_REGISTERED;
					}
				}
			} finally {
				// The type pointer came back owned from NObjectGetType and is released on every
				// path, including when no registration is found.
				NResult.check(NObjectUnref(hType));
			}
		} else {
			if (ownsHandle) {
				unref(handle);
			}
		}
		return obj;
	}

	@SuppressWarnings("unchecked")
	public static <T extends NObject> T fromHandle(HNObject handle, boolean ownsHandle, boolean cache, Class<T> cls) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		if (HNObject.NULL.equals(handle)) {
			return null;
		}
		T obj = null;
		if (cache) {
			synchronized (objectMap) {
				WeakReference<NObject> objRef = objectMap.get(handle.getPointer());
				if (objRef != null) {
					obj = cls.cast(objRef.get());
				}
			}
		}
		return fromHandleInternal(handle, ownsHandle, cache, cls, obj);
	}

	/**
	 * A null array counts as empty, and null elements are skipped.
	 */
	public static <E extends NObject> void disposeArray(E[] objects) {
		int objectCount = objects == null ? 0 : objects.length;
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null) {
				objects[i].dispose();
			}
		}
	}

	public static void ref(HNObject hObject) {
		NResult.check(NObjectRef(hObject.getPointer()));
	}

	/**
	 * Does nothing for a NULL handle, so callers can pass a value that was never filled in.
	 */
	public static void unref(HNObject hObject) {
		if (!HNObject.NULL.equals(hObject)) {
			NResult.check(NObjectUnref(hObject.getPointer()));
		}
	}

	public static void unrefElements(Pointer arhObjects, int objectCount) {
		NResult.check(NObjectUnrefElements(arhObjects, objectCount));
	}

	public static void unrefArray(Pointer arhObjects, int objectCount) {
		NResult.check(NObjectUnrefArray(arhObjects, objectCount));
	}

	/**
	 * Null in gives null out; otherwise getHandle runs the inherited check first.
	 */
	public static HNObject toHandle(NObject obj) {
		return obj == null ? null : obj.getHandle();
	}

	/**
	 * NObject instances are returned unchanged; any other value is wrapped through
	 * NValue.fromObject.
	 */
	public static NObject fromObject(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof NObject) {
			return (NObject) obj;
		}
		return NValue.fromObject(obj);
	}

	/**
	 * Reverses fromObject only for NValue, which is unwrapped to its Java value; other NObjects
	 * come back as they are.
	 */
	public static Object toObject(NObject obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof NValue) {
			return ((NValue) obj).toObject();
		}
		return obj;
	}

	public static void copyProperties(NObject srcObj, NObject dstObj) {
		if (srcObj == null) {
			throw new IllegalArgumentException("srcObj");
		}
		if (dstObj == null) {
			throw new IllegalArgumentException("dstObj");
		}
		// The native function takes the destination first, so the handle order here is the reverse
		// of this method's parameters.
		NResult.check(NObjectCopyProperties(dstObj.getHandle(), srcObj.getHandle()));
	}

	public static <E extends NObject> void saveMany(E[] objects, NStream stream) throws IOException {
		saveMany(objects, stream, 0);
	}

	public static <E extends NObject> void saveMany(E[] objects, NStream stream, int flags) throws IOException {
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		// Each saveMany overload copies the objects into a native array wrapper, passes its length
		// as the count, and disposes that wrapper in finally whether the call succeeds or throws.
		NObjectArray<NObject> o = new NObjectArray<NObject>(NObject.class, objects);
		try {
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NObjectSaveManyToStream(o, o.length(), stream.getHandle(), flags))));
		} finally {
			o.dispose();
		}
	}

	public static <E extends NObject> NBuffer saveMany(E[] objects) {
		return saveMany(objects, 0);
	}

	public static <E extends NObject> NBuffer saveMany(E[] objects, int flags) {
		NObjectArray<NObject> o = new NObjectArray<NObject>(NObject.class, objects);
		try {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectSaveManyToMemoryN(o, o.length(), flags, rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NBuffer value = fromHandle(hValue, NBuffer.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			o.dispose();
		}
	}

	public static <E extends NObject> int getSizeMany(E[] objects) {
		return getSizeMany(objects, 0);
	}

	/**
	 * Rejects sizes that do not fit an int. Example: a native size of 3,000,000,000 is above
	 * Integer.MAX_VALUE and throws ArithmeticException, while 4,096 is returned as is.
	 */
	public static <E extends NObject> int getSizeMany(E[] objects, int flags) {
		NObjectArray<NObject> o = new NObjectArray<NObject>(NObject.class, objects);
		try {
			NativeSizeByReference rValue = new NativeSizeByReference();
			NResult.check(NObjectGetSizeMany(o, o.length(), flags, rValue));
			long value = rValue.getValue().longValue();
			if (value < 0 || value > Integer.MAX_VALUE) {
				throw new ArithmeticException();
			}
			return (int) value;
		} finally {
			o.dispose();
		}
	}

	public static <E extends NObject> int saveMany(E[] objects, ByteBuffer buffer) {
		return saveMany(objects, buffer, 0);
	}

	public static <E extends NObject> int saveMany(E[] objects, ByteBuffer buffer, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		NObjectArray<NObject> o = new NObjectArray<NObject>(NObject.class, objects);
		try {
			NativeSizeByReference rSize = new NativeSizeByReference();
			// The buffer's remaining bytes are the capacity given to native code, and on success
			// the position is moved past what was written. Example: position 10, remaining 100, 25
			// bytes written gives a new position of 35 and a return value of 25.
			NResult.check(NObjectSaveManyToMemoryDst(o, o.length(), buffer, new NativeSize(buffer.remaining()), flags, rSize));
			int size = rSize.getValue().intValue();
			buffer.position(buffer.position() + size);
			return size;
		} finally {
			o.dispose();
		}
	}

	public static <E extends NObject> int saveMany(E[] objects, NBuffer buffer) {
		return saveMany(objects, buffer, 0);
	}

	/**
	 * Writes into a native buffer object; no Java-side position is tracked, so only the written
	 * size is returned.
	 */
	public static <E extends NObject> int saveMany(E[] objects, NBuffer buffer, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		NObjectArray<NObject> o = new NObjectArray<NObject>(NObject.class, objects);
		try {
			NativeSizeByReference rSize = new NativeSizeByReference();
			NResult.check(NObjectSaveManyToMemoryDstN(o, o.length(), buffer.getHandle(), flags, rSize));
			return rSize.getValue().intValue();
		} finally {
			o.dispose();
		}
	}

	/**
	 * A NULL handle is rejected. claimHandle false builds a wrapper that will not release the
	 * handle on dispose unless claimHandle() is called later.
	 */
	protected NObject(HNObject handle, boolean claimHandle) {
		if (HNObject.NULL.equals(handle)) {
			throw new NullPointerException("handle");
		}
		this.handle = handle;
		state = STATE_NATIVE_ALLOCATED | (claimHandle ? STATE_OWNS_HANDLE : STATE_NONE);
		this.weakThis = new WeakReference<NObject>(this);
	}

	boolean isRegistered() {
		return (state & STATE_REGISTERED) == STATE_REGISTERED;
	}

	WeakReference<NObject> getWeakThis() {
		return weakThis;
	}

	/**
	 * Throws if ownership is already held, so one wrapper cannot release the same reference twice.
	 */
	protected void claimHandle() {
		if ((state & STATE_OWNS_HANDLE) == STATE_OWNS_HANDLE) {
			throw new IllegalStateException("The NObject already owns its handle");
		}
		state |= STATE_OWNS_HANDLE;
	}

	@Override
	protected void dispose(boolean disposing) {
		// The map entry is removed only if it still holds this wrapper's weakThis; a newer wrapper
		// cached for the same pointer keeps its entry.
		if ((state & STATE_REGISTERED) == STATE_REGISTERED) {
			synchronized (objectMap) {
				state &= ~STATE_REGISTERED;
				if (objectMap.get(handle.getPointer()) == weakThis) {
					objectMap.remove(handle.getPointer());
				}
			}
		}
		// Clearing NATIVE_ALLOCATED first makes a second dispose skip the release, and the handle
		// is set to NULL even when it was not owned.
		if ((state & STATE_NATIVE_ALLOCATED) == STATE_NATIVE_ALLOCATED) {
			state &= ~STATE_NATIVE_ALLOCATED;
			if (!HNObject.NULL.equals(handle)) {
				if ((state & STATE_OWNS_HANDLE) == STATE_OWNS_HANDLE) {
					NResult.check(NObjectUnref(handle.getPointer()));
				}
			}
			handle = HNObject.NULL;
		}
		weakThis = null;
	}

	/**
	 * The type handle is owned, is wrapped with caching, and is released in finally only when
	 * wrapping did not take it.
	 */
	public final NType getNativeType() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectGetType(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		HNObjectByReference rhObject = new HNObjectByReference();
		NResult.check(NObjectClone(getHandle(), rhObject));
		HNObject hObject = rhObject.getValue();
		NObject object = null;
		try {
			object = fromHandle(hObject, NObject.class);
			return object;
		} finally {
			if (object == null) {
				unref(hObject);
			}
		}
	}

	public final void reset() {
		NResult.check(NObjectReset(getHandle()));
	}

	/**
	 * The native value is wrapped, converted to a plain Java object, and then disposed, so the
	 * caller gets no native reference. If wrapping fails, the outer finally releases hValue.
	 */
	public Object getProperty(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectGetPropertyN(getHandle(), hName.getHandle(), rhValue));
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

	public <E> E getProperty(String name, Class<E> cls) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NObjectGetPropertyN(getHandle(), hName.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NValue v = fromHandle(hValue, NValue.class);
				hValue = null;
				try {
					// An absent value (null wrapper) gives null instead of a conversion through
					// cls.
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
	 * The value is converted to a temporary NValue for the call and disposed afterwards whichever
	 * way the call ends; toHandle turns a null wrapper into a null handle.
	 */
	public void setProperty(String name, Object value) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			NValue v = NValue.fromObject(value);
			try {
				NResult.check(NObjectSetPropertyN(getHandle(), hName.getHandle(), toHandle(v)));
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		}
	}

	/**
	 * Same as setProperty(String, Object), except that cls chooses the conversion through
	 * NValue.fromClass.
	 */
	public <E> void setProperty(String name, Class<E> cls, E value) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			NValue v = NValue.fromClass(cls, value);
			try {
				NResult.check(NObjectSetPropertyN(getHandle(), hName.getHandle(), toHandle(v)));
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		}
	}

	public void resetProperty(String name) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			NResult.check(NObjectResetPropertyN(getHandle(), hName.getHandle()));
		}
	}

	public final NBuffer save() {
		return save(0);
	}

	public final NBuffer save(int flags) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectSaveToMemoryN(getHandle(), flags, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NBuffer value = fromHandle(hValue, NBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public final void save(NStream stream) throws IOException {
		save(stream, 0);
	}

	public final void save(NStream stream, int flags) throws IOException {
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		// The result code passes through NResult.checkUnchecked, then checkIO, then checkAll,
		// innermost first.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NObjectSaveToStream(getHandle(), stream.getHandle(), flags))));
	}

	public final int getSize() {
		return getSize(0);
	}

	/**
	 * Same int range check as getSizeMany: a size below zero or above Integer.MAX_VALUE throws
	 * ArithmeticException.
	 */
	public final int getSize(int flags) {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NObjectGetSize(getHandle(), flags, rValue));
		long value = rValue.getValue().longValue();
		if (value < 0 || value > Integer.MAX_VALUE) {
			throw new ArithmeticException();
		}
		return (int) value;
	}

	public final int save(ByteBuffer buffer) {
		return save(buffer, 0);
	}

	public final int save(ByteBuffer buffer, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		NativeSizeByReference rSize = new NativeSizeByReference();
		try {
			NResult.check(NObjectSaveToMemoryDst(getHandle(), buffer, new NativeSize(buffer.remaining()), flags, rSize));
			return rSize.getValue().intValue();
		} finally {
			// Runs in finally, so the position moves by whatever size rSize holds whether or not
			// the check above threw.
			buffer.position(buffer.position() + rSize.getValue().intValue());
		}
	}

	public final int save(NBuffer buffer) {
		return save(buffer, 0);
	}

	public final int save(NBuffer buffer, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		NativeSizeByReference rSize = new NativeSizeByReference();
		NResult.check(NObjectSaveToMemoryDstN(getHandle(), buffer.getHandle(), flags, rSize));
		return rSize.getValue().intValue();
	}

	public void captureProperties(NPropertyBag properties) {
		if (properties == null) {
			throw new NullPointerException("properties");
		}
		NResult.check(NObjectCaptureProperties(getHandle(), properties.getHandle()));
	}

	/**
	 * Parameters are marshalled into an ObjectArray that is disposed after the call. The result
	 * handle is wrapped as an NValue, converted to a Java object, and disposed.
	 */
	public Object invoke(String name, Object[] parameters) {
		try (NStringWrapper n = new NStringWrapper(name)) {
			ObjectArray p = new ObjectArray(parameters);
			try {
				HNObjectByReference rhResult = new HNObjectByReference();
				NResult.check(NObjectInvokeN(getHandle(), n.getHandle(), p, p.length(), rhResult));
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
				p.dispose();
			}
		}
	}

	/**
	 * Same result handling as invoke(String, Object[]), but the arguments are passed as a property
	 * bag, which must not be null.
	 */
	public Object invoke(String name, NPropertyBag parameters) {
		if (parameters == null) {
			throw new NullPointerException("parameters");
		}
		try (NStringWrapper n = new NStringWrapper(name)) {
			HNObjectByReference rhResult = new HNObjectByReference();
			NResult.check(NObjectInvokeWithPropertyBagN(getHandle(), n.getHandle(), parameters.getHandle(), rhResult));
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
	 * Both the name and the parameter string are wrapped for the call and closed by
	 * try-with-resources in reverse order.
	 */
	public Object invoke(String name, String parameters) {
		try (NStringWrapper n = new NStringWrapper(name); NStringWrapper p = new NStringWrapper(parameters)) {
			HNObjectByReference rhResult = new HNObjectByReference();
			NResult.check(NObjectInvokeWithStringN(getHandle(), n.getHandle(), p.getHandle(), rhResult));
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

	public void addListener(String name, EventListener listener) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			// The listener is wrapped together with this object as its target. The temporary
			// wrapper is disposed after the native call whether or not it succeeds.
			NValue v = NValue.fromListener(listener, this);
			try {
				NResult.check(NObjectAddHandlerN(getHandle(), hName.getHandle(), toHandle(v)));
			} finally {
				v.dispose();
			}
		}
	}

	public void removeListener(String name, EventListener listener) {
		try (NStringWrapper hName = new NStringWrapper(name)) {
			// A fresh wrapper is built for removal in the same way as in addListener.
			NValue v = NValue.fromListener(listener, this);
			try {
				NResult.check(NObjectRemoveHandlerN(getHandle(), hName.getHandle(), toHandle(v)));
			} finally {
				v.dispose();
			}
		}
	}

	@Override
	public final boolean isDisposed() {
		// Also counts the object as disposed when the handle field is null.
		return super.isDisposed() || handle == null;
	}

	/**
	 * Every instance method that calls native code gets the handle through here, so the inherited
	 * check() runs before each call.
	 */
	public final HNObject getHandle() {
		check();
		return handle;
	}

	/**
	 * The owner is wrapped with ownership but without caching, so each call may return a separate
	 * wrapper for the same native owner.
	 */
	public NObject getOwner() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectGetOwnerEx(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NObject value = fromHandle(hValue, true, false, NObject.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public int getFlags() {
		IntByReference rValue = new IntByReference();
		NResult.check(NObjectGetFlags(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setFlags(int value) {
		NResult.check(NObjectSetFlags(getHandle(), value));
	}

	/**
	 * Both hashCode and equals use the native object's logic instead of Java identity.
	 */
	@Override
	public int hashCode() {
		IntByReference rValue = new IntByReference();
		NResult.check(NObjectGetHashCode(getHandle(), rValue));
		return rValue.getValue();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any non-NObject argument, and null, gives false without a native call.
		if (obj == null || !(obj instanceof NObject)) {
			return false;
		}
		NObject other = (NObject) obj;
		BooleanByReference rResult = new BooleanByReference();
		NResult.check(NObjectEquals(getHandle(), other.getHandle(), rResult));
		return rResult.getValue();
	}

	/**
	 * Identity gives 0 and null gives 1, so this object sorts after null. Any other non-NObject
	 * throws IllegalArgumentException.
	 */
	public final int compareTo(Object obj) {
		if (this == obj) {
			return 0;
		}
		if (obj == null) {
			return 1;
		}
		if (!(obj instanceof NObject)) {
			throw new IllegalArgumentException("obj is not an NObject");
		}
		NObject other = (NObject) obj;
		IntByReference rResult = new IntByReference();
		NResult.check(NObjectCompareTo(getHandle(), other.getHandle(), rResult));
		return rResult.getValue();
	}

	@Override
	public final String toString() {
		return toString(null);
	}

	/**
	 * A handle reset to NULL by dispose falls back to Object.toString, so printing a disposed
	 * wrapper does not go through getHandle.
	 */
	public final String toString(String format) {
		if (HNObject.NULL.equals(handle)) {
			return super.toString();
		}
		try (NStringWrapper f = new NStringWrapper(format)) {
			HNStringByReference rhValue = new HNStringByReference();
			NResult.check(NObjectToStringN(getHandle(), f.getHandle(), rhValue));
			HNString hValue = rhValue.getValue();
			try {
				return NTypes.toString(hValue);
			} finally {
				// The native string is freed after conversion, on both the success and the failure
				// path.
				NTypes.free(hValue);
			}
		}
	}

	/**
	 * The callback handle ties propertyChangedCallback to this object and the listener; it is
	 * freed right after registration whichever way the native call ends.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		HNCallback hPropertyChangedCallback = NTypes.createCallback(propertyChangedCallback, this, listener);
		try {
			NResult.check(NObjectAddPropertyChanged(getHandle(), hPropertyChangedCallback));
		} finally {
			NTypes.free(hPropertyChangedCallback);
		}
	}

	/**
	 * Builds a fresh callback handle for the same listener and frees it after the removal call, as
	 * in addPropertyChangeListener.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		HNCallback hPropertyChangedCallback = NTypes.createCallback(propertyChangedCallback, this, listener);
		try {
			NResult.check(NObjectRemovePropertyChanged(getHandle(), hPropertyChangedCallback));
		} finally {
			NTypes.free(hPropertyChangedCallback);
		}
	}

	/**
	 * Maps native pointers to weak references of their cached wrappers, so a cached wrapper can
	 * still be garbage-collected. Every read and write in this class synchronizes on the map
	 * itself.
	 */
	final static HashMap<Pointer, WeakReference<NObject>> objectMap = new HashMap<Pointer, WeakReference<NObject>>();

	public static final int FLAG_REF_RET = 0x10;
}
