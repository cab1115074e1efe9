package com.pelnenor.jna;

import com.pelnenor.lang.NRational;

/**
 * Array of 8-byte rationals (int numerator, int denominator). The unsigned flag changes nothing
 * in the layout.
 */
public class NRationalArray extends NativeArray<NRational> {

	public NRationalArray(NRational[] values, boolean unsigned) {
		super(NRational.class, 8, values.length, false);
		setObjectArray(values);
	}

	public NRationalArray(int length, boolean unsigned) {
		super(NRational.class, 8, length, false);
	}

	@Override
	protected NRational getElement(long offset) {
		return new NRational(getInt(offset), getInt(offset + 4));
	}

	@Override
	protected void setElement(long offset, NRational value) {
		setInt(offset, value.numerator);
		setInt(offset + 4, value.denominator);
	}
}
