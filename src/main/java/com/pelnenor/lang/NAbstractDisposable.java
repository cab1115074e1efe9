package com.pelnenor.lang;

/**
 * Base of objects that hold native resources. dispose releases them once.
 */
public abstract class NAbstractDisposable {

	private volatile boolean disposed;

	protected abstract void dispose(boolean disposing);

	public void dispose() {
		synchronized (this) {
			if (disposed) {
				return;
			}
			// Marked first, so a failing release is never retried.
			disposed = true;
		}
		dispose(true);
	}

	public boolean isDisposed() {
		return disposed;
	}

	protected void check() {
		if (isDisposed()) {
			throw new IllegalStateException("The object is disposed");
		}
	}
}
