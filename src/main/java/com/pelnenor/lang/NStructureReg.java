package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;

import java.lang.reflect.Method;

/**
 * Registration of a structure class with its data class and the data class's static
 * dispose(Pointer), null where missing.
 */
public class NStructureReg<T, D extends NStructure<T>> extends NTypeReg<T> {

	private final Class<D> dataClass;
	private final Method disposeMethod;

	NStructureReg(HNObject typeHandle, Class<T> cls, Class<D> dataClass, Method disposeMethod) {
		super(typeHandle, cls);
		this.dataClass = dataClass;
		this.disposeMethod = disposeMethod;
	}

	public Class<D> getDataClass() {
		return dataClass;
	}

	public Method getDisposeMethod() {
		return disposeMethod;
	}
}
