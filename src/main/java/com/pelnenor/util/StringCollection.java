/*
 * Adapts a native string list, reached through the owner's handle, to the generic collection base
 * by implementing each read and write through abstract native calls that subclasses supply.
 * Outgoing strings are wrapped for one call and closed when it ends. Returned native strings and
 * string arrays are converted to Java strings and then released in finally blocks.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public abstract class StringCollection extends NSimpleCollection<String> {

	/**
	 * Fixes the element type to String; owner supplies the handle passed to every native call
	 * below.
	 */
	protected StringCollection(NObject owner) {
		super(String.class, owner);
	}

	@Override
	protected final String getInternal(int index) {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(getNative(NObject.toHandle(owner), index, rhValue));
		// The native call stored a string handle; the finally frees it even when conversion to a
		// Java string throws.
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	@Override
	protected final int getAllInternal(String[] array) {
		// When out-style retrieval is supported, the native side allocates the array and reports
		// its length; otherwise the caller's array length sizes a buffer that the native side
		// fills.
		if (supportsGetAllOut()) {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rValueCount = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));
			Pointer arhValues = rarhValues.getValue();
			int valueCount = rValueCount.getValue();
			try {
				StringArray values = new StringArray(arhValues, valueCount, true, true);
				// Once the StringArray owns the native array, clearing these makes the outer
				// finally pass null and zero instead of freeing that memory a second time; if the
				// constructor throws, the outer finally still frees the raw array.
				arhValues = null;
				valueCount = 0;
				try {
					values.getObjectArray(array, values.length());
					return values.length();
				} finally {
					values.dispose();
				}
			} finally {
				NTypes.freeStringArray(arhValues, valueCount);
			}
		} else {
			final int count = array.length;
			StringArray values = new StringArray(count);
			try {
				// The returned count limits how many slots are copied: with a 10-slot array and 4
				// stored strings, array[0..3] are filled and 4 is returned.
				int result = NResult.check(getAllNative(NObject.toHandle(owner), values, count));
				values.getObjectArray(array, result);
				return result;
			} finally {
				values.dispose();
			}
		}
	}

	@Override
	protected final String[] getAllOutInternal() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			StringArray values = new StringArray(arhValues, valueCount, true, true);
			// Same ownership handover as in getAllInternal, after which the whole array is
			// converted and returned.
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NTypes.freeStringArray(arhValues, valueCount);
		}
	}

	@Override
	protected final void setInternal(int index, String value) {
		// The wrapper's native string lives only for this call and is closed whether or not the
		// native call succeeds.
		try (NStringWrapper hValue = new NStringWrapper(value)) {
			NResult.check(setNative(NObject.toHandle(owner), index, hValue.getHandle()));
		}
	}

	@Override
	protected final void addPlainInternal(String value) {
		try (NStringWrapper hValue = new NStringWrapper(value)) {
			NResult.check(addNative(NObject.toHandle(owner), hValue.getHandle()));
		}
	}

	@Override
	protected final int addWithOutIndexInternal(String value) {
		IntByReference rIndex = new IntByReference();
		try (NStringWrapper hValue = new NStringWrapper(value)) {
			NResult.check(addWithOutIndexNative(NObject.toHandle(owner), hValue.getHandle(), rIndex));
			// The native side reports where the value was placed, and that index is returned.
			return rIndex.getValue();
		}
	}

	@Override
	protected final void addInternal(int index, String value) {
		try (NStringWrapper hValue = new NStringWrapper(value)) {
			NResult.check(addNative(NObject.toHandle(owner), index, hValue.getHandle()));
		}
	}

	@Override
	protected final int removeWithOutIndexInternal(String value) {
		IntByReference rIndex = new IntByReference();
		try (NStringWrapper hValue = new NStringWrapper(value)) {
			NResult.check(removeWithOutIndexNative(NObject.toHandle(owner), hValue.getHandle(), rIndex));
			return rIndex.getValue();
		}
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new StringReadOnlyCollection.TheItemsToArray();
	}

	/**
	 * Each hook returns a native result code that the methods above pass to NResult.check;
	 * subclasses bind them to concrete native functions.
	 */
	protected abstract int getNative(HNObject handle, int index, HNStringByReference rhValue);
	protected abstract int getAllNative(HNObject handle, StringArray values, int count);
	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);
	protected abstract int setNative(HNObject handle, int index, HNString hValue);
	protected abstract int addNative(HNObject handle, HNString hValue);
	protected abstract int addWithOutIndexNative(HNObject handle, HNString hValue, IntByReference rIndex);
	protected abstract int addNative(HNObject handle, int index, HNString hValue);
	protected abstract int removeWithOutIndexNative(HNObject obj, HNString hValue, IntByReference rIndex);
}
