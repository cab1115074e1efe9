/*
 * Reads the items of a native owner as plain Java objects rather than wrappers. For single reads
 * and native-allocated arrays, each handle is wrapped without caching and passed through
 * NObject.toObject. The wrapper is then disposed unless it is itself the result. One static
 * converter serves both getAllOutInternal and change notifications.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Read-only collection of native values, handed out as plain Java objects.
 */
public abstract class ObjectReadOnlyCollection extends NSimpleReadOnlyCollection<Object> {

	/**
	 * Converts borrowed value handles; the caller keeps its references.
	 */
	private static final ItemsToArray ITEMS_TO_ARRAY = new ItemsToArray() {

		@Override
		public Object[] toArray(Pointer items, int count) {
			Object[] values = new Object[count];
			for (int i = 0; i < count; i++) {
				// Slot i is read at byte offset i * Native.POINTER_SIZE, with the index cast to
				// long before the multiplication.
				values[i] = toObject(new HNObject(items.getPointer((long) i * Native.POINTER_SIZE)));
			}
			return values;
		}
	};

	/**
	 * A value becomes its plain Java object, as in ObjectArray; its wrapper and the reference the
	 * wrapper took go at once.
	 */
	private static Object toObject(HNObject hValue) {
		// Caching is off, so a wrapper made here is not shared through the object map and can be
		// disposed below.
		NObject o = NObject.fromHandle(hValue, false, false, NObject.class);
		Object value = NObject.toObject(o);
		// When toObject returns the wrapper itself, that wrapper is the value and must stay alive.
		if (value != o) {
			o.dispose();
		}
		return value;
	}

	protected ObjectReadOnlyCollection(NObject owner) {
		super(Object.class, owner);
	}

	@Override
	protected final Object getInternal(int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, rhValue));
		try {
			return toObject(rhValue.getValue());
		} finally {
			// getNative's reference is released whether or not the conversion throws.
			NObject.unref(rhValue.getValue());
		}
	}

	@Override
	protected final int getAllInternal(Object[] array) {
		ObjectArray values = new ObjectArray(array.length);
		try {
			// count is how many of the array.length slots the native side filled, and only those
			// are copied out.
			int count = NResult.check(getAllNative(NObject.toHandle(owner), values, array.length));
			values.getObjectArray(array, count);
			return count;
		} finally {
			values.dispose();
		}
	}

	@Override
	protected final Object[] getAllOutInternal() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));
		try {
			return ITEMS_TO_ARRAY.toArray(rarhValues.getValue(), rValueCount.getValue());
		} finally {
			// The references held by the native array are dropped after conversion, or after the
			// conversion throws.
			NObject.unrefArray(rarhValues.getValue(), rValueCount.getValue());
		}
	}

	@Override
	protected NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return ITEMS_TO_ARRAY;
	}

	protected abstract int getNative(HNObject handle, int index, HNObjectByReference rhValue);

	protected abstract int getAllNative(HNObject handle, ObjectArray values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);
}
