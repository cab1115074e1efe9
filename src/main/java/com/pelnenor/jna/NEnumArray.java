/*
 * Stores enum constants as their 4-byte NEnum codes and rebuilds them by reflectively calling the
 * supplied static get(int). Anything get throws, such as for an unknown code, is rethrown
 * unchecked by invoke.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NEnum;

import java.lang.reflect.Method;

/**
 * Array of 4-byte enum values; elements are read back with the enum's static get(int).
 */
public class NEnumArray<E> extends NativeArray<E> {

	private final Method getMethod;

	public NEnumArray(Class<?> cls, E[] values, Method getMethod) {
		super(cls, 4, values.length, false);
		this.getMethod = getMethod;
		setObjectArray(values);
	}

	public NEnumArray(Class<?> cls, int length, Method getMethod) {
		super(cls, 4, length, false);
		this.getMethod = getMethod;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected E getElement(long offset) {
		return (E) invoke(getMethod, null, getInt(offset));
	}

	@Override
	protected void setElement(long offset, E value) {
		// The cast means an element type that does not implement NEnum fails here with
		// ClassCastException.
		setInt(offset, ((NEnum) value).getValue());
	}
}
