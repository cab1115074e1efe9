package com.pelnenor.lang;

import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Turns native result codes into exceptions. A negative code is an error whose details are the
 * native last error of this thread.
 */
public final class NResult {

	static {
		Native.register(NResult.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NErrorGetLastN(IntByReference rCode, HNStringByReference rhMessage, HNStringByReference rhParam,
			IntByReference rExternalError, HNStringByReference rhCallStack);

	private static native int NErrorSetLastN(int code, HNString hMessage, HNString hParam);

	private static final ErrorCreator errorCreator = new RuntimeErrorCreator();

	/**
	 * A throwable waiting for the check that throws it: stored by setLastError, or built by
	 * checkUnchecked/checkIO and left for the next check of the same code.
	 */
	private static final class Pending {
		final int code;
		final Throwable th;

		Pending(int code, Throwable th) {
			this.code = code;
			this.th = th;
		}
	}

	private static final ThreadLocal<Pending> pending = new ThreadLocal<Pending>();

	private NResult() {
	}

	/**
	 * Reads and clears the native last error and returns the throwable for code: the pending one
	 * with that code, or one built from the native error.
	 */
	private static Throwable take(int code) {
		IntByReference rCode = new IntByReference();
		IntByReference rExternalError = new IntByReference();
		HNStringByReference rhMessage = new HNStringByReference();
		HNStringByReference rhParam = new HNStringByReference();
		HNStringByReference rhCallStack = new HNStringByReference();
		String message = null, param = null, callStack = null;
		if (NErrorGetLastN(rCode, rhMessage, rhParam, rExternalError, rhCallStack) >= 0) {
			try {
				// Details of an older error with another code are dropped.
				if (rCode.getValue() == code) {
					message = NTypes.toString(rhMessage.getValue());
					param = NTypes.toString(rhParam.getValue());
					callStack = NTypes.toString(rhCallStack.getValue());
				}
			} finally {
				NTypes.free(rhMessage.getValue());
				NTypes.free(rhParam.getValue());
				NTypes.free(rhCallStack.getValue());
			}
		}
		Pending p = pending.get();
		pending.remove();
		if (p != null && p.code == code) {
			return p.th;
		}
		switch (code) {
		case -19:
			return new IOException(message);
		case -20:
			return new FileNotFoundException(message);
		case -21:
			return new EOFException(message);
		default:
			return errorCreator.create(code, message, param, rCode.getValue() == code ? rExternalError.getValue() : 0, callStack, null);
		}
	}

	private static RuntimeException unchecked(int code, Throwable th) {
		if (th instanceof Error) {
			throw (Error) th;
		}
		return th instanceof RuntimeException ? (RuntimeException) th : new PelnenorException(code, th.getMessage(), null, th);
	}

	/**
	 * Returns result when it is not negative. Otherwise throws the error, a checked one wrapped
	 * in PelnenorException.
	 */
	public static int check(int result) {
		if (result >= 0) {
			return result;
		}
		throw unchecked(result, take(result));
	}

	/**
	 * Throws the error only if it is unchecked. A checked one stays pending for checkIO/checkAll.
	 */
	public static int checkUnchecked(int result) {
		if (result >= 0) {
			return result;
		}
		Throwable th = take(result);
		if (th instanceof RuntimeException || th instanceof Error) {
			throw unchecked(result, th);
		}
		pending.set(new Pending(result, th));
		return result;
	}

	/**
	 * Throws the error only if it is an IOException; any other stays pending for checkAll.
	 */
	public static int checkIO(int result) throws IOException {
		if (result >= 0) {
			return result;
		}
		Throwable th = take(result);
		if (th instanceof IOException) {
			throw (IOException) th;
		}
		pending.set(new Pending(result, th));
		return result;
	}

	/**
	 * Throws whatever error is left, like check.
	 */
	public static int checkAll(int result) {
		return check(result);
	}

	/**
	 * Stores th as this thread's last error, natively and as the pending throwable, and returns
	 * its code. A callback returns that code so the native call that fired it fails with th.
	 */
	public static int setLastError(Throwable th) {
		int code = th instanceof IllegalArgumentException ? -10
				: th instanceof NullPointerException ? -3
				: th instanceof IndexOutOfBoundsException ? -9
				: th instanceof UnsupportedOperationException ? -6
				: th instanceof IllegalStateException ? -7
				: th instanceof ClassCastException ? -18
				: th instanceof ArithmeticException ? -8
				: th instanceof OutOfMemoryError ? -4
				: th instanceof IOException ? -19 : -1;
		pending.set(new Pending(code, th));
		try (NStringWrapper hMessage = new NStringWrapper(th.getMessage())) {
			return NErrorSetLastN(code, hMessage.getHandle(), null);
		}
	}
}
