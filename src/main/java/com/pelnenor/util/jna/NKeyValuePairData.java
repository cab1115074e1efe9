package com.pelnenor.util.jna;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NValue;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Native pair of two object handles: the key at offset 0 and the value at offset
 * Native.POINTER_SIZE. The structure holds one reference on each.
 */
public final class NKeyValuePairData extends NStructure<Map.Entry<Object, Object>> {

	public NKeyValuePairData() {
		super(Native.POINTER_SIZE + Native.POINTER_SIZE);
	}

	public static void dispose(Pointer pValue) {
		NObject.unref(new HNObject(pValue.getPointer(0)));
		NObject.unref(new HNObject(pValue.getPointer(Native.POINTER_SIZE)));
	}

	/**
	 * A native value becomes its plain Java object; any other native object stays a wrapper.
	 */
	private static Object toObject(Pointer p) {
		NObject o = NObject.fromHandle(new HNObject(p), false, false, NObject.class);
		Object value = NObject.toObject(o);
		if (o instanceof NValue) {
			o.dispose();
		}
		return value;
	}

	private void setHandle(long offset, Object value) {
		NObject o = NObject.fromObject(value);
		if (o != null) {
			NObject.ref(o.getHandle());
			setPointer(offset, o.getHandle().getPointer());
			// A temporary value from fromObject goes; the structure keeps the reference taken above.
			if (o != value) {
				o.dispose();
			}
		}
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected Map.Entry<Object, Object> doGetObject() {
		return new AbstractMap.SimpleEntry<Object, Object>(toObject(getPointer(0)), toObject(getPointer(Native.POINTER_SIZE)));
	}

	@Override
	protected void doSetObject(Map.Entry<Object, Object> value) {
		setHandle(0, value.getKey());
		setHandle(Native.POINTER_SIZE, value.getValue());
	}
}
