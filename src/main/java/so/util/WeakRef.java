/*
 * Holds an AbstractRef's value through a WeakReference, so the collector may drop it; peek then
 * returns null and get reconstitutes it.
 */
package so.util;

import java.lang.ref.WeakReference;

/**
 * An AbstractRef that holds its value weakly.
 */
public abstract class WeakRef<V> extends AbstractRef<V> {
    private WeakReference<V> ref;

    protected WeakRef() {
    }

    protected WeakRef(V value) {
        hold(value);
    }

    @Override
    protected V peek() {
        return ref == null ? null : ref.get();
    }

    @Override
    protected void hold(V value) {
        ref = value == null ? null : new WeakReference<V>(value);
    }
}
