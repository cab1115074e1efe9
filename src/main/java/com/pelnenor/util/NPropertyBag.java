/*
 * A Map<String, Object> whose entries live in a native property bag reached through this object's
 * handle. Java values are converted to NValue on every write and back with NValue.toObject on
 * every read, so nothing is cached on the Java side. entrySet, keySet and values return three
 * views built once in the constructor, each reading through the same handle. Every successful
 * mutation made through this class or its EntrySet calls touch, which bumps modCount, and all
 * three views report that counter through getModCount. Besides the Map methods, the class offers
 * index-based access, parsing from text, copying into another bag and collection-change listeners.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ObjectArray;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.event.NCollectionChangeListener;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Entries also have a native index order, used by get(int), remove(int) and the entry view, next
 * to the keyed Map access.
 */
public final class NPropertyBag extends NObject implements Map<String, Object>, Cloneable {

	// ===========================================================
	// Public nested classes
	// ===========================================================

	public static final class EntrySet extends NStructureCollection<Entry<String, Object>, NNameValuePairData> implements Set<Entry<String, Object>> {

		// ===========================================================
		// Private static nested classes
		// ===========================================================

		private static final class ObjectToCollection implements NTypes.TargetTransform {

			/**
			 * Maps the owning NPropertyBag to its entry view; handed to the base collection
			 * through getObjectToCollection.
			 */
			public Object transform(NObject target) {
				return ((NPropertyBag) target).entrySet();
			}
		}

		// ===========================================================
		// Constructors
		// ===========================================================

		public EntrySet(NPropertyBag owner) {
			// The double cast through the raw Class is needed because Entry.class cannot be typed
			// as Class<Entry<String, Object>> directly.
			super((Class<Entry<String, Object>>) (Class) Entry.class, NNameValuePairData.class, owner);
		}

		// ===========================================================
		// Protected methods
		// ===========================================================

		@Override
		protected int getNative(HNObject handle, int index, NNameValuePairData value) {
			return NPropertyBagGetAt(handle, index, value);
		}

		/**
		 * Filling a caller array is unsupported; supportsGetAllOut returns true, pointing bulk
		 * reads at getAllOutNative, which lets the native side allocate the array.
		 */
		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Entry<String, Object>, NNameValuePairData> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			return NPropertyBagToArray(handle, rarValues, rValueCount);
		}

		/**
		 * Replacing at an index, inserting at an index, adding with an out index, range removal
		 * and capacity control all throw UnsupportedOperationException for this view.
		 */
		@Override
		protected int setNative(HNObject handle, int index, NNameValuePairData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, NNameValuePairData value) {
			return NPropertyBagAddPair(handle, value);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, NNameValuePairData value, IntByReference rIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, NNameValuePairData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NPropertyBagGetCount(handle, rValue);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference rValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NPropertyBagRemoveAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NPropertyBagClear(handle);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			return NPropertyBagAddCollectionChanged(hObject, hCallback);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			return NPropertyBagRemoveCollectionChanged(hObject, hCallback);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		/**
		 * Forwards to the owner so that changes made through the view bump the same modCount the
		 * key and value views read.
		 */
		@Override
		protected void touch() {
			((NPropertyBag) owner).touch();
		}

		@Override
		protected int getModCount() {
			return ((NPropertyBag) owner).modCount;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

	}

	/**
	 * A read-only, index-based view of the bag's keys, read one at a time with NPropertyBagGetKey
	 * or all at once with NPropertyBagGetKeys.
	 */
	public static final class KeySet extends StringReadOnlyCollection implements Set<String> {

		// ===========================================================
		// Constructors
		// ===========================================================

		public KeySet(NPropertyBag owner) {
			super(owner);
		}

		// ===========================================================
		// Protected methods
		// ===========================================================

		@Override
		protected int getNative(HNObject handle, int index, HNStringByReference rhValue) {
			return NPropertyBagGetKey(handle, index, rhValue);
		}

		@Override
		protected int getAllNative(HNObject handle, StringArray values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NPropertyBagGetKeys(handle, rarhValues, rValueCount);
		}

		@Override
		public boolean contains(Object o) {
			// Membership goes through the bag's native key lookup instead of scanning the keys one
			// by one.
			return ((NPropertyBag) owner).containsKey(o);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NPropertyBagGetCount(handle, rValue);
		}

		@Override
		protected int getModCount() {
			return ((NPropertyBag) owner).modCount;
		}

		/**
		 * Change notification is unsupported on the key view and throws; the bag and its entry
		 * view support it.
		 */
		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * A read-only, index-based view of the bag's values, fetched from native code as object
	 * handles by index or in one array.
	 */
	public static final class ValueCollection extends ObjectReadOnlyCollection {

		// ===========================================================
		// Constructors
		// ===========================================================

		public ValueCollection(NPropertyBag owner) {
			super(owner);
		}

		// ===========================================================
		// Protected methods
		// ===========================================================

		@Override
		protected int getAllNative(HNObject handle, ObjectArray values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NPropertyBagGetValues(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NPropertyBagGetValue(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NPropertyBagGetCount(handle, rValue);
		}

		@Override
		protected int getModCount() {
			return ((NPropertyBag) owner).modCount;
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	// ===========================================================
	// Static initializer
	// ===========================================================

	static {
		Native.register(NPropertyBag.class, NCore.NATIVE_LIBRARY);
		// Maps the native property bag type to this class; the factory wraps an existing handle
		// with claimHandle false, whereas the public constructor passes true for the handle it
		// creates itself.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NPropertyBagTypeOf(rhValue);
			}
		}, NPropertyBag.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NPropertyBag(handle, false);
			}
		}, NExpandableObject.class);
	}

	private static native int NPropertyBagTypeOf(HNObjectByReference rhValue);

	private static native int NPropertyBagCreate(HNObjectByReference rhValue);

	/**
	 * Asks native code for a new empty bag; the status goes to NResult.check before the handle is
	 * read.
	 */
	private static HNObject create() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyBagCreate(rhValue));
		return rhValue.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPropertyBagTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Clearing hValue after the wrap succeeds means the finally block only unrefs the
			// handle if fromHandle threw.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	// ===========================================================
	// Private native methods
	// ===========================================================

	private static native int NPropertyBagGetCount(HNObject hPropertyBag, IntByReference rValue);

	private static native int NPropertyBagGetAt(HNObject hPropertyBag, int index, NNameValuePairData value);

	private static native int NPropertyBagToArray(HNObject hPropertyBag, PointerByReference rarValues, IntByReference rValueCount);

	private static native int NPropertyBagGetKey(HNObject hPropertyBag, int index, HNStringByReference rhValue);

	private static native int NPropertyBagGetKeys(HNObject hPropertyBag, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NPropertyBagGetValue(HNObject hPropertyBag, int index, HNObjectByReference rhValue);

	private static native int NPropertyBagGetValues(HNObject hPropertyBag, PointerByReference rarhValues, IntByReference rValueCount);

	private static native int NPropertyBagAddPair(HNObject hPropertyBag, NNameValuePairData value);

	private static native int NPropertyBagRemoveAt(HNObject hPropertyBag, int index);

	private static native int NPropertyBagClear(HNObject hPropertyBag);

	private static native int NPropertyBagContainsN(HNObject hPropertyBag, HNString key, BooleanByReference rResult);

	private static native int NPropertyBagGetN(HNObject hPropertyBag, HNString key, HNObjectByReference rhValue);

	private static native int NPropertyBagTryGetN(HNObject hPropertyBag, HNString key, HNObjectByReference rhValue, BooleanByReference rResult);

	private static native int NPropertyBagAddN(HNObject hPropertyBag, HNString key, HNObject hValue);

	private static native int NPropertyBagSetN(HNObject hPropertyBag, HNString key, HNObject hValue);

	private static native int NPropertyBagRemoveN(HNObject hPropertyBag, HNString key, BooleanByReference rResult);

	private static native int NPropertyBagCopyTo(HNObject hPropertyBag, HNObject hOtherPropertyBag);

	private static native int NPropertyBagApplyTo(HNObject hPropertyBag, HNObject hObject);

	private static native int NPropertyBagTryParseN(HNString value, HNString format, HNObjectByReference rhValue, BooleanByReference rResult);

	private static native int NPropertyBagParseN(HNString value, HNString format, HNObjectByReference rhValue);

	private static native int NPropertyBagAddCollectionChanged(HNObject hObject, HNCallback hCallback);

	private static native int NPropertyBagRemoveCollectionChanged(HNObject hObject, HNCallback hCallback);

	// ===========================================================
	// Fields
	// ===========================================================

	private final EntrySet entries;
	private final KeySet keys;
	private final ValueCollection values;
	/**
	 * Incremented by touch after each successful clear, add, set, keyed removal or index removal
	 * through this bag or its EntrySet; copyTo and applyTo leave it unchanged.
	 */
	private int modCount;

	/**
	 * Returns null when native parsing reports failure; in that case hValue is still set, so the
	 * finally block releases whatever handle came back.
	 */
	public static NPropertyBag tryParse(String value, String format) {
		try (
				NStringWrapper v = new NStringWrapper(value);
				NStringWrapper f = new NStringWrapper(format)
		) {
			BooleanByReference rResult = new BooleanByReference();
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NPropertyBagTryParseN(v.getHandle(), f.getHandle(), rhValue, rResult));
			HNObject hValue = rhValue.getValue();
			try {
				if (rResult.getValue()) {
					NPropertyBag result = fromHandle(hValue, NPropertyBag.class);
					hValue = null;
					return result;
				}
			} finally {
				unref(hValue);
			}
		}
		return null;
	}

	/**
	 * Unlike tryParse there is no success flag: a failing status reaches NResult.check, and on
	 * success the handle is wrapped and ownership passes to the result.
	 */
	public static NPropertyBag parse(String value, String format) {
		try (
				NStringWrapper v = new NStringWrapper(value);
				NStringWrapper f = new NStringWrapper(format)
		) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NPropertyBagParseN(v.getHandle(), f.getHandle(), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NPropertyBag result = fromHandle(hValue, NPropertyBag.class);
				hValue = null;
				return result;
			} finally {
				unref(hValue);
			}
		}
	}

	public static NPropertyBag parse(String value) {
		// Passes a null format to the two-argument parse.
		return parse(value, null);
	}

	/**
	 * Builds the three views once; each keeps this bag as its owner, so entrySet, keySet and
	 * values return the same instances on every call.
	 */
	private NPropertyBag(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		entries = new EntrySet(this);
		keys = new KeySet(this);
		values = new ValueCollection(this);
	}

	public NPropertyBag() {
		// The handle from create is claimed by this object, since nothing else holds it.
		this(create(), true);
	}

	public NPropertyBag(Collection<? extends Entry<String, Object>> c) {
		this();
		// Each entry goes through add(Entry), that is one native AddPair call per entry, in the
		// collection's iteration order.
		addAll(c);
	}

	// ===========================================================
	// Private methods
	// ===========================================================

	private void touch() {
		// Called only after the native call has succeeded, so a failed mutation leaves modCount
		// unchanged.
		modCount++;
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public void clear() {
		NResult.check(NPropertyBagClear(getHandle()));
		touch();
	}

	public boolean containsKey(Object key) {
		// A null or non-String key returns false without any native call, since all keys are
		// strings.
		if (key != null && key instanceof String) {
			BooleanByReference rResult = new BooleanByReference();
			try (
					NStringWrapper k = new NStringWrapper((String) key)
			) {
				NResult.check(NPropertyBagContainsN(getHandle(), k.getHandle(), rResult));
				return rResult.getValue();
			}
		}
		return false;
	}

	public boolean containsValue(Object value) {
		// Linear scan over the value view, matching by identity or equals; each step reads a value
		// from native code, so cost grows with the bag's size.
		for (Object v : values()) {
			if (value == v || (value != null && value.equals(v))) {
				return true;
			}
		}
		return false;
	}

	public EntrySet entrySet() {
		return entries;
	}

	public Object get(Object key) {
		if (key != null && key instanceof String) {
			HNObjectByReference rhValue = new HNObjectByReference();
			BooleanByReference rResult = new BooleanByReference();
			try (
					NStringWrapper k = new NStringWrapper((String) key)
			) {
				// TryGetN is used so that a missing key yields null instead of an error; a missing
				// key and a stored value that converts to null both return null.
				NResult.check(NPropertyBagTryGetN(getHandle(), k.getHandle(), rhValue, rResult));
				if (rResult.getValue()) {
					HNObject hValue = rhValue.getValue();
					try {
						NValue value = fromHandle(hValue, NValue.class);
						// Once wrapped, the NValue owns the handle: clearing hValue stops the
						// outer finally from unreffing it, and the NValue is disposed after its
						// Java object has been taken out.
						hValue = null;
						try {
							return NValue.toObject(value);
						} finally {
							if (value != null) {
								value.dispose();
							}
						}
					} finally {
						unref(hValue);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Native code allocates an array of valueCount name-value structures and hands back a pointer
	 * to it.
	 */
	public Entry<String, Object>[] toArray() {
		Pointer arValues = null;
		int valueCount = 0;
		PointerByReference rarValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NPropertyBagToArray(getHandle(), rarValues, rValueCount));
		arValues = rarValues.getValue();
		valueCount = rValueCount.getValue();
		try {
			NStructureArray<Entry<String, Object>, NNameValuePairData> values = new NStructureArray<Entry<String, Object>, NNameValuePairData>((Class<Entry<String, Object>>) (Class) Entry.class, NNameValuePairData.class, arValues, valueCount);
			try {
				// After the NStructureArray wraps the memory, arValues and valueCount are cleared
				// so the outer finally frees the raw array only if constructing the wrapper threw;
				// otherwise values.dispose releases it.
				arValues = null;
				valueCount = 0;
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NTypes.disposeArray(NNameValuePairData.class, arValues, valueCount, NTypeMap.getStructureDisposeMethod(NNameValuePairData.class));
		}
	}

	public boolean isEmpty() {
		// Costs one native count call, the same as size.
		return size() == 0;
	}

	public KeySet keySet() {
		return keys;
	}

	/**
	 * Uses NPropertyBagAddN where set uses NPropertyBagSetN; the value is converted to a temporary
	 * NValue whose handle is passed and which is disposed after the call, succeed or fail.
	 */
	public void add(String key, Object value) {
		try (
				NStringWrapper k = new NStringWrapper(key)
		) {
			NValue v = NValue.fromObject(value);
			try {
				NResult.check(NPropertyBagAddN(getHandle(), k.getHandle(), toHandle(v)));
				touch();
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		}
	}

	/**
	 * Map.put and putAll both go through this method.
	 */
	public void set(String key, Object value) {
		try (
				NStringWrapper k = new NStringWrapper(key)
		) {
			NValue v = NValue.fromObject(value);
			try {
				NResult.check(NPropertyBagSetN(getHandle(), k.getHandle(), toHandle(v)));
				touch();
			} finally {
				if (v != null) {
					v.dispose();
				}
			}
		}
	}

	public Object put(String key, Object value) {
		// Reads the previous value first, so put costs two native calls and returns null both for
		// a new key and for a previous value that converted to null.
		Object lastValue = get(key);
		set(key, value);
		return lastValue;
	}

	public void putAll(Map<? extends String, ? extends Object> m) {
		// Each entry is written with set, one native call per entry.
		for (Map.Entry<? extends String, ? extends Object> e : m.entrySet()) {
			set(e.getKey(), e.getValue());
		}
	}

	public Object remove(Object key) {
		if (key != null && key instanceof String) {
			// The current value is read before removal so it can be returned; modCount only moves
			// if native code reports that an entry was actually removed.
			Object lastValue = get(key);
			try (
					NStringWrapper k = new NStringWrapper((String) key)
			) {
				BooleanByReference rResult = new BooleanByReference();
				NResult.check(NPropertyBagRemoveN(getHandle(), k.getHandle(), rResult));
				if (rResult.getValue()) {
					touch();
				}
			}
			return lastValue;
		}
		return null;
	}

	public int size() {
		IntByReference rValue = new IntByReference();
		NResult.check(NPropertyBagGetCount(getHandle(), rValue));
		return rValue.getValue();
	}

	public ValueCollection values() {
		return values;
	}

	public boolean add(Entry<String, Object> e) {
		// A null entry is rejected before any native call; on success the method always returns
		// true.
		if (e == null) {
			throw new NullPointerException("e");
		}
		NNameValuePairData d = new NNameValuePairData();
		try {
			d.setObject(e);
			NResult.check(NPropertyBagAddPair(getHandle(), d));
			touch();
		} finally {
			d.dispose();
		}
		return true;
	}

	public boolean addAll(Collection<? extends Entry<String, Object>> c) {
		boolean modified = false;
		for (Entry<String, Object> e : c) {
			// add(e) is evaluated before modified so it runs for every entry even after modified
			// has become true; the reverse order would short-circuit and skip the remaining
			// entries.
			modified = add(e) || modified;
		}
		return modified;
	}

	public Entry<String, Object> get(int index) {
		// The native pair is copied into a temporary structure, turned into an Entry and the
		// structure is disposed afterwards.
		NNameValuePairData v = new NNameValuePairData();
		try {
			NResult.check(NPropertyBagGetAt(getHandle(), index, v));
			return v.getObject();
		} finally {
			v.dispose();
		}
	}

	public Entry<String, Object> remove(int index) {
		// Reads the entry before removing it so it can be returned; an invalid index fails at this
		// first native call, before anything is removed.
		Entry<String, Object> value = get(index);
		NResult.check(NPropertyBagRemoveAt(getHandle(), index));
		touch();
		return value;
	}

	public void copyTo(NPropertyBag otherPropertyBag) {
		// Only the target is checked here; neither bag's modCount changes.
		if (otherPropertyBag == null) {
			throw new NullPointerException("otherPropertyBag");
		}
		NResult.check(NPropertyBagCopyTo(getHandle(), otherPropertyBag.getHandle()));
	}

	public void applyTo(NObject object) {
		// The object is passed by handle; this bag's modCount is not touched.
		NResult.check(NPropertyBagApplyTo(getHandle(), toHandle(object)));
	}

	public final void addCollectionChangeListener(NCollectionChangeListener listener) {
		// Wraps the listener in a native callback whose item converter turns native name-value
		// structures into Map.Entry objects; the local callback handle is freed in finally whether
		// registration succeeded or failed.
		HNCallback hCollectionChangedCallback = NTypes.createCallback(NSimpleReadOnlyCollection.collectionChangedCallback, this, null, new NStructureReadOnlyCollection.TheItemsToArray(Map.Entry.class, NNameValuePairData.class, NTypeMap.getStructureDisposeMethod(NNameValuePairData.class)), listener);
		try {
			NResult.check(NPropertyBagAddCollectionChanged(getHandle(), hCollectionChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedCallback);
		}
	}

	public final void removeCollectionChangeListener(NCollectionChangeListener listener) {
		// The callback is built with the same arguments as in addCollectionChangeListener and
		// freed in finally in the same way.
		HNCallback hCollectionChangedCallback = NTypes.createCallback(NSimpleReadOnlyCollection.collectionChangedCallback, this, null, new NStructureReadOnlyCollection.TheItemsToArray(Map.Entry.class, NNameValuePairData.class, NTypeMap.getStructureDisposeMethod(NNameValuePairData.class)), listener);
		try {
			NResult.check(NPropertyBagRemoveCollectionChanged(getHandle(), hCollectionChangedCallback));
		} finally {
			NTypes.free(hCollectionChangedCallback);
		}
	}
}
