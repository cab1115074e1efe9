package com.pelnenor.jna;

import com.pelnenor.lang.NTypes;

import java.lang.reflect.Method;
import java.util.EnumSet;

/**
 * Array of 4-byte flag masks; elements are read back with the enum's static getSet(int). The
 * result is an EnumSet[], so cls is not needed (and may be null).
 */
public class NEnumSetArray<E extends Enum<E>> extends NativeArray<EnumSet<E>> {

	private final Method getSetMethod;

	public NEnumSetArray(Class<?> cls, EnumSet<E>[] values, Method getSetMethod) {
		super(EnumSet.class, 4, values.length, false);
		this.getSetMethod = getSetMethod;
		setObjectArray(values);
	}

	public NEnumSetArray(Class<?> cls, int length, Method getSetMethod) {
		super(EnumSet.class, 4, length, false);
		this.getSetMethod = getSetMethod;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected EnumSet<E> getElement(long offset) {
		return (EnumSet<E>) invoke(getSetMethod, null, getInt(offset));
	}

	@Override
	protected void setElement(long offset, EnumSet<E> value) {
		setInt(offset, NTypes.getValue(value));
	}
}
