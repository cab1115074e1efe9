package com.pelnenor.jna;

import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Array of native string handles; owned strings are freed by dispose() unless released.
 */
public class StringArray extends NativeArray<String> {

	public StringArray(String[] values) {
		super(String.class, Native.POINTER_SIZE, values.length, true);
		setObjectArray(values);
	}

	public StringArray(int length) {
		super(String.class, Native.POINTER_SIZE, length, true);
	}

	/**
	 * Wraps a native string array; the flags say whether dispose() frees the block and the strings.
	 */
	public StringArray(Pointer array, int count, boolean ownsArray, boolean ownsStrings) {
		super(String.class, Native.POINTER_SIZE, array, count, ownsArray, ownsStrings);
	}

	@Override
	protected String getElement(long offset) {
		return NTypes.toString(new HNString(getPointer(offset)));
	}

	@Override
	protected void setElement(long offset, String value) {
		setPointer(offset, NStringWrapper.create(value));
	}

	@Override
	protected void disposeContent() {
		for (int i = 0; i < length(); i++) {
			NTypes.free(new HNString(getPointer((long) i * elementSize)));
		}
	}
}
