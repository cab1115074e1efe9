package com.pelnenor.jna;

import com.pelnenor.lang.NObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Array of object handles. Each element read gets a wrapper holding its own reference; owned
 * element references are released by dispose() unless the array was released.
 */
public class NObjectArray<T extends NObject> extends NativeArray<T> {

	private final boolean cache;

	/**
	 * Input array: takes a reference on each handle (a null array is empty, a null element NULL).
	 */
	public NObjectArray(Class<T> cls, T[] objects) {
		super(cls, Native.POINTER_SIZE, objects == null ? 0 : objects.length, true);
		this.cache = false;
		setObjectArray(objects);
	}

	/**
	 * Output array of count NULL slots for a native call to fill.
	 */
	public NObjectArray(Class<T> cls, int count, boolean ownsHandles, boolean cache) {
		super(cls, Native.POINTER_SIZE, count, ownsHandles);
		this.cache = cache;
	}

	/**
	 * Adopts a native handle array with its references; wrappers are not cached.
	 */
	public NObjectArray(Class<T> cls, Pointer array, int count) {
		this(cls, array, count, true, true, false);
	}

	public NObjectArray(Class<T> cls, Pointer array, int count, boolean ownsArray, boolean ownsHandles, boolean cache) {
		super(cls, Native.POINTER_SIZE, array, count, ownsArray, ownsHandles);
		this.cache = cache;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T getElement(long offset) {
		return NObject.fromHandle(new HNObject(getPointer(offset)), false, cache, (Class<T>) cls);
	}

	@Override
	protected void setElement(long offset, T value) {
		HNObject h = NObject.toHandle(value);
		if (h != null) {
			NObject.ref(h);
			setPointer(offset, h.getPointer());
		}
	}

	@Override
	protected void disposeContent() {
		NObject.unrefElements(this, length());
	}
}
