package com.pelnenor.jna;

import com.pelnenor.lang.NIntType;

import java.lang.reflect.Constructor;

/**
 * Array of 4-byte values of a registered NIntType; elements are read back with its (int)
 * constructor.
 */
public class NIntTypeArray<T extends NIntType> extends NativeArray<T> {

	private final Constructor<?> ctor;

	public NIntTypeArray(Class<?> cls, T[] values) {
		super(cls, 4, values.length, false);
		this.ctor = null;
		setObjectArray(values);
	}

	public NIntTypeArray(Class<?> cls, int length, Constructor<?> ctor) {
		super(cls, 4, length, false);
		this.ctor = ctor;
	}

	/**
	 * Finds the element class's public (int) constructor itself.
	 */
	public NIntTypeArray(Class<?> cls, int length) {
		this(cls, length, constructorOf(cls));
	}

	private static Constructor<?> constructorOf(Class<?> cls) {
		try {
			return cls.getConstructor(int.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T getElement(long offset) {
		return (T) invoke(null, ctor, getInt(offset));
	}

	@Override
	protected void setElement(long offset, T value) {
		setInt(offset, value.getValue());
	}
}
