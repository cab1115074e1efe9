/*
 * Reads the strings of a native owner by copying native string handles into Java Strings. A single
 * read copies the string and then frees its handle. Bulk reads fill a StringArray bounded by the
 * caller's array length and copy count entries out. Native-allocated arrays are converted by
 * TheItemsToArray and then freed with freeStringArray. getItemsToList returns a new converter on
 * each call, for use in change notifications.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Read-only string collection of a native owner; subclasses supply the native entry points.
 */
public abstract class StringReadOnlyCollection extends NSimpleReadOnlyCollection<String> {

	/**
	 * Copies an array of native strings; the array and its strings stay with the caller.
	 */
	public static final class TheItemsToArray implements ItemsToArray {

		@Override
		public String[] toArray(Pointer items, int count) {
			String[] values = new String[count];
			for (int i = 0; i < count; i++) {
				// Slot i holds one string handle at byte offset i * Native.POINTER_SIZE, and
				// NTypes.toString copies it.
				values[i] = NTypes.toString(new HNString(items.getPointer((long) i * Native.POINTER_SIZE)));
			}
			return values;
		}
	}

	protected StringReadOnlyCollection(NObject owner) {
		super(String.class, owner);
	}

	@Override
	protected final String getInternal(int index) {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, rhValue));
		try {
			// The string is copied before the finally frees the native handle.
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	@Override
	protected final int getAllInternal(String[] array) {
		StringArray values = new StringArray(array.length);
		try {
			int count = NResult.check(getAllNative(NObject.toHandle(owner), values, array.length));
			// Only the first count entries are copied into the caller's array.
			values.getObjectArray(array, count);
			return count;
		} finally {
			values.dispose();
		}
	}

	@Override
	protected final String[] getAllOutInternal() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));
		try {
			return new TheItemsToArray().toArray(rarhValues.getValue(), rValueCount.getValue());
		} finally {
			// This runs after the conversion, or when it throws, and releases the strings and the
			// array the native side handed over.
			NTypes.freeStringArray(rarhValues.getValue(), rValueCount.getValue());
		}
	}

	@Override
	protected NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new TheItemsToArray();
	}

	protected abstract int getNative(HNObject handle, int index, HNStringByReference rhValue);

	protected abstract int getAllNative(HNObject handle, StringArray values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);
}
