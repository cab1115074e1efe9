/*
 * Checks how NResult turns native error codes into Java exceptions. thrown sets a native last
 * error through a directly registered native function. It then passes the code through
 * checkUnchecked, checkIO and checkAll so that whatever they throw can be caught and its class
 * compared. Java exceptions recorded with setLastError come back as the same instances, including
 * one thrown by a listener during a native call.
 */
package com.pelnenor.lang;

import static org.junit.Assert.*;

import com.pelnenor.io.NFile;
import com.pelnenor.util.NExpandableObject;
import com.sun.jna.Native;
import java.beans.PropertyChangeListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.junit.Test;

public class NResultTest {

	// Raises a native error as a failing native call leaves it.
	private static final class Errors {
		static {
			// JNA direct mapping binds the native method in the core library when the class is
			// first loaded.
			Native.register(Errors.class, NCore.NATIVE_LIBRARY);
		}

		static native int NErrorSetLastN(int code, String message, String param);
	}

	private static Throwable thrown(int code) {
		// The message is built from the code, so each exception can be matched to the error that
		// raised it.
		Errors.NErrorSetLastN(code, "m" + code, "p");
		try {
			// The code goes through checkUnchecked, then checkIO, then checkAll. If none of them
			// throws, the code counts as unmapped and an AssertionError is raised.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(code)));
		} catch (Throwable th) {
			assertEquals("m" + code, th.getMessage());
			return th;
		}
		throw new AssertionError("no exception for " + code);
	}

	@Test
	public void errors() throws IOException {
		try {
			NType.getType("NoSuchType", true);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("type NoSuchType not found", e.getMessage());
		}
		try {
			NFile.readAllBytes("/nonexistent/file");
			fail();
		} catch (FileNotFoundException e) {
			assertTrue(e.getMessage().contains("/nonexistent/file"));
		}
	}

	@Test
	public void codeFamilies() {
		// Each row gives an exception class followed by every code that must map to it; several
		// codes can share one class.
		Object[][] families = { { NNullPointerException.class, -3, -11 }, { NOutOfMemoryError.class, -4 },
				{ NUnsupportedOperationException.class, -5, -6 }, { NIllegalStateException.class, -7 },
				{ NArithmeticException.class, -8, -17 }, { NIndexOutOfBoundsException.class, -9 },
				{ NIllegalArgumentException.class, -10, -12, -13 }, { NClassCastException.class, -18 },
				{ NRuntimeException.class, -1 }, { NotActivatedException.class, -200 }, { ExternalException.class, -90 },
				{ IOException.class, -19 }, { FileNotFoundException.class, -20 }, { EOFException.class, -21 } };
		for (Object[] f : families) {
			for (int i = 1; i < f.length; i++) {
				assertSame("code " + f[i], f[0], thrown((Integer) f[i]).getClass());
			}
		}
		// check alone wraps a checked exception, keeping it as the cause.
		Errors.NErrorSetLastN(-21, "eof", null);
		try {
			NResult.check(-21);
			fail();
		} catch (PelnenorException e) {
			assertTrue(e.getCause() instanceof EOFException);
		}
		// A success code passes through unchanged: check(5) returns 5.
		assertEquals(5, NResult.check(5));
	}

	@Test
	public void javaErrorsComeBack() throws IOException {
		IllegalStateException ise = new IllegalStateException("x");
		// setLastError returns the code of the exception's family, -7 for IllegalStateException as
		// in the table above, and check rethrows that same instance.
		assertEquals(-7, NResult.setLastError(ise));
		try {
			NResult.check(-7);
			fail();
		} catch (IllegalStateException e) {
			assertSame(ise, e);
		}
		IOException io = new IOException("y");
		int code = NResult.setLastError(io);
		// checkUnchecked returns an I/O error code unchanged, leaving it to checkIO, which throws
		// the original IOException.
		assertEquals(code, NResult.checkUnchecked(code));
		try {
			NResult.checkIO(code);
			fail();
		} catch (IOException e) {
			assertSame(io, e);
		}
		// A listener's exception leaves the native call that ran the listener.
		NExpandableObject o = new NExpandableObject();
		RuntimeException boom = new ArithmeticException("boom");
		PropertyChangeListener l = e -> {
			throw boom;
		};
		o.addPropertyChangeListener(l);
		try {
			// setProperty rethrows the listener's exception as the same instance. Once the
			// listener is removed, setting works again.
			o.setProperty("x", 1);
			fail();
		} catch (ArithmeticException e) {
			assertSame(boom, e);
		}
		o.removePropertyChangeListener(l);
		o.setProperty("x", 2);
		assertEquals(2, o.getProperty("x"));
		o.dispose();
	}
}
