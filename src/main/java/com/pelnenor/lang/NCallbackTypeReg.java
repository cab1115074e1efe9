package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;

import java.util.EventListener;

/**
 * Registration of a listener interface with the native callback that calls it.
 */
public class NCallbackTypeReg<T extends EventListener> extends NTypeReg<T> {

	private final NCallback callback;

	NCallbackTypeReg(HNObject typeHandle, Class<T> cls, NCallback callback) {
		super(typeHandle, cls);
		this.callback = callback;
	}

	public NCallback getCallback() {
		return callback;
	}
}
