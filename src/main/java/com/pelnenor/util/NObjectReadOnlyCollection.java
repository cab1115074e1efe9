/*
 * Reads the items of a native owner as NObject wrappers through three subclass hooks: getNative
 * fetches one handle by index, getAllNative fills a preallocated NObjectArray, and getAllOutNative
 * returns an array allocated on the native side. Handles are wrapped by NObject.fromHandle, and
 * isCache decides whether wrappers are shared. After a single read or a native-allocated array is
 * wrapped, the references the native side handed over are released. indexOf compares raw handles,
 * so no wrapper is created while searching.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Read-only collection of native objects, each wrapped as E.
 */
public abstract class NObjectReadOnlyCollection<E extends NObject> extends NSimpleReadOnlyCollection<E> {

	protected NObjectReadOnlyCollection(Class<E> cls, NObject owner) {
		super(cls, owner);
	}

	/**
	 * The cache flag of fromHandle: whether wrappers are shared through the object map.
	 */
	protected boolean isCache() {
		return true;
	}

	/**
	 * Finds an item by its native handle; a NULL handle gives -1.
	 */
	protected int indexOf(HNObject hValue) {
		// A NULL handle is rejected before any native call is made.
		if (HNObject.NULL.equals(hValue)) {
			return -1;
		}
		HNObjectByReference rhItem = new HNObjectByReference();
		// size is read once, so the loop uses the count at its start. Each step fetches one handle
		// and compares it as a handle, not as a wrapper.
		for (int i = 0, n = size(); i < n; i++) {
			NResult.check(getNative(NObject.toHandle(owner), i, rhItem));
			try {
				if (hValue.equals(rhItem.getValue())) {
					return i;
				}
			} finally {
				// This runs on a match too, so getNative's reference is released before i is
				// returned.
				NObject.unref(rhItem.getValue());
			}
		}
		return -1;
	}

	@Override
	protected final E getInternal(int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, rhValue));
		try {
			// The wrapper takes its own reference, so the returned one is always released.
			return NObject.fromHandle(rhValue.getValue(), false, isCache(), cls);
		} finally {
			NObject.unref(rhValue.getValue());
		}
	}

	@Override
	protected final int getAllInternal(E[] array) {
		// The array is sized to the caller's array, and that length is passed as getAllNative's
		// limit. dispose runs in the finally even when the check throws.
		NObjectArray<E> values = new NObjectArray<E>(cls, array.length, true, isCache());
		try {
			int count = NResult.check(getAllNative(NObject.toHandle(owner), values, array.length));
			// Only count wrappers are copied. For example, an array of length 5 with a count of 3
			// gets slots 0 to 2 written, and slots 3 and 4 are left as they were.
			System.arraycopy(values.getObjectArray(count), 0, array, 0, count);
			return count;
		} finally {
			values.dispose();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected final E[] getAllOutInternal() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));
		try {
			// The array is converted with the same converter used for change notifications, so
			// each wrapper takes its own reference before the finally drops the references the
			// native array held.
			return (E[]) getItemsToList().toArray(rarhValues.getValue(), rValueCount.getValue());
		} finally {
			NObject.unrefArray(rarhValues.getValue(), rValueCount.getValue());
		}
	}

	/**
	 * Wraps borrowed handles; each wrapper takes its own reference.
	 */
	@Override
	protected NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new ItemsToArray() {

			@Override
			public Object[] toArray(Pointer items, int count) {
				E[] values = newArray(count);
				for (int i = 0; i < count; i++) {
					// Each slot is one pointer wide, so item i is read at byte offset i *
					// Native.POINTER_SIZE. The cast to long keeps the multiplication from
					// overflowing int. With 8-byte pointers, item 3 is at offset 24.
					values[i] = NObject.fromHandle(new HNObject(items.getPointer((long) i * Native.POINTER_SIZE)), false, isCache(), cls);
				}
				return values;
			}
		};
	}

	protected abstract int getNative(HNObject handle, int index, HNObjectByReference rhValue);

	protected abstract int getAllNative(HNObject handle, NObjectArray<E> values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);
}
