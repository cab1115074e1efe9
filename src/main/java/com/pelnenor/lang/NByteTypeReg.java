/*
 * Registration that NTypeMap.addIntType makes for an NByteType subclass.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;

import java.lang.reflect.Constructor;

/**
 * Registration of an NByteType subclass with its (byte) constructor.
 */
public class NByteTypeReg<T extends NByteType> extends NTypeReg<T> {

	/**
	 * It was already made accessible, so even a private (byte) constructor can be invoked.
	 */
	private final Constructor<T> constructor;

	NByteTypeReg(HNObject typeHandle, Class<T> cls, Constructor<T> constructor) {
		super(typeHandle, cls);
		this.constructor = constructor;
	}

	public Constructor<T> getConstructor() {
		return constructor;
	}
}
