/*
 * Wraps a native module object from the library named by NCore.NATIVE_LIBRARY, exposing its
 * metadata, version numbers, options, dependencies, type lookup, instance creation and defined
 * types. Every operation calls a JNA direct-mapped native function and passes its status code
 * through NResult.check before reading any output. String outputs arrive as native string handles
 * that are converted to Java Strings and then freed. Object outputs are wrapped with fromHandle,
 * and the raw handle is released only if wrapping fails. The static initializer must run first,
 * because it binds the natives and registers the class in NTypeMap.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.plugins.NPluginModule;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.EnumSet;

public class NModule extends NObject {

	static {
		// Binding happens in the static initializer, so the private static native methods below
		// are linked to the library before any of them can be invoked.
		Native.register(NModule.class, NCore.NATIVE_LIBRARY);
		// Registers NModule with NTypeMap using three things: a callback that reports the native
		// type, a factory that wraps an existing handle, and the NPluginModule and NModuleOption
		// classes.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NModuleTypeOf(rhValue);
			}
		}, NModule.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// The factory passes false for claimHandle, whereas the public no-argument
				// constructor passes true for a handle it has just created.
				return new NModule(handle, false);
			}
		}, NPluginModule.class, NModuleOption.class);
	}

	/**
	 * Read-only view of the module's defined types, backed by the owning module's handle, so each
	 * read goes to native code. supportsGetAllOut reports true and pairs with getAllOutNative,
	 * where native code supplies both the array and its count. getAllNative (the caller-buffer
	 * variant), the collection-changed hooks and getObjectToCollection all throw
	 * UnsupportedOperationException.
	 */
	public static final class DefinedTypeCollection extends NObjectReadOnlyCollection<NType> {

		DefinedTypeCollection(NModule owner) {
			super(NType.class, owner);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NType> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues,
				IntByReference rValueCount) {
			// Native code allocates the handle array and writes its address and element count
			// through the two references.
			return NModuleGetDefinedTypes(handle, rarhValues, rValueCount);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			// Fetches one defined type by index. Range checking is left to native code, and its
			// status is returned unchanged.
			return NModuleGetDefinedType(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NModuleGetDefinedTypeCount(handle, rValue);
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

	}

	private static native int NModuleTypeOf(HNObjectByReference rhValue);
	private static native int NModuleGetLoadedModules(PointerByReference rarhValues,
			IntByReference rValueCount);
	private static native int NModuleLoadFromFileN(HNString fileName, HNObjectByReference rhModule);
	private static native int NModuleCreate(HNObjectByReference rhModule);
	private static native int NModuleCheckInit(HNObject handle, boolean lazy);
	private static native int NModuleGetOptions(HNObject handle, IntByReference rValue);
	private static native int NModuleSetOptions(HNObject handle, int value);
	private static native int NModuleGetDependences(HNObject handle, NObjectArray<NModule> values, int valuesLength);
	private static native int NModuleGetNameN(HNObject handle, HNStringByReference rhValue);
	private static native int NModuleSetNameN(HNObject handle, HNString hValue);
	private static native int NModuleGetTitleN(HNObject handle, HNStringByReference rhValue);
	private static native int NModuleSetTitleN(HNObject handle, HNString hValue);
	private static native int NModuleGetProductN(HNObject handle, HNStringByReference rhValue);
	private static native int NModuleSetProductN(HNObject handle, HNString hValue);
	private static native int NModuleGetCompanyN(HNObject handle, HNStringByReference rhValue);
	private static native int NModuleSetCompanyN(HNObject handle, HNString hValue);
	private static native int NModuleGetCopyrightN(HNObject handle, HNStringByReference rhValue);
	private static native int NModuleSetCopyrightN(HNObject handle, HNString hValue);
	private static native int NModuleGetId(HNObject handle, HNStringByReference rhValue);
	private static native int NModuleSetIdN(HNObject handle, HNString hValue);
	private static native int NModuleGetNativeId(HNObject handle, HNStringByReference rhValue);
	private static native int NModuleSetNativeIdN(HNObject handle, HNString hValue);
	private static native int NModuleGetVersionMajor(HNObject handle, IntByReference rValue);
	private static native int NModuleSetVersionMajor(HNObject handle, int value);
	private static native int NModuleGetVersionMinor(HNObject handle, IntByReference rValue);
	private static native int NModuleSetVersionMinor(HNObject handle, int value);
	private static native int NModuleGetVersionBuild(HNObject handle, IntByReference rValue);
	private static native int NModuleSetVersionBuild(HNObject handle, int value);
	private static native int NModuleGetVersionRevision(HNObject handle, IntByReference rValue);
	private static native int NModuleSetVersionRevision(HNObject handle, int value);
	private static native int NModuleGetFileName(HNObject handle, HNStringByReference rhValue);
	private static native int NModuleGetActivatedN(HNObject handle, HNStringByReference rhValue);
	private static native int NModuleGetDefinedTypeCount(HNObject handle, IntByReference rValue);
	private static native int NModuleGetDefinedType(HNObject handle, int index, HNObjectByReference rhValue);
	private static native int NModuleGetDefinedTypes(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);
	private static native int NModuleGetTypeWithNameN(HNObject handle, HNString name, boolean mustExist, HNObjectByReference rhValue);
	private static native int NModuleCreateInstanceN(HNObject handle, HNString name, int attributes, HNObjectByReference rhValue);

	/**
	 * Built once in the constructor. getDefinedTypes hands back this same instance on every call.
	 */
	private final DefinedTypeCollection definedTypes;

	/**
	 * Asks native code for a fresh module and returns the raw handle. The status goes through
	 * NResult.check before the handle is read.
	 */
	private static HNObject create() {
		HNObjectByReference rHandle = new HNObjectByReference();
		NResult.check(NModuleCreate(rHandle));
		return rHandle.getValue();
	}

	/**
	 * Returns the native type descriptor for modules. hValue is cleared once fromHandle has
	 * wrapped it, so the finally block's unref acts on the raw handle only when wrapping threw.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NModuleTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Native code returns a pointer to an array of module handles plus a count. Once the
	 * NObjectArray owns them, arhValues and valueCount are cleared, so unrefArray in the outer
	 * finally releases the raw array only if constructing the wrapper failed. The Java array is
	 * taken from the wrapper before it is disposed.
	 */
	public static NModule[] getLoadedModules() {
		PointerByReference rarhValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NModuleGetLoadedModules(rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			NObjectArray<NModule> values = new NObjectArray<>(NModule.class, arhValues, valueCount, true, true, true);
			arhValues = null;
			valueCount = 0;
			try {
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			unrefArray(arhValues, valueCount);
		}
	}

	/**
	 * The file name is turned into a native string that try-with-resources closes after the call.
	 * The returned handle follows the same wrap-then-clear pattern as nativeTypeOf.
	 */
	public static NModule loadFromFile(String fileName) {
		try (NStringWrapper fn = new NStringWrapper(fileName)) {
			HNObjectByReference rhModule = new HNObjectByReference();
			NResult.check(NModuleLoadFromFileN(fn.getHandle(), rhModule));
			HNObject hModule = rhModule.getValue();
			try {
				NModule module = fromHandle(hModule, true, true, NModule.class);
				hModule = null;
				return module;
			} finally {
				unref(hModule);
			}
		}
	}

	/**
	 * definedTypes is assigned after super so that the collection is handed a module whose base
	 * state is already set up.
	 */
	protected NModule(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		this.definedTypes = new DefinedTypeCollection(this);
	}

	/**
	 * Creates a new native module and claims its handle (claimHandle true).
	 */
	public NModule() {
		this(create(), true);
	}

	/**
	 * Forwards the lazy flag unchanged to the native initialization check.
	 */
	public void checkInit(boolean lazy) {
		NResult.check(NModuleCheckInit(getHandle(), lazy));
	}

	/**
	 * The options come back as an integer bit mask, which NModuleOption.getSet turns into an
	 * EnumSet. setOptions reverses this with NTypes.getValue.
	 */
	public EnumSet<NModuleOption> getOptions() {
		IntByReference rValue = new IntByReference();
		NResult.check(NModuleGetOptions(getHandle(), rValue));
		return NModuleOption.getSet(rValue.getValue());
	}

	public void setOptions(EnumSet<NModuleOption> value) {
		NResult.check(NModuleSetOptions(getHandle(), NTypes.getValue(value)));
	}

	/**
	 * Uses two passes. The first call has a null buffer and length 0, and the count it returns
	 * (through NResult.check) sizes the NObjectArray. The second call fills that array, and its
	 * returned count tells getObjectArray how many entries to take. For example, a count of 2
	 * allocates two slots and the second call fills them. The wrapper is disposed even if the
	 * second call fails.
	 */
	public NModule[] getDependences() {
		NObjectArray<NModule> values = new NObjectArray<>(NModule.class, NResult.check(NModuleGetDependences(getHandle(), null, 0)), true, true);
		try {
			return values.getObjectArray(NResult.check(NModuleGetDependences(getHandle(), values, values.length())));
		} finally {
			values.dispose();
		}
	}

	/**
	 * Pattern shared by every string getter here: native code returns a string handle,
	 * NTypes.toString converts it, and the finally block frees it even if conversion throws.
	 */
	public String getName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetNameN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Pattern shared by every string setter here: the Java value is wrapped as a native string for
	 * the duration of the call and closed afterwards.
	 */
	public void setName(String value) {
		try (NStringWrapper hValue = new NStringWrapper(value)) {
			NResult.check(NModuleSetNameN(getHandle(), hValue.getHandle()));
		}
	}

	public String getTitle() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetTitleN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public void setTitle(String value) {
		try (NStringWrapper hValue = new NStringWrapper(value)) {
			NResult.check(NModuleSetTitleN(getHandle(), hValue.getHandle()));
		}
	}

	public String getProduct() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetProductN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public void setProduct(String value) {
		try (NStringWrapper hValue = new NStringWrapper(value)) {
			NResult.check(NModuleSetProductN(getHandle(), hValue.getHandle()));
		}
	}

	public String getCompany() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetCompanyN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public void setCompany(String value) {
		try (NStringWrapper hValue = new NStringWrapper(value)) {
			NResult.check(NModuleSetCompanyN(getHandle(), hValue.getHandle()));
		}
	}

	public String getCopyright() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetCopyrightN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public void setCopyright(String value) {
		try (NStringWrapper hValue = new NStringWrapper(value)) {
			NResult.check(NModuleSetCopyrightN(getHandle(), hValue.getHandle()));
		}
	}

	public String getId() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetId(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public void setId(String value) {
		try (NStringWrapper hValue = new NStringWrapper(value)) {
			NResult.check(NModuleSetIdN(getHandle(), hValue.getHandle()));
		}
	}

	public String getNativeId() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetNativeId(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public void setNativeId(String value) {
		try (NStringWrapper hValue = new NStringWrapper(value)) {
			NResult.check(NModuleSetNativeIdN(getHandle(), hValue.getHandle()));
		}
	}

	/**
	 * Pattern shared by the four version parts: each is read or written with its own native call
	 * and an int reference.
	 */
	public int getVersionMajor() {
		IntByReference rValue = new IntByReference();
		NResult.check(NModuleGetVersionMajor(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setVersionMajor(int value) {
		NResult.check(NModuleSetVersionMajor(getHandle(), value));
	}

	public int getVersionMinor() {
		IntByReference rValue = new IntByReference();
		NResult.check(NModuleGetVersionMinor(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setVersionMinor(int value) {
		NResult.check(NModuleSetVersionMinor(getHandle(), value));
	}

	public int getVersionBuild() {
		IntByReference rValue = new IntByReference();
		NResult.check(NModuleGetVersionBuild(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setVersionBuild(int value) {
		NResult.check(NModuleSetVersionBuild(getHandle(), value));
	}

	public int getVersionRevision() {
		IntByReference rValue = new IntByReference();
		NResult.check(NModuleGetVersionRevision(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setVersionRevision(int value) {
		NResult.check(NModuleSetVersionRevision(getHandle(), value));
	}

	public String getVersion() {
		return String.format("%s.%s.%s.%s", getVersionMajor(), getVersionMinor(), getVersionBuild(), getVersionRevision());
	}

	public String getFileName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetFileName(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	public String getActivated() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NModuleGetActivatedN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	/**
	 * Delegates with mustExist false. What an unknown name yields in that case is decided by
	 * native code.
	 */
	public NType getType(String name) {
		return getType(name, false);
	}

	public NType getType(String name, boolean mustExist) {
		try (NStringWrapper n = new NStringWrapper(name)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			// mustExist is passed straight through to the native lookup.
			NResult.check(NModuleGetTypeWithNameN(getHandle(), n.getHandle(), mustExist, rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NType value = fromHandle(hValue, true, true, NType.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		}
	}

	/**
	 * Delegates with an empty attribute set, which NTypes.getValue converts to the mask passed to
	 * native code.
	 */
	public Object createInstance(String name) {
		return createInstance(name, EnumSet.noneOf(NAttribute.class));
	}

	public Object createInstance(String name, EnumSet<NAttribute> attributes) {
		try (NStringWrapper n = new NStringWrapper(name)) {
			// The null check runs after the name wrapper is opened, so the wrapper is still closed
			// when this exception propagates.
			if (attributes == null) {
				throw new NullPointerException("attributes");
			}
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(NModuleCreateInstanceN(getHandle(), n.getHandle(), NTypes.getValue(attributes), rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				// The created instance arrives as an NValue. NValue.toObject converts it to a Java
				// object, and v is disposed in the finally block whether or not conversion
				// succeeds.
				NValue v = fromHandle(hValue, NValue.class);
				hValue = null;
				try {
					return NValue.toObject(v);
				} finally {
					v.dispose();
				}
			} finally {
				unref(hValue);
			}
		}
	}

	public DefinedTypeCollection getDefinedTypes() {
		return definedTypes;
	}

}
