package com.pelnenor.jna;

import com.pelnenor.lang.NShortType;

import java.lang.reflect.Constructor;

/**
 * Array of 2-byte values of a registered NShortType; elements are read back with its (short)
 * constructor.
 */
public class NShortTypeArray<T extends NShortType> extends NativeArray<T> {

	private final Constructor<?> ctor;

	public NShortTypeArray(Class<?> cls, T[] values) {
		super(cls, 2, values.length, false);
		this.ctor = null;
		setObjectArray(values);
	}

	public NShortTypeArray(Class<?> cls, int length, Constructor<?> ctor) {
		super(cls, 2, length, false);
		this.ctor = ctor;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T getElement(long offset) {
		return (T) invoke(null, ctor, getShort(offset));
	}

	@Override
	protected void setElement(long offset, T value) {
		setShort(offset, value.getValue());
	}
}
