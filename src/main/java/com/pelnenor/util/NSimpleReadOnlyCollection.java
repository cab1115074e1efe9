package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.event.NCollectionChangeAction;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Read-only view of items that live in a native owner object. Every read goes to the native side
 * through the subclass's hooks, which get the owner's handle.
 */
public abstract class NSimpleReadOnlyCollection<E> extends AbstractCollection<E> {

	/**
	 * Converts the items of a collection-changed notification. They are borrowed for the call, so
	 * they are copied and never freed.
	 */
	public interface ItemsToArray {
		Object[] toArray(Pointer items, int count);
	}

	protected interface NCollectionChangedCallback extends NCallback {
		int invoke(HNObject hObject, int action, Pointer arNewItems, int newIndex, int newCount, Pointer arOldItems, int oldIndex, int oldCount, Pointer pParam);
	}

	protected static final NCollectionChangedCallback collectionChangedCallback = new NCollectionChangedCallback() {

		@Override
		public int invoke(HNObject hObject, int action, Pointer arNewItems, int newIndex, int newCount, Pointer arOldItems, int oldIndex, int oldCount, Pointer pParam) {
			// Nothing may be thrown back into native code: a Throwable becomes the last error.
			try {
				NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
				ItemsToArray items = p.getItemsToArray();
				((NCollectionChangeListener) p.getListener()).collectionChanged(new NCollectionChangeEvent(p.getTarget(hObject, NObject.class),
						NCollectionChangeAction.get(action), toList(items, arNewItems, newCount), newIndex, toList(items, arOldItems, oldCount), oldIndex));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static List<?> toList(ItemsToArray items, Pointer p, int count) {
		return count == 0 ? Collections.emptyList() : Arrays.asList(items.toArray(p, count));
	}

	protected final NObject owner;
	final Class<E> cls;
	private int modCount;

	protected NSimpleReadOnlyCollection(Class<E> cls, NObject owner) {
		this.cls = cls;
		this.owner = owner;
	}

	protected abstract int sizeNative(HNObject handle, IntByReference rValue);

	protected abstract int addCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract NTypes.TargetTransform getObjectToCollection();

	protected abstract E getInternal(int index);

	/**
	 * Fills the array from the front and returns how many items were written.
	 */
	protected abstract int getAllInternal(E[] array);

	protected abstract E[] getAllOutInternal();

	protected abstract ItemsToArray getItemsToList();

	protected boolean supportsGetAllOut() {
		return false;
	}

	protected boolean supportsCollectionChanged() {
		return false;
	}

	protected int getModCount() {
		return modCount;
	}

	/**
	 * Called after every successful change, so running iterators fail fast.
	 */
	protected void touch() {
		modCount++;
	}

	@SuppressWarnings("unchecked")
	final E[] newArray(int length) {
		return (E[]) Array.newInstance(cls, length);
	}

	@Override
	public int size() {
		IntByReference rValue = new IntByReference();
		NResult.check(sizeNative(NObject.toHandle(owner), rValue));
		return rValue.getValue();
	}

	public E get(int index) {
		return getInternal(index);
	}

	public int indexOf(Object o) {
		for (int i = 0, n = size(); i < n; i++) {
			if (Objects.equals(o, get(i))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean contains(Object o) {
		return indexOf(o) != -1;
	}

	/**
	 * Reads one item per step; a change made meanwhile (see getModCount) throws.
	 */
	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {

			private final int expectedModCount = getModCount();
			private int index;

			@Override
			public boolean hasNext() {
				return index < size();
			}

			@Override
			public E next() {
				if (getModCount() != expectedModCount) {
					throw new ConcurrentModificationException();
				}
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return get(index++);
			}
		};
	}

	/**
	 * An Object[], as Collection asks.
	 */
	@Override
	public Object[] toArray() {
		return toArray(new Object[0]);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] a) {
		E[] all = getAll();
		if (a.length < all.length) {
			return (T[]) Arrays.copyOf(all, all.length, a.getClass());
		}
		System.arraycopy(all, 0, a, 0, all.length);
		if (a.length > all.length) {
			a[all.length] = null;
		}
		return a;
	}

	private E[] getAll() {
		if (supportsGetAllOut()) {
			return getAllOutInternal();
		}
		E[] array = newArray(size());
		int count = getAllInternal(array);
		return count < array.length ? Arrays.copyOf(array, count) : array;
	}

	/**
	 * Identity, except for NPropertyBag's key and entry sets, which compare as Set asks.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this || !(this instanceof Set) || !(o instanceof Set)) {
			return o == this;
		}
		Collection<?> c = (Collection<?>) o;
		return c.size() == size() && containsAll(c);
	}

	@Override
	public int hashCode() {
		if (!(this instanceof Set)) {
			return super.hashCode();
		}
		int hashCode = 0;
		for (E e : this) {
			hashCode += Objects.hashCode(e);
		}
		return hashCode;
	}

	public void addCollectionChangeListener(NCollectionChangeListener listener) {
		HNCallback hCallback = createCallback(listener);
		try {
			NResult.check(addCollectionChangedNative(NObject.toHandle(owner), hCallback));
		} finally {
			NTypes.free(hCallback);
		}
	}

	public void removeCollectionChangeListener(NCollectionChangeListener listener) {
		HNCallback hCallback = createCallback(listener);
		try {
			NResult.check(removeCollectionChangedNative(NObject.toHandle(owner), hCallback));
		} finally {
			NTypes.free(hCallback);
		}
	}

	/**
	 * Built the same way for add and remove, so the native side matches the two. The owner is the
	 * target; getObjectToCollection maps it back to this collection for the event source.
	 */
	private HNCallback createCallback(NCollectionChangeListener listener) {
		if (!supportsCollectionChanged()) {
			throw new UnsupportedOperationException();
		}
		return NTypes.createCallback(collectionChangedCallback, owner, getObjectToCollection(), getItemsToList(), listener);
	}
}
