package com.pelnenor.jna;

import com.sun.jna.Memory;

/**
 * Zero-filled native structure that converts to and from a Java value. Its content (strings,
 * references a native call filled in) is disposed once, by disposeContent() or else by dispose().
 */
public abstract class NStructure<T> extends Memory {

	private boolean hasContent = true;

	protected NStructure(long size) {
		super(size);
		clear();
	}

	protected abstract void doDisposeContent();

	protected abstract T doGetObject();

	protected abstract void doSetObject(T value);

	public T getObject() {
		return doGetObject();
	}

	public void setObject(T value) {
		doSetObject(value);
		hasContent = true;
	}

	public void disposeContent() {
		if (hasContent) {
			hasContent = false;
			doDisposeContent();
		}
	}

	/**
	 * The content was copied elsewhere (NStructureArray), so dispose() frees only the memory.
	 */
	void release() {
		hasContent = false;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void dispose() {
		if (valid()) {
			try {
				disposeContent();
			} finally {
				close();
			}
		}
	}
}
