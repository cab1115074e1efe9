package com.pelnenor.lang.jna;

import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NComplex;

/**
 * Native complex: double real at offset 0, double imaginary at offset 8. No content to free.
 */
public final class NComplexData extends NStructure<NComplex> {

	public NComplexData() {
		super(16);
	}

	@Override
	protected void doDisposeContent() {
	}

	@Override
	protected NComplex doGetObject() {
		return new NComplex(getDouble(0), getDouble(8));
	}

	@Override
	protected void doSetObject(NComplex value) {
		setDouble(0, value.real);
		setDouble(8, value.imaginary);
	}
}
