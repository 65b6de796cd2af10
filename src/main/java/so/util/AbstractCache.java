package so.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values by key, each held through a reference that the subclass makes and that reconstitutes a
 * value which is gone.
 */
public abstract class AbstractCache<K, V> {
    private final Map<K, AbstractRef<V>> refs = new HashMap<K, AbstractRef<V>>();

    protected abstract AbstractRef<V> createReference(K key, V value);

    protected abstract AbstractRef<V> createReference(K key);

    /**
     * @return the value of a registered key, made anew when it is gone; null for a key that is
     * not registered
     */
    public V get(K key) {
        AbstractRef<V> ref;
        synchronized (this) {
            ref = refs.get(key);
        }
        return ref == null ? null : ref.get();
    }

    /** Registers the key; its value is made when first asked for. */
    public synchronized void register(K key) {
        refs.put(key, createReference(key));
    }

    public synchronized void remove(K key) {
        refs.remove(key);
    }

    public synchronized void clear() {
        refs.clear();
    }
}
