package so.util;

/**
 * A reference that may lose its value; get() then reconstitutes it.
 */
public abstract class AbstractRef<V> {

    /** @return the value as it is held, or null when it is gone */
    protected abstract V peek();

    /** Holds the value, or nothing for null. */
    protected abstract void hold(V value);

    /** @return the value made anew, or null when it can no longer be made */
    protected abstract V reconstitute();

    public synchronized V get() {
        V value = peek();
        if (value == null) {
            value = reconstitute();
            hold(value);
        }
        return value;
    }

    /** Drops the held value; the next get() makes it anew. */
    public synchronized void flush() {
        hold(null);
    }
}
