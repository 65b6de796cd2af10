package so.util;

/**
 * A cached value that knows its key.
 */
public interface CachePair<K, V> {
    K getKey();

    void setKey(K key);

    /** Takes a value that has been stored for the key. */
    void upload(V value);
}
