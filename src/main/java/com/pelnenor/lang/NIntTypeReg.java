/*
 * Registration that NTypeMap.addIntType makes for an NIntType subclass.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;

import java.lang.reflect.Constructor;

/**
 * Registration of an NIntType subclass with its (int) constructor.
 */
public class NIntTypeReg<T extends NIntType> extends NTypeReg<T> {

	/**
	 * It was already made accessible, so even a private (int) constructor can be invoked.
	 */
	private final Constructor<T> constructor;

	NIntTypeReg(HNObject typeHandle, Class<T> cls, Constructor<T> constructor) {
		super(typeHandle, cls);
		this.constructor = constructor;
	}

	public Constructor<T> getConstructor() {
		return constructor;
	}
}
