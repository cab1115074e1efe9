/*
 * Exposes native plugin managers, which are looked up through getInstances and never constructed
 * from Java, because the only constructor is private. Each manager holds two views over native
 * state: PluginCollection lists plugins and can add them from a module or a file, and
 * DisabledPluginCollection keeps plugin names as strings. Both views send every read and change to
 * native functions declared on the outer class and register collection-changed callbacks natively.
 * refresh, plugAll, unplugAll and the search-path accessors go straight to the native manager
 * through its handle.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NIntTypeArray;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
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
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.pelnenor.util.NVersionRange;
import com.pelnenor.util.StringCollection;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class NPluginManager extends NObject {

	/**
	 * Read-only list of the manager's plugins, backed entirely by native calls; the base class is
	 * given NPlugin.class and the owning manager.
	 */
	public static final class PluginCollection extends NObjectReadOnlyCollection<NPlugin> {

		protected PluginCollection(NPluginManager owner) {
			super(NPlugin.class, owner);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		/**
		 * Returns a new transform on each call, mapping an owning NPluginManager back to its
		 * PluginCollection.
		 */
		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		private static final class ObjectToCollection implements NTypes.TargetTransform {

			public ObjectToCollection() {
				super();
			}

			@Override
			public Object transform(NObject target) {
				// The cast assumes target is an NPluginManager; any other NObject raises
				// ClassCastException.
				return ((NPluginManager)target).getPlugins();
			}
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NPluginManagerGetPluginCount(handle, rValue);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NPluginManagerGetPlugin(handle, index, rhValue);
		}

		/**
		 * Bulk reads into a caller-supplied array are not offered; the collection reports
		 * supportsGetAllOut and supplies getAllOutNative instead.
		 */
		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NPlugin> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NPluginManagerGetPlugins(handle, rarhValues, rValueCount);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			return NPluginManagerAddPluginsCollectionChanged(hObject, hCallback);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			return NPluginManagerRemovePluginsCollectionChanged(hObject, hCallback);
		}

		/**
		 * Adds a plugin built from an NPluginModule found in directory; only module is checked for
		 * null here. The new plugin comes back in rhPlugin, and hPlugin is cleared after wrapping
		 * so the finally block unrefs it only if NObject.fromHandle threw.
		 */
		public NPlugin add(NPluginModule module, String directory) {
			if (module == null) {
				throw new NullPointerException("module");
			}
			final HNObjectByReference rhPlugin = new HNObjectByReference();
			try (final NStringWrapper hDirectory = new NStringWrapper(directory)) {
				NResult.check(NPluginManagerAddPluginN(owner.getHandle(), module.getHandle(), hDirectory.getHandle(), rhPlugin));
				{
					HNObject hPlugin = rhPlugin.getValue();
					try {
						NPlugin plugin = NObject.fromHandle(hPlugin, true, true, NPlugin.class);
						hPlugin = null;
						return plugin;
					} finally {
						NObject.unref(hPlugin);
					}
				}
			}
		}

		/**
		 * Loads a plugin from a file path, using the same out-parameter and release pattern as the
		 * module overload; the file-name string is freed when the try block closes.
		 */
		public NPlugin add(String fileName) {
			final HNObjectByReference rhPlugin = new HNObjectByReference();
			try (final NStringWrapper hFileName = new NStringWrapper(fileName)) {
				NResult.check(NPluginManagerAddPluginFromFileN(owner.getHandle(), hFileName.getHandle(), rhPlugin));
				HNObject hPlugin = rhPlugin.getValue();
				try {
					NPlugin plugin = NObject.fromHandle(hPlugin, true, true, NPlugin.class);
					hPlugin = null;
					return plugin;
				} finally {
					NObject.unref(hPlugin);
				}
			}
		}

		/**
		 * Looks up the plugin by name natively, then asks the inherited indexOf for that handle's
		 * position. hValue is never cleared, so the lookup handle is always unreffed and the
		 * returned index does not keep it.
		 */
		public int indexOf(String name) {
			final HNObjectByReference rhValue = new HNObjectByReference();
			try (final NStringWrapper hName = new NStringWrapper(name)) {
				NResult.check(NPluginManagerGetPluginByNameN(owner.getHandle(), hName.getHandle(), rhValue));
				{
					HNObject hValue = rhValue.getValue();
					try {
						return indexOf(hValue);
					} finally {
						NObject.unref(hValue);
					}
				}
			}
		}
	
		/**
		 * A result of -1 from indexOf means no plugin has that name, which gives false.
		 */
		public boolean contains(String name) {
			return indexOf(name) != -1;
		}
	
		/**
		 * Unlike indexOf, keeps the looked-up handle inside the returned NPlugin and clears
		 * hValue, so the finally block releases it only on failure.
		 */
		public NPlugin get(String name) {
			final HNObjectByReference rhValue = new HNObjectByReference();
			try (final NStringWrapper hName = new NStringWrapper(name)) {
				NResult.check(NPluginManagerGetPluginByNameN(owner.getHandle(), hName.getHandle(), rhValue));
				{
					HNObject hValue = rhValue.getValue();
					try {
						NPlugin value = NPlugin.fromHandle(hValue, true, true, NPlugin.class);
						hValue = null;
						return value;
					} finally {
						NPlugin.unref(hValue);
					}
				}
			}
		}
	}

	/**
	 * Names of disabled plugins, held as native strings. The supported operations are
	 * out-parameter bulk reads, appending with the new index reported, removal by value or index,
	 * and clear. Capacity, set, insert, plain add and range removal throw
	 * UnsupportedOperationException.
	 */
	public static final class DisabledPluginCollection extends StringCollection {

		protected DisabledPluginCollection(NPluginManager owner) {
			super(owner);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected boolean supportsRemoveByValue() {
			return true;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		private static final class ObjectToCollection implements NTypes.TargetTransform {

			public ObjectToCollection() {
				super();
			}

			@Override
			public Object transform(NObject target) {
				return ((NPluginManager)target).getDisabledPlugins();
			}
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NPluginManagerGetDisabledPluginCount(handle, rValue);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference rValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Reads by index against the owner's handle rather than the handle argument; the string
		 * arrives through rhValue.
		 */
		@Override
		protected int getNative(HNObject handle, int index, HNStringByReference rhValue) {
			return NPluginManagerGetDisabledPluginN(owner.getHandle(), index, rhValue);
		}

		@Override
		protected int getAllNative(HNObject handle, StringArray values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			return NPluginManagerGetDisabledPlugins(handle, rarhValues, rValueCount);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNString hValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, HNString hValue) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Appends a name and reports the index it landed at through rIndex.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject handle, HNString hValue, IntByReference rIndex) {
			return NPluginManagerAddDisabledPluginN(owner.getHandle(), hValue, rIndex);
		}

		@Override
		protected int addNative(HNObject handle, int index, HNString hValue) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Removes by value and reports the removed index through rIndex.
		 */
		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNString hValue, IntByReference rIndex) {
			return NPluginManagerRemoveDisabledPluginN(owner.getHandle(), hValue, rIndex);
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NPluginManagerRemoveDisabledPluginAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NPluginManagerClearDisabledPlugins(handle);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			return NPluginManagerAddDisabledPluginsCollectionChanged(hObject, hCallback);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			return NPluginManagerRemoveDisabledPluginsCollectionChanged(hObject, hCallback);
		}
	}

	/**
	 * Bound by the static block below. Each returns a status code, and each N-suffixed one takes
	 * or gives strings as HNString handles.
	 */
	private static native int NPluginManagerTypeOf(HNObjectByReference rhValue);
	private static native int NPluginManagerGetInstances(PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NPluginManagerEnsurePluginSearchPerformed(HNObject handle);
	private static native int NPluginManagerRefresh(HNObject handle);
	private static native int NPluginManagerPlugAll(HNObject handle);
	private static native int NPluginManagerUnplugAll(HNObject handle);
	private static native int NPluginManagerGetPluginSearchPathN(HNObject handle, HNStringByReference rhValue);
	private static native int NPluginManagerSetPluginSearchPathN(HNObject handle, HNString hValue);
	private static native int NPluginManagerGetInterfaceTypeN(HNObject handle, HNStringByReference rhValue);
	private static native int NPluginManagerGetInterfaceVersions(HNObject handle, NIntTypeArray<NVersionRange> values, int valuesLength);
	private static native int NPluginManagerAllowsUnplug(HNObject handle, BooleanByReference rValue);
	private static native int NPluginManagerGetPluginCount(HNObject handle, IntByReference rValue);
	private static native int NPluginManagerGetPlugin(HNObject handle, int index, HNObjectByReference rhValue);
	private static native int NPluginManagerGetPlugins(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NPluginManagerAddPluginN(HNObject handle, HNObject hModule, HNString hDirectory, HNObjectByReference rhPlugin);
	private static native int NPluginManagerAddPluginFromFileN(HNObject handle, HNString hFileName, HNObjectByReference rhPlugin);
	private static native int NPluginManagerGetPluginByNameN(HNObject handle, HNString hName, HNObjectByReference rhValue);
	private static native int NPluginManagerAddPluginsCollectionChanged(HNObject handle, HNCallback hCallback);
	private static native int NPluginManagerRemovePluginsCollectionChanged(HNObject handle, HNCallback hCallback);
	private static native int NPluginManagerGetDisabledPluginCount(HNObject handle, IntByReference rValue);
	private static native int NPluginManagerGetDisabledPluginN(HNObject handle, int index, HNStringByReference rhValue);
	private static native int NPluginManagerGetDisabledPlugins(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NPluginManagerAddDisabledPluginN(HNObject handle, HNString hValue, IntByReference rIndex);
	private static native int NPluginManagerRemoveDisabledPluginN(HNObject handle, HNString hValue, IntByReference rIndex);
	private static native int NPluginManagerRemoveDisabledPluginAt(HNObject handle, int index);
	private static native int NPluginManagerClearDisabledPlugins(HNObject handle);
	private static native int NPluginManagerAddDisabledPluginsCollectionChanged(HNObject handle, HNCallback hCallback);
	private static native int NPluginManagerRemoveDisabledPluginsCollectionChanged(HNObject handle, HNCallback hCallback);

	static {
		// Registers the natives, then tells NTypeMap how to fetch this type and how to wrap an
		// existing handle; the FromHandle factory passes claimHandle false.
		Native.register(NPluginManager.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) { return NPluginManagerTypeOf(rhValue); }
		}, NPluginManager.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) { return new NPluginManager(handle, false); }
		}, NPlugin.class);
	}

	/**
	 * hValue is nulled once wrapped, so NType.unref in finally receives the handle only if
	 * NType.fromHandle threw.
	 */
	public static NType nativeTypeOf() {
		final HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPluginManagerTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NType.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NType.unref(hValue);
		}
	}

	/**
	 * Returns every manager the native side reports. Unlike getAllFiles, arhValues and valueCount
	 * are cleared straight after the NObjectArray is built and before the inner try, so unrefArray
	 * gets the real array only when that constructor throws. dispose runs after the Java array is
	 * copied out.
	 */
	public static NPluginManager[] getInstances() {
		final PointerByReference rarhValues = new PointerByReference();
		final IntByReference rValueCount = new IntByReference();
		NResult.check(NPluginManagerGetInstances(rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			final NObjectArray<NPluginManager> values = new NObjectArray<NPluginManager>(NPluginManager.class, arhValues, valueCount, true, true, true);
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			NObject.unrefArray(arhValues, valueCount);
		}
	}

	/**
	 * Created during field initialization, which runs after the NObject constructor returns;
	 * getPlugins returns this same instance on each call.
	 */
	private PluginCollection plugins = new PluginCollection(this);

	/**
	 * Has the same lifetime as plugins: one DisabledPluginCollection per manager, returned by
	 * getDisabledPlugins.
	 */
	private DisabledPluginCollection disabledPlugins = new DisabledPluginCollection(this);

	private NPluginManager(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public void ensurePluginSearchPerformed() {
		NResult.check(NPluginManagerEnsurePluginSearchPerformed(getHandle()));
	}

	public void refresh() {
		NResult.check(NPluginManagerRefresh(getHandle()));
	}

	public void plugAll() {
		NResult.check(NPluginManagerPlugAll(getHandle()));
	}

	public void unplugAll() {
		NResult.check(NPluginManagerUnplugAll(getHandle()));
	}

	/**
	 * Two-pass read. The first call, with a null array and length 0, returns through NResult.check
	 * how many ranges exist. An array of that size is then filled by the second call, whose
	 * returned count limits getObjectArray. For example, a first result of 3 allocates three
	 * slots, and a second result of 3 yields three NVersionRange values. values.dispose runs even
	 * if the second call fails.
	 */
	public NVersionRange[] getInterfaceVersions() {
		NIntTypeArray<NVersionRange> values = new NIntTypeArray<NVersionRange>(NVersionRange.class, NResult.check(NPluginManagerGetInterfaceVersions(getHandle(), null, 0)));
		try {
			return values.getObjectArray(NResult.check(NPluginManagerGetInterfaceVersions(getHandle(), values, values.length())));
		} finally {
			values.dispose();
		}
	}

	/**
	 * The native string handle is freed in finally after conversion, including when
	 * NTypes.toString throws.
	 */
	public String getPluginSearchPath() {
		final HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NPluginManagerGetPluginSearchPathN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public void setPluginSearchPath(String value) {
		try (final NStringWrapper hValue = new NStringWrapper(value)) {
		NResult.check(NPluginManagerSetPluginSearchPathN(getHandle(), hValue.getHandle()));
		}
	}

	/**
	 * Uses the same read-and-free pattern as getPluginSearchPath.
	 */
	public String getInterfaceType() {
		final HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NPluginManagerGetInterfaceTypeN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Reads the answer from the boolean out-parameter that the native call fills.
	 */
	public boolean isAllowsUnplug() {
		final BooleanByReference rValue = new BooleanByReference();
		NPluginManagerAllowsUnplug(getHandle(), rValue);
		return rValue.getValue();
	}

	public PluginCollection getPlugins() {
		return plugins;
	}

	public DisabledPluginCollection getDisabledPlugins() {
		return disabledPlugins;
	}
}
