/*
 * Adds write operations on top of the read-only native collection, implemented through subclass
 * hooks for add, set, remove, clear and capacity. Every public change calls touch once its work is
 * done. add uses addWithOutIndexInternal or addPlainInternal, depending on
 * supportsAddWithOutIndex. Removing by value uses removeWithOutIndexInternal when
 * supportsRemoveByValue is true; otherwise it uses indexOf followed by removal by index. The
 * capacity methods never call touch.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.ptr.IntByReference;

/**
 * Native collection that can also be changed. Each change bumps the count read by getModCount
 * only after the native call succeeded.
 */
public abstract class NSimpleCollection<E> extends NSimpleReadOnlyCollection<E> {

	protected NSimpleCollection(Class<E> cls, NObject owner) {
		super(cls, owner);
	}

	protected abstract void setInternal(int index, E value);

	protected abstract void addPlainInternal(E value);

	protected abstract int addWithOutIndexInternal(E value);

	protected abstract void addInternal(int index, E value);

	protected abstract int getCapacityNative(HNObject handle, IntByReference rValue);

	protected abstract int setCapacityNative(HNObject handle, int value);

	protected abstract int removeNative(HNObject handle, int index);

	protected abstract int removeRangeNative(HNObject handle, int index, int count);

	protected abstract int clearNative(HNObject handle);

	/**
	 * Returns the index the removed item had, or -1 if it was absent. Used only when
	 * supportsRemoveByValue is true.
	 */
	protected int removeWithOutIndexInternal(E value) {
		throw new UnsupportedOperationException();
	}

	protected boolean supportsAddWithOutIndex() {
		return false;
	}

	protected boolean supportsRemoveByValue() {
		return false;
	}

	@Override
	public boolean add(E e) {
		// The index returned here is not used. add returns true on every path that does not throw.
		if (supportsAddWithOutIndex()) {
			addWithOutIndexInternal(e);
		} else {
			addPlainInternal(e);
		}
		touch();
		return true;
	}

	public void add(int index, E e) {
		addInternal(index, e);
		touch();
	}

	public E set(int index, E e) {
		// The old item is read before setInternal runs, so it can be returned. If get throws for a
		// bad index, nothing is written.
		E value = get(index);
		setInternal(index, e);
		touch();
		return value;
	}

	public E remove(int index) {
		// Read first, so the removed item can be returned.
		E value = get(index);
		NResult.check(removeNative(NObject.toHandle(owner), index));
		touch();
		return value;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean remove(Object o) {
		if (supportsRemoveByValue()) {
			// A negative result means the item was absent, and in that case the count is left
			// unchanged.
			if (removeWithOutIndexInternal((E) o) < 0) {
				return false;
			}
			touch();
			return true;
		}
		// indexOf compares with Objects.equals against get(i). remove(index) does its own touch,
		// so there is none here.
		int index = indexOf(o);
		if (index == -1) {
			return false;
		}
		remove(index);
		return true;
	}

	public void removeRange(int fromIndex, int toIndex) {
		// The half-open range is converted to a start and a count. For example, fromIndex 2 and
		// toIndex 5 remove three items, at 2, 3 and 4.
		NResult.check(removeRangeNative(NObject.toHandle(owner), fromIndex, toIndex - fromIndex));
		touch();
	}

	@Override
	public void clear() {
		NResult.check(clearNative(NObject.toHandle(owner)));
		touch();
	}

	public int getCapacity() {
		IntByReference rValue = new IntByReference();
		NResult.check(getCapacityNative(NObject.toHandle(owner), rValue));
		return rValue.getValue();
	}

	public void setCapacity(int value) {
		// No touch follows, so a capacity change does not make running iterators throw.
		NResult.check(setCapacityNative(NObject.toHandle(owner), value));
	}
}
