package com.pelnenor.jna;

import com.pelnenor.lang.NByteType;

import java.lang.reflect.Constructor;

/**
 * Array of 1-byte values of a registered NByteType; elements are read back with its (byte)
 * constructor.
 */
public class NByteTypeArray<T extends NByteType> extends NativeArray<T> {

	private final Constructor<?> ctor;

	public NByteTypeArray(Class<?> cls, T[] values) {
		super(cls, 1, values.length, false);
		this.ctor = null;
		setObjectArray(values);
	}

	public NByteTypeArray(Class<?> cls, int length, Constructor<?> ctor) {
		super(cls, 1, length, false);
		this.ctor = ctor;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T getElement(long offset) {
		return (T) invoke(null, ctor, getByte(offset));
	}

	@Override
	protected void setElement(long offset, T value) {
		setByte(offset, value.getValue());
	}
}
