/*
 * Stores dates as 8-byte longs through the NTypes conversions. The isUTC flag picks between UTC
 * and local wall-clock time and is fixed when the array is built, so reads and writes of one array
 * always use the same conversion.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NTypes;

import java.util.Date;

/**
 * Array of 8-byte native dates, in UTC or in the local wall clock.
 */
public class DateArray extends NativeArray<Date> {

	private final boolean isUTC;

	public DateArray(Date[] values, boolean isUTC) {
		super(Date.class, 8, values.length, false);
		this.isUTC = isUTC;
		setObjectArray(values);
	}

	public DateArray(int length, boolean isUTC) {
		super(Date.class, 8, length, false);
		this.isUTC = isUTC;
	}

	@Override
	protected Date getElement(long offset) {
		return NTypes.toDate(getLong(offset), isUTC);
	}

	@Override
	protected void setElement(long offset, Date value) {
		setLong(offset, NTypes.toNativeDate(value, isUTC));
	}
}
