/*
 * Opens a native file stream either from a path, with a mode and optional access, share and buffer
 * size, or from an existing Pointer handle, and hands that pointer back through osHandle. Each
 * public constructor calls a matching private create overload. That overload checks its Java
 * arguments, calls one bound native function and returns the new handle, which the constructor
 * passes on with claimHandle true. Enum arguments reach the native side as the ints from getValue,
 * and failures surface through NResult as exceptions, IOException included. The static initializer
 * binds the natives and registers a type lookup and a FromHandle factory with NTypeMap.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;

public final class NFileStream extends NStream {

	static {
		Native.register(NFileStream.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NFileStreamTypeOf(rhValue);
			}
		}, NFileStream.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Wrappers made by this factory pass claimHandle false, unlike the public
				// constructors.
				return new NFileStream(handle, false);
			}
		});
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFileStreamTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Nulling hValue after a successful fromHandle leaves the finally's unref with a
			// handle only if the conversion threw.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Validates mode before the path is wrapped, so a null mode throws NullPointerException
	 * without allocating a native string.
	 */
	private static HNObject create(String path, NFileMode mode) throws IOException {
		if (mode == null) {
			throw new NullPointerException("mode");
		}
		try (NStringWrapper hPath = new NStringWrapper(path)) {
			HNObjectByReference rhStream = new HNObjectByReference();
			// The result code is checked by checkUnchecked, then checkIO, then checkAll; the
			// handle is read only if none of them throws.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateN(hPath.getHandle(), mode.getValue(), rhStream))));
			return rhStream.getValue();
		}
	}

	/**
	 * Same flow as the mode-only overload, adding access, whose int value goes to the native
	 * function after mode.
	 */
	private static HNObject create(String path, NFileMode mode, NFileAccess access) throws IOException {
		if (mode == null) {
			throw new NullPointerException("mode");
		}
		if (access == null) {
			throw new NullPointerException("access");
		}
		try (NStringWrapper hPath = new NStringWrapper(path)) {
			HNObjectByReference rhStream = new HNObjectByReference();
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateWithAccessN(hPath.getHandle(), mode.getValue(), access.getValue(), rhStream))));
			return rhStream.getValue();
		}
	}

	/**
	 * Adds share to the checks; all three enums must be non-null and are tested in the order mode,
	 * access, share, so with several nulls the message names the first.
	 */
	private static HNObject create(String path, NFileMode mode, NFileAccess access, NFileShare share) throws IOException {
		if (mode == null) {
			throw new NullPointerException("mode");
		}
		if (access == null) {
			throw new NullPointerException("access");
		}
		if (share == null) {
			throw new NullPointerException("share");
		}
		try (NStringWrapper hPath = new NStringWrapper(path)) {
			HNObjectByReference rhStream = new HNObjectByReference();
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateWithAccessAndShareN(hPath.getHandle(), mode.getValue(), access.getValue(), share.getValue(), rhStream))));
			return rhStream.getValue();
		}
	}

	private static HNObject create(String path, NFileMode mode, NFileAccess access, NFileShare share, int bufferSize) throws IOException {
		if (mode == null) {
			throw new NullPointerException("mode");
		}
		if (access == null) {
			throw new NullPointerException("access");
		}
		if (share == null) {
			throw new NullPointerException("share");
		}
		// Zero passes this check and reaches the native side; only negatives are refused here, for
		// example -1 throws IllegalArgumentException before any native call.
		if (bufferSize < 0) {
			throw new IllegalArgumentException("bufferSize is less than zero");
		}
		try (NStringWrapper hPath = new NStringWrapper(path)) {
			HNObjectByReference rhStream = new HNObjectByReference();
			// The int is wrapped in NativeSize for the native size parameter.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateWithAccessShareAndBufferSizeN(hPath.getHandle(), mode.getValue(), access.getValue(), share.getValue(), new NativeSize(bufferSize), rhStream))));
			return rhStream.getValue();
		}
	}

	/**
	 * Wraps an existing Pointer rather than a path, so no native string is needed; ownsHandle is
	 * forwarded unchanged, and the Pointer itself is not checked for null here.
	 */
	private static HNObject create(Pointer handle, boolean ownsHandle, NFileAccess access) throws IOException {
		if (access == null) {
			throw new NullPointerException("access");
		}
		HNObjectByReference rhStream = new HNObjectByReference();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateFromOSHandle(handle, ownsHandle, access.getValue(), rhStream))));
		return rhStream.getValue();
	}

	private static HNObject create(Pointer handle, boolean ownsHandle, NFileAccess access, int bufferSize) throws IOException {
		if (access == null) {
			throw new NullPointerException("access");
		}
		// Same bound as the path overload: bufferSize 0 is allowed, and negatives throw before the
		// native call.
		if (bufferSize < 0) {
			throw new IllegalArgumentException("bufferSize is less than zero");
		}
		HNObjectByReference rhStream = new HNObjectByReference();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateFromOSHandleWithBufferSize(handle, ownsHandle, access.getValue(), new NativeSize(bufferSize), rhStream))));
		return rhStream.getValue();
	}

	private NFileStream(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NFileStream(String path, NFileMode mode) throws IOException {
		this(create(path, mode), true);
	}

	public NFileStream(String path, NFileMode mode, NFileAccess access) throws IOException {
		this(create(path, mode, access), true);
	}

	public NFileStream(String path, NFileMode mode, NFileAccess access, NFileShare share) throws IOException {
		this(create(path, mode, access, share), true);
	}

	public NFileStream(String path, NFileMode mode, NFileAccess access, NFileShare share, int bufferSize) throws IOException {
		this(create(path, mode, access, share, bufferSize), true);
	}

	/**
	 * Without an ownsHandle argument, these Pointer constructors pass true to create.
	 */
	public NFileStream(Pointer handle, NFileAccess access) throws IOException {
		this(create(handle, true, access), true);
	}

	public NFileStream(Pointer handle, NFileAccess access, int bufferSize) throws IOException {
		this(create(handle, true, access, bufferSize), true);
	}

	public NFileStream(Pointer handle, boolean ownsHandle, NFileAccess access) throws IOException {
		this(create(handle, ownsHandle, access), true);
	}

	public NFileStream(Pointer handle, boolean ownsHandle, NFileAccess access, int bufferSize) throws IOException {
		this(create(handle, ownsHandle, access, bufferSize), true);
	}

	/**
	 * Returns whatever pointer the native getter wrote into the out-parameter, after checking the
	 * status code.
	 */
	public Pointer osHandle() {
		PointerByReference rValue = new PointerByReference();
		NResult.check(NFileStreamGetOSHandle(getHandle(), rValue));
		return rValue.getValue();
	}

	private static native int NFileStreamTypeOf(HNObjectByReference rhValue);
	private static native int NFileStreamCreateN(HNString hPath, int mode, HNObjectByReference rhStream);
	private static native int NFileStreamCreateWithAccessN(HNString hPath, int mode, int access, HNObjectByReference rhStream);
	private static native int NFileStreamCreateWithAccessAndShareN(HNString hPath, int mode, int access, int share, HNObjectByReference rhStream);
	private static native int NFileStreamCreateWithAccessShareAndBufferSizeN(HNString hPath, int mode, int access, int share, NativeSize bufferSize, HNObjectByReference rhStream);
	private static native int NFileStreamCreateFromOSHandle(Pointer handle, boolean ownsHandle, int access, HNObjectByReference rhStream);
	private static native int NFileStreamCreateFromOSHandleWithBufferSize(Pointer handle, boolean ownsHandle, int access, NativeSize bufferSize, HNObjectByReference rhStream);
	private static native int NFileStreamGetOSHandle(HNObject hFileStream, PointerByReference rValue);

}
