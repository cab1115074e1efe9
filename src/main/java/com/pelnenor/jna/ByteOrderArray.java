/*
 * Stores ByteOrder values as 4-byte ints using the NIOTypes codes, so LITTLE_ENDIAN is written as
 * 1. Reading any int other than 0 or 1 throws IllegalArgumentException, and dispose() frees only
 * the block.
 */
package com.pelnenor.jna;

import com.pelnenor.io.NIOTypes;

import java.nio.ByteOrder;

/**
 * Array of 4-byte native NByteOrder values.
 */
public class ByteOrderArray extends NativeArray<ByteOrder> {

	public ByteOrderArray(ByteOrder[] values) {
		super(ByteOrder.class, 4, values.length, false);
		setObjectArray(values);
	}

	public ByteOrderArray(int length) {
		super(ByteOrder.class, 4, length, false);
	}

	@Override
	protected ByteOrder getElement(long offset) {
		return NIOTypes.getByteOrder(getInt(offset));
	}

	@Override
	protected void setElement(long offset, ByteOrder value) {
		setInt(offset, NIOTypes.getValue(value));
	}
}
