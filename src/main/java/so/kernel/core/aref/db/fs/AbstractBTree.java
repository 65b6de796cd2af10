package so.kernel.core.aref.db.fs;

import java.io.Serializable;

/**
 * The parts every B-tree of a secondary index shares: its entries, a key with the row id it
 * belongs to, and iterators over row ids.
 */
public abstract class AbstractBTree {

    /**
     * A key and its row id.
     */
    public static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Object key;
        private final int value;

        public Entry(Object key, int value) {
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return key;
        }

        /**
         * @return the row id
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Iterates over row ids.
     */
    public interface IntIterator {
        boolean hasNext();

        int next();
    }

    public abstract int size();
}
