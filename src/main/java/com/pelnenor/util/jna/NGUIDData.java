package com.pelnenor.util.jna;

import com.pelnenor.jna.NStructure;

import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Native GUID: uint32 data1, uint16 data2, uint16 data3 in native byte order, then 8 bytes, taken
 * from the UUID's most and least significant bits.
 */
public final class NGUIDData extends NStructure<UUID> {

	public NGUIDData() {
		super(16);
	}

	@Override
	protected void doDisposeContent() {
	}

	@Override
	protected UUID doGetObject() {
		long msb = ((long) getInt(0) << 32) | ((getShort(4) & 0xFFFFL) << 16) | (getShort(6) & 0xFFFFL);
		// JNA's buffers come in native order; the last 8 bytes are big-endian.
		return new UUID(msb, getByteBuffer(8, 8).order(ByteOrder.BIG_ENDIAN).getLong());
	}

	@Override
	protected void doSetObject(UUID value) {
		long msb = value.getMostSignificantBits();
		setInt(0, (int) (msb >>> 32));
		setShort(4, (short) (msb >>> 16));
		setShort(6, (short) msb);
		getByteBuffer(8, 8).order(ByteOrder.BIG_ENDIAN).putLong(value.getLeastSignificantBits());
	}
}
