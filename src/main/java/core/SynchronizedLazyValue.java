/*
 * Double-checked locking: the first read happens without the lock, and the lock is taken only
 * while no value exists.
 */
package core;

import java.util.function.Supplier;

/** Computes its value once, on the first get, under a lock; later gets return the same value. */
public final class SynchronizedLazyValue implements LazyValue {
    private Supplier<?> initializer;
    /**
     * Volatile, so a thread that sees the value without locking also sees it fully built.
     */
    private volatile Object value;

    public SynchronizedLazyValue(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    @Override
    public Object get() {
        Object v = value;
        if (v != null) return v;
        synchronized (this) {
            if (value == null) {
                value = initializer.get();
                // Dropping the supplier once the value is stored lets anything it captured be
                // collected.
                initializer = null;
            }
            return value;
        }
    }
}
