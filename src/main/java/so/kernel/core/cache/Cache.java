package so.kernel.core.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items found by the value they hold under one of the cache's index names.
 */
public class Cache<T> {
    private final Map<String, Map<Object, List<CacheItem<T>>>> indexes = new HashMap<String, Map<Object, List<CacheItem<T>>>>();

    public Cache(String[] indexNames) {
        for (String name : indexNames) {
            indexes.put(name, new HashMap<Object, List<CacheItem<T>>>());
        }
    }

    public synchronized void put(CacheItem<T> item) {
        for (Map.Entry<String, Map<Object, List<CacheItem<T>>>> index : indexes.entrySet()) {
            index.getValue().computeIfAbsent(item.get(index.getKey()), k -> new ArrayList<CacheItem<T>>()).add(item);
        }
    }

    /**
     * @return the items whose value under the index equals the given one, in the order they were put
     */
    public synchronized Enumeration<CacheItem<T>> get(String index, Object value) {
        List<CacheItem<T>> items = indexes.get(index).get(value);
        return Collections.enumeration(items == null ? Collections.<CacheItem<T>>emptyList() : new ArrayList<CacheItem<T>>(items));
    }
}
