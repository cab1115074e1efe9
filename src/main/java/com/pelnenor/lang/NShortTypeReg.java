/*
 * Registration that NTypeMap.addIntType makes for an NShortType subclass.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;

import java.lang.reflect.Constructor;

/**
 * Registration of an NShortType subclass with its (short) constructor.
 */
public class NShortTypeReg<T extends NShortType> extends NTypeReg<T> {

	/**
	 * It was already made accessible, so even a private (short) constructor can be invoked.
	 */
	private final Constructor<T> constructor;

	NShortTypeReg(HNObject typeHandle, Class<T> cls, Constructor<T> constructor) {
		super(typeHandle, cls);
		this.constructor = constructor;
	}

	public Constructor<T> getConstructor() {
		return constructor;
	}
}
