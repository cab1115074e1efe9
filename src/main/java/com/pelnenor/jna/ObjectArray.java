package com.pelnenor.jna;

import com.pelnenor.lang.NObject;
import com.sun.jna.Native;

/**
 * Array of object handles for Java objects: an NObject as is, anything else boxed with
 * NValue.fromObject. The array holds one reference per element, released by dispose().
 */
public class ObjectArray extends NativeArray<Object> {

	/**
	 * A null array is empty.
	 */
	public ObjectArray(Object[] values) {
		super(Object.class, Native.POINTER_SIZE, values == null ? 0 : values.length, true);
		setObjectArray(values);
	}

	/**
	 * Output array of NULL slots for a native call to fill with referenced handles.
	 */
	public ObjectArray(int length) {
		super(Object.class, Native.POINTER_SIZE, length, true);
	}

	/**
	 * Values come back as plain objects (NObject.toObject); an object that is not a value stays
	 * a wrapper.
	 */
	@Override
	protected Object getElement(long offset) {
		NObject o = NObject.fromHandle(new HNObject(getPointer(offset)), false, false, NObject.class);
		Object value = NObject.toObject(o);
		if (value != o) {
			o.dispose();
		}
		return value;
	}

	@Override
	protected void setElement(long offset, Object value) {
		NObject o = NObject.fromObject(value);
		if (o != null) {
			try {
				HNObject h = o.getHandle();
				NObject.ref(h);
				setPointer(offset, h.getPointer());
			} finally {
				// Only a temporary value is disposed; the array holds its own reference.
				if (o != value) {
					o.dispose();
				}
			}
		}
	}

	@Override
	protected void disposeContent() {
		NObject.unrefElements(this, length());
	}
}
