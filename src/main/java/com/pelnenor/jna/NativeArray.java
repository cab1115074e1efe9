package com.pelnenor.jna;

import com.pelnenor.lang.NCore;
import com.sun.jna.Pointer;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Native buffer of fixed-size elements: a block from NCore.calloc (NULL for no elements) or one
 * adopted from native code, freed with NCore.free. release() marks the contents (strings,
 * references, structure contents) as adopted by native code, so dispose() then frees the block
 * alone.
 */
public abstract class NativeArray<T> extends Pointer {

	protected final Class<?> cls;
	protected final int elementSize;
	private final int length;
	private final boolean ownsArray;
	private final boolean ownsElements;
	private boolean released;

	protected NativeArray(Class<?> cls, int elementSize, int length, boolean ownsElements) {
		this(cls, elementSize, length == 0 ? null : NCore.calloc((long) elementSize * length), length, true, ownsElements);
	}

	protected NativeArray(Class<?> cls, int elementSize, Pointer array, int length, boolean ownsArray, boolean ownsElements) {
		super(Pointer.nativeValue(array));
		this.cls = cls;
		this.elementSize = elementSize;
		this.length = length;
		this.ownsArray = ownsArray;
		this.ownsElements = ownsElements;
	}

	/**
	 * Calls a static method (m non-null) or a constructor with one argument; what it throws is
	 * rethrown unchecked.
	 */
	static Object invoke(Method m, Constructor<?> c, Object arg) {
		try {
			return m != null ? m.invoke(null, arg) : c.newInstance(arg);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	protected abstract T getElement(long offset);

	protected abstract void setElement(long offset, T value);

	/**
	 * Frees the element contents; runs from dispose() for an owning, unreleased array.
	 */
	protected void disposeContent() {
	}

	/**
	 * Writes every element; if one fails, what was written so far is disposed with the block.
	 */
	protected final void setObjectArray(T[] values) {
		try {
			for (int i = 0; i < length; i++) {
				setElement((long) i * elementSize, values[i]);
			}
		} catch (Throwable th) {
			dispose();
			throw th;
		}
	}

	public T[] getObjectArray() {
		return getObjectArray(length);
	}

	public T[] getObjectArray(int count) {
		@SuppressWarnings("unchecked")
		T[] values = (T[]) Array.newInstance(cls, count);
		getObjectArray(values, count);
		return values;
	}

	/**
	 * Copies the first count elements into values; the rest of values is left untouched.
	 */
	public void getObjectArray(T[] values, int count) {
		for (int i = 0; i < count; i++) {
			values[i] = getElement((long) i * elementSize);
		}
	}

	/**
	 * Byte size of the block.
	 */
	public long size() {
		return (long) elementSize * length;
	}

	public int length() {
		return length;
	}

	public void release() {
		released = true;
	}

	public void dispose() {
		if (peer != 0) {
			try {
				if (ownsElements && !released) {
					disposeContent();
				}
			} finally {
				if (ownsArray) {
					NCore.free(this);
				}
				peer = 0;
			}
		}
	}
}
