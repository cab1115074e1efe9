package com.pelnenor.lang.jna;

import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NRational;

/**
 * Native rational: int numerator at offset 0, int denominator at offset 4. No content to free.
 */
public final class NRationalData extends NStructure<NRational> {

	public NRationalData() {
		super(8);
	}

	@Override
	protected void doDisposeContent() {
	}

	@Override
	protected NRational doGetObject() {
		return new NRational(getInt(0), getInt(4));
	}

	@Override
	protected void doSetObject(NRational value) {
		setInt(0, value.numerator);
		setInt(4, value.denominator);
	}
}
