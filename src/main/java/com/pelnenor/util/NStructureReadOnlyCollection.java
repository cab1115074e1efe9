package com.pelnenor.util;

import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

import java.lang.reflect.Method;

/**
 * Base of read-only structure collections. Nothing extends it; its TheItemsToArray serves
 * NStructureCollection and NPropertyBag's listeners.
 */
public abstract class NStructureReadOnlyCollection<E, S extends NStructure<E>> extends NSimpleReadOnlyCollection<E> {

	/**
	 * Converts native structures of the data class; also serves NStructureCollection's reads.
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

	protected NStructureReadOnlyCollection(Class<E> cls, NObject owner) {
		super(cls, owner);
	}
}
