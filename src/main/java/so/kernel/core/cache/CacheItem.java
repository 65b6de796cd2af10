package so.kernel.core.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * An item of a Cache: named values, some of them the cache's index values.
 */
public class CacheItem<T> {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public CacheItem(String[] names, Object[] values) {
        for (int i = 0; i < names.length; i++) {
            this.values.put(names[i], values[i]);
        }
    }

    public void put(String name, T value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }
}
