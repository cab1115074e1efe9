/*
 * Exposes a native file manager that is reached through getInstance, because the only constructor
 * is private and is otherwise called only from the FromHandle factory registered in the static
 * block. Paths given as Java strings are wrapped in NStringWrapper for the length of each native
 * call. getAllFiles turns the native handle array into NDataFile wrappers. The class declares no
 * fields, so all file-list state is held natively behind the inherited handle.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class NDataFileManager extends NObject {

	private static native int NDataFileManagerTypeOf(HNObjectByReference rhValue);
	private static native int NDataFileManagerGetInstance(HNObjectByReference rhValue);
	private static native int NDataFileManagerAddFileN(HNObject handle, HNString hValue);
	private static native int NDataFileManagerAddFromDirectoryN(HNObject handle, HNString hDirectory, boolean searchSubDirectories);
	private static native int NDataFileManagerRemoveFileN(HNObject handle, HNString hValue);
	private static native int NDataFileManagerClear(HNObject handle);
	private static native int NDataFileManagerGetAllFiles(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	static {
		Native.register(NDataFileManager.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) { return NDataFileManagerTypeOf(rhValue); }
		}, NDataFileManager.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) { return new NDataFileManager(handle, false); }
		}, NDataFile.class);
	}

	/**
	 * Fetches the native type descriptor. hValue is set to null once NType.fromHandle has wrapped
	 * it, so the finally block passes the handle to NType.unref only when wrapping threw.
	 */
	public static NType nativeTypeOf() {
		final HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDataFileManagerTypeOf(rhValue));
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
	 * Uses the same handoff as nativeTypeOf, with NObject.fromHandle and NObject.unref.
	 */
	public static NDataFileManager getInstance() {
		final HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDataFileManagerGetInstance(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NDataFileManager value = NObject.fromHandle(hValue, NDataFileManager.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	private NDataFileManager(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public void addFile(String value) {
		try (final NStringWrapper hValue = new NStringWrapper(value)) {
		NResult.check(NDataFileManagerAddFileN(getHandle(), hValue.getHandle()));
		}
	}

	/**
	 * searchSubDirectories is passed through unchanged, and the directory string is released when
	 * the try block ends, even on failure.
	 */
	public void addFromDirectory(String directory, boolean searchSubDirectories) {
		try (final NStringWrapper hValue = new NStringWrapper(directory)) {
		NResult.check(NDataFileManagerAddFromDirectoryN(getHandle(), hValue.getHandle(), searchSubDirectories));
		}
	}

	public void removeFile(String value) {
		try (final NStringWrapper hValue = new NStringWrapper(value)) {
		NResult.check(NDataFileManagerRemoveFileN(getHandle(), hValue.getHandle()));
		}
	}

	public void clear() {
		NResult.check(NDataFileManagerClear(getHandle()));
	}

	/**
	 * Reads the native array pointer and its count, then builds NDataFile wrappers. Inside the
	 * inner try, arhValues and valueCount are cleared once the NObjectArray exists, so the outer
	 * finally calls unrefArray with the real pointer only if that constructor threw; otherwise it
	 * gets null and 0. values.dispose runs in finally after getObjectArray has produced the Java
	 * array.
	 */
	public NDataFile[] getAllFiles() {
		final PointerByReference rarhValues = new PointerByReference();
		final IntByReference rValueCount = new IntByReference();
		NResult.check(NDataFileManagerGetAllFiles(getHandle(), rarhValues, rValueCount));
		Pointer arhValues = rarhValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			final NObjectArray<NDataFile> values = new NObjectArray<NDataFile>(NDataFile.class, arhValues, valueCount);
			try {
				arhValues = null;
				valueCount = 0;
				return values.getObjectArray();
			} finally {
				values.dispose();
			}
		} finally {
			unrefArray(arhValues, valueCount);
		}
	}
}
