package com.pelnenor.lang;

import java.util.Collection;

/**
 * Builds the Java throwable for a native error.
 */
public abstract class ErrorCreator {

	protected abstract Throwable create(int code, String message, String param, int externalError,
			String callStack, Collection<? extends Throwable> causes);
}
