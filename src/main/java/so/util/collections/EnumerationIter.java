/*
 * Adapts an Iterator to Enumeration by passing each call straight through, so it shares the
 * iterator's position and throws its NoSuchElementException at the end.
 */
package so.util.collections;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over an Iterator.
 */
public class EnumerationIter<E> implements Enumeration<E> {
    private final Iterator<E> iterator;

    public EnumerationIter(Iterator<E> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    @Override
    public E nextElement() {
        return iterator.next();
    }
}
