package com.pelnenor.jna;

import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;

import java.lang.reflect.Method;

/**
 * Array of native structures laid out like the data class D, each element converted through a
 * temporary D. Owned element contents are disposed with the data class's static dispose(Pointer)
 * unless the array was released; without a dispose method the elements have no content.
 */
public class NStructureArray<T, D extends NStructure<T>> extends NativeArray<T> {

	private final Class<?> dataCls;
	private final Method disposeMethod;

	public NStructureArray(Class<?> cls, Class<?> dataCls, T[] values) {
		this(cls, dataCls, values, null);
	}

	public NStructureArray(Class<?> cls, Class<?> dataCls, T[] values, Method disposeMethod) {
		super(cls, sizeOf(dataCls), values.length, true);
		this.dataCls = dataCls;
		this.disposeMethod = disposeMethod;
		setObjectArray(values);
	}

	public NStructureArray(Class<?> cls, Class<?> dataCls, int length) {
		this(cls, dataCls, length, true, null);
	}

	/**
	 * Output array; ownsContent says whether dispose() disposes what a native call filled in.
	 */
	public NStructureArray(Class<?> cls, Class<?> dataCls, int length, boolean ownsContent, Method disposeMethod) {
		super(cls, sizeOf(dataCls), length, ownsContent);
		this.dataCls = dataCls;
		this.disposeMethod = disposeMethod;
	}

	/**
	 * Adopts a native array with its contents; the dispose method is looked up in the type map.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public NStructureArray(Class<?> cls, Class<?> dataCls, Pointer array, int count) {
		this(cls, dataCls, array, count, NTypeMap.getStructureDisposeMethod((Class) dataCls));
	}

	public NStructureArray(Class<?> cls, Class<?> dataCls, Pointer array, int count, Method disposeMethod) {
		super(cls, sizeOf(dataCls), array, count, true, true);
		this.dataCls = dataCls;
		this.disposeMethod = disposeMethod;
	}

	/**
	 * A zero-filled instance of the data class whose content dispose() leaves alone.
	 */
	private static NStructure<?> newData(Class<?> dataCls) {
		try {
			NStructure<?> d = (NStructure<?>) dataCls.getConstructor().newInstance();
			d.release();
			return d;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static int sizeOf(Class<?> dataCls) {
		NStructure<?> d = newData(dataCls);
		try {
			return (int) d.size();
		} finally {
			d.dispose();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T getElement(long offset) {
		NStructure<T> d = (NStructure<T>) newData(dataCls);
		try {
			d.write(0, getByteArray(offset, elementSize), 0, elementSize);
			return d.getObject();
		} finally {
			d.dispose();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setElement(long offset, T value) {
		NStructure<T> d = (NStructure<T>) newData(dataCls);
		try {
			d.setObject(value);
			// The array takes over the content along with the bytes.
			write(offset, d.getByteArray(0, elementSize), 0, elementSize);
			d.release();
		} finally {
			d.dispose();
		}
	}

	@Override
	protected void disposeContent() {
		if (disposeMethod != null) {
			for (int i = 0; i < length(); i++) {
				invoke(disposeMethod, null, share((long) i * elementSize));
			}
		}
	}
}
