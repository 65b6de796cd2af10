package so.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that holds its elements weakly; a collected element reads as null.
 */
public class WeakCollection<T> {
    private final List<WeakReference<T>> items = new ArrayList<WeakReference<T>>();

    public synchronized void add(T item) {
        items.add(new WeakReference<T>(item));
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * @return the element at that position, or null when it has been collected
     */
    public synchronized T get(int index) {
        return items.get(index).get();
    }
}
