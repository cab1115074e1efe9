package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;

/**
 * A Java class registered with its native type. NTypeMap holds the type handle's reference.
 */
public class NTypeReg<T> {

	private final HNObject typeHandle;
	private final Class<T> cls;

	NTypeReg(HNObject typeHandle, Class<T> cls) {
		this.typeHandle = typeHandle;
		this.cls = cls;
	}

	public HNObject getTypeHandle() {
		return typeHandle;
	}

	public Class<T> getCls() {
		return cls;
	}
}
