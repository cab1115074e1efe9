/*
 * Registration that NTypeMap.addIntType makes for an NLongType subclass.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;

import java.lang.reflect.Constructor;

/**
 * Registration of an NLongType subclass with its (long) constructor.
 */
public class NLongTypeReg<T extends NLongType> extends NTypeReg<T> {

	/**
	 * It was already made accessible, so even a private (long) constructor can be invoked.
	 */
	private final Constructor<T> constructor;

	NLongTypeReg(HNObject typeHandle, Class<T> cls, Constructor<T> constructor) {
		super(typeHandle, cls);
		this.constructor = constructor;
	}

	public Constructor<T> getConstructor() {
		return constructor;
	}
}
