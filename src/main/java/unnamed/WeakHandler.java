/*
 * Lets a Handler subclass reach an object without keeping it from being garbage collected.
 */
package unnamed;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
	private WeakReference<T> reference;

	public T getReference() {
		// Returns null once the referent has been collected.
		return reference.get();
	}

	public WeakHandler(T refer) {
		this.reference = new WeakReference<T>(refer);
	}
}
