package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Method;

/**
 * Read-only collection of native structures, each converted through its data class S.
 */
public abstract class NStructureReadOnlyCollection<E, S extends NStructure<E>> extends NSimpleReadOnlyCollection<E> {

	/**
	 * Converts native structures of the data class; also serves the structure collections'
	 * reads.
	 */
	public static final class TheItemsToArray<E, S extends NStructure<E>> implements ItemsToArray {

		private final Class<E> cls;
		private final Class<S> dataClass;
		private final Method disposeMethod;

		public TheItemsToArray(Class<E> cls, Class<S> dataClass, Method disposeMethod) {
			this.cls = cls;
			this.dataClass = dataClass;
			this.disposeMethod = disposeMethod;
		}

		/**
		 * Copies the structures into an array that leaves their content to the caller.
		 */
		@Override
		public E[] toArray(Pointer items, int count) {
			NStructureArray<E, S> values = newArray(count, false);
			try {
				int size = (int) values.size();
				if (size > 0) {
					values.write(0, items.getByteArray(0, size), 0, size);
				}
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		}

		S newData() {
			try {
				return dataClass.getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		NStructureArray<E, S> newArray(int length, boolean ownsContent) {
			return new NStructureArray<E, S>(cls, dataClass, length, ownsContent, disposeMethod);
		}

		/**
		 * Converts a native-allocated array, then disposes its structures and frees it.
		 */
		E[] adopt(Pointer arValues, int count) {
			try {
				return toArray(arValues, count);
			} finally {
				NTypes.disposeArray(dataClass, arValues, count, disposeMethod);
			}
		}
	}

	final TheItemsToArray<E, S> items;

	protected NStructureReadOnlyCollection(Class<E> cls, Class<S> dataClass, NObject owner) {
		super(cls, owner);
		items = new TheItemsToArray<E, S>(cls, dataClass, NTypeMap.getStructureDisposeMethod(dataClass));
	}

	@Override
	protected final E getInternal(int index) {
		S value = items.newData();
		try {
			NResult.check(getNative(NObject.toHandle(owner), index, value));
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	@Override
	protected final int getAllInternal(E[] array) {
		NStructureArray<E, S> values = items.newArray(array.length, true);
		try {
			int count = NResult.check(getAllNative(NObject.toHandle(owner), values, array.length));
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
		return items.adopt(rarValues.getValue(), rValueCount.getValue());
	}

	@Override
	protected NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return items;
	}

	protected abstract int getNative(HNObject handle, int index, S value);

	protected abstract int getAllNative(HNObject handle, NStructureArray<E, S> values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);
}
