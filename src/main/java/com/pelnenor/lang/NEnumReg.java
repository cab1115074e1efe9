package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;

import java.lang.reflect.Method;

/**
 * Registration of an enum with its static get(int) and getSet(int), null where missing.
 */
public class NEnumReg<E> extends NTypeReg<E> {

	private final Method getMethod;
	private final Method getSetMethod;

	NEnumReg(HNObject typeHandle, Class<E> cls, Method getMethod, Method getSetMethod) {
		super(typeHandle, cls);
		this.getMethod = getMethod;
		this.getSetMethod = getSetMethod;
	}

	public Method getGetMethod() {
		return getMethod;
	}

	public Method getGetSetMethod() {
		return getSetMethod;
	}
}
