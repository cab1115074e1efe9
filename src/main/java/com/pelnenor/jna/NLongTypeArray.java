package com.pelnenor.jna;

import com.pelnenor.lang.NLongType;

import java.lang.reflect.Constructor;

/**
 * Array of 8-byte values of a registered NLongType; elements are read back with its (long)
 * constructor.
 */
public class NLongTypeArray<T extends NLongType> extends NativeArray<T> {

	private final Constructor<?> ctor;

	public NLongTypeArray(Class<?> cls, T[] values) {
		super(cls, 8, values.length, false);
		this.ctor = null;
		setObjectArray(values);
	}

	public NLongTypeArray(Class<?> cls, int length, Constructor<?> ctor) {
		super(cls, 8, length, false);
		this.ctor = ctor;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T getElement(long offset) {
		return (T) invoke(null, ctor, getLong(offset));
	}

	@Override
	protected void setElement(long offset, T value) {
		setLong(offset, value.getValue());
	}
}
