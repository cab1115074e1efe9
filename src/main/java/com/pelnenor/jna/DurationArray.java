/*
 * Stores Java millisecond durations as 8-byte native time spans through the NTypes conversions,
 * and hands them back as a primitive long array.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NTypes;

/**
 * Array of 8-byte native time spans for Java millisecond durations.
 */
public class DurationArray extends NativeArray<Long> {

	public DurationArray(long[] values) {
		super(Long.class, 8, values.length, false);
		for (int i = 0; i < values.length; i++) {
			// The input is a primitive long[], so each value is boxed and written here instead of
			// through setObjectArray. The offset is computed as a long.
			setElement((long) i * elementSize, values[i]);
		}
	}

	public DurationArray(int length) {
		super(Long.class, 8, length, false);
	}

	public long[] getLongArray() {
		// Each of the length() elements passes back through NTypes.toDuration before being
		// unboxed.
		long[] values = new long[length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getElement((long) i * elementSize);
		}
		return values;
	}

	@Override
	protected Long getElement(long offset) {
		return NTypes.toDuration(getLong(offset));
	}

	@Override
	protected void setElement(long offset, Long value) {
		setLong(offset, NTypes.toNativeDuration(value));
	}
}
