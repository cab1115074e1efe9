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

	/**
	 * Object.toString's form with the identity hash: a subclass's hashCode may need native
	 * resources that dispose released (NObject's fallback for a disposed wrapper).
	 */
	@Override
	public String toString() {
		return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
	}

	protected void check() {
		if (isDisposed()) {
			throw new IllegalStateException("The object is disposed");
		}
	}
}
