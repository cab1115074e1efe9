/*
 * Converts items of type E to and from native structures through one TheItemsToArray, built from
 * the data class and its dispose method. Single-item calls create a fresh S, fill it or read it
 * around one native hook, and dispose it in a finally. Bulk reads go through an NStructureArray,
 * or through adopt when the array was allocated on the native side. The same converter is returned
 * for change notifications.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Changeable collection of native structures; items pass through a data object of class S that
 * is disposed after each native call.
 */
public abstract class NStructureCollection<E, S extends NStructure<E>> extends NSimpleCollection<E> {

	/**
	 * Created once per collection and shared by every read and write of this instance.
	 */
	private final NStructureReadOnlyCollection.TheItemsToArray<E, S> items;

	protected NStructureCollection(Class<E> cls, Class<S> dataClass, NObject owner) {
		super(cls, owner);
		items = new NStructureReadOnlyCollection.TheItemsToArray<E, S>(cls, dataClass, NTypeMap.getStructureDisposeMethod(dataClass));
	}

	@Override
	protected final E getInternal(int index) {
		S value = items.newData();
		try {
			NResult.check(getNative(NObject.toHandle(owner), index, value));
			// The value is read out of the structure before the finally disposes it.
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	@Override
	protected final int getAllInternal(E[] array) {
		// Created with ownsContent set to true. The finally disposes it whether or not the native
		// call succeeds.
		NStructureArray<E, S> values = items.newArray(array.length, true);
		try {
			int count = NResult.check(getAllNative(NObject.toHandle(owner), values, array.length));
			// Only the first count structures are converted into the caller's array.
			values.getObjectArray(array, count);
			return count;
		} finally {
			values.dispose();
		}
	}

	@Override
	protected final E[] getAllOutInternal() {
		PointerByReference rarValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), rarValues, rValueCount));
		// adopt converts the array and then disposes it in its own finally, so this method needs
		// no cleanup of its own.
		return items.adopt(rarValues.getValue(), rValueCount.getValue());
	}

	@Override
	protected final void setInternal(int index, E value) {
		S data = items.newData();
		try {
			// The structure is filled before setNative reads it, and it is disposed even when the
			// check throws.
			data.setObject(value);
			NResult.check(setNative(NObject.toHandle(owner), index, data));
		} finally {
			data.dispose();
		}
	}

	@Override
	protected final void addPlainInternal(E value) {
		S data = items.newData();
		try {
			data.setObject(value);
			NResult.check(addNative(NObject.toHandle(owner), data));
		} finally {
			data.dispose();
		}
	}

	@Override
	protected final int addWithOutIndexInternal(E value) {
		S data = items.newData();
		try {
			data.setObject(value);
			IntByReference rIndex = new IntByReference();
			// The native side reports, through rIndex, the index at which the item was added.
			NResult.check(addWithOutIndexNative(NObject.toHandle(owner), data, rIndex));
			return rIndex.getValue();
		} finally {
			data.dispose();
		}
	}

	@Override
	protected final void addInternal(int index, E value) {
		S data = items.newData();
		try {
			data.setObject(value);
			// This works like addPlainInternal, but with an explicit position passed to the index
			// overload.
			NResult.check(addNative(NObject.toHandle(owner), index, data));
		} finally {
			data.dispose();
		}
	}

	@Override
	protected NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return items;
	}

	protected abstract int getNative(HNObject handle, int index, S value);

	protected abstract int getAllNative(HNObject handle, NStructureArray<E, S> values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);

	protected abstract int setNative(HNObject handle, int index, S value);

	protected abstract int addNative(HNObject handle, S value);

	protected abstract int addWithOutIndexNative(HNObject handle, S value, IntByReference rIndex);

	protected abstract int addNative(HNObject handle, int index, S value);
}
