package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;

/**
 * Registration of an NObject wrapper class with the factory that wraps its handles.
 */
public class NObjectReg<T extends NObject> extends NTypeReg<T> {

	private final NObject.FromHandle fromHandle;

	NObjectReg(HNObject typeHandle, Class<T> cls, NObject.FromHandle fromHandle) {
		super(typeHandle, cls);
		this.fromHandle = fromHandle;
	}

	public NObject.FromHandle getFromHandle() {
		return fromHandle;
	}
}
