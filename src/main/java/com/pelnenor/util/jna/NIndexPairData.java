package com.pelnenor.util.jna;

import com.pelnenor.jna.NStructure;
import com.pelnenor.util.NIndexPair;

/**
 * Native index pair: int index1 at offset 0, int index2 at offset 4.
 */
public final class NIndexPairData extends NStructure<NIndexPair> {

	public NIndexPairData() {
		super(8);
	}

	@Override
	protected void doDisposeContent() {
	}

	@Override
	protected NIndexPair doGetObject() {
		return new NIndexPair(getInt(0), getInt(4));
	}

	@Override
	protected void doSetObject(NIndexPair value) {
		setInt(0, value.index1);
		setInt(4, value.index2);
	}
}
