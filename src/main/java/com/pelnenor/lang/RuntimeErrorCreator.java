/*
 * Maps a native error code to a Java throwable, carrying through the message, call stack and at
 * most one cause. Some of the resulting kinds also receive the param string or the external error
 * code.
 */
package com.pelnenor.lang;

import java.util.Collection;

/**
 * Turns native error codes into Java exception types. Codes not listed here become a plain
 * PelnenorException.
 */
final class RuntimeErrorCreator extends ErrorCreator {

	@Override
	protected Throwable create(int code, String message, String param, int externalError,
			String callStack, Collection<? extends Throwable> causes) {
		// Only the first element of causes is kept. A null or empty collection gives no cause.
		Throwable cause = (causes != null) && (causes.size() != 0) ? causes.iterator().next() : null;
		// Codes are grouped by resulting kind. param is passed only to the unsatisfied-link,
		// illegal-argument and null-pointer kinds, and externalError only to ExternalException.
		// For example, -12 yields NIllegalArgumentException carrying param, while -95 yields
		// ExternalException carrying externalError.
		switch (code) {
		case -200:
			return new NotActivatedException(code, message, callStack, cause);
		case -97:
		case -96:
		case -95:
		case -94:
		case -92:
		case -91:
		case -90:
			return new ExternalException(code, externalError, message, callStack, cause);
		case -32:
		case -7:
			return new NIllegalStateException(code, message, callStack, cause);
		case -28:
		case -27:
			return new NUnsatisfiedLinkError(code, message, param, callStack, cause);
		case -26:
		case -16:
		case -13:
		case -12:
		case -10:
			return new NIllegalArgumentException(code, message, param, callStack, cause);
		case -25:
		case -2:
		case -1:
			return new NRuntimeException(code, message, callStack, cause);
		case -24:
			return new NSecurityException(code, message, callStack, cause);
		case -18:
			return new NClassCastException(code, message, callStack, cause);
		case -17:
		case -8:
			return new NArithmeticException(code, message, callStack, cause);
		case -11:
		case -3:
			return new NNullPointerException(code, message, param, callStack, cause);
		case -9:
			return new NIndexOutOfBoundsException(code, message, callStack, cause);
		case -6:
		case -5:
			return new NUnsupportedOperationException(code, message, callStack, cause);
		case -4:
			return new NOutOfMemoryError(code, message, callStack, cause);
		default:
			return new PelnenorException(code, message, callStack, cause);
		}
	}

}
