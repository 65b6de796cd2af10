/*
 * Stores a row's values in a fixed-size array indexed by column, so an index outside 0 to
 * columns-1 throws ArrayIndexOutOfBoundsException.
 */
package so.aref.mem;

import so.aref.Row;

/**
 * A row held in an array.
 */
public class MemRow implements Row {
    private final Object[] values;

    /**
     * Every value starts as null until set.
     */
    public MemRow(int columns) {
        values = new Object[columns];
    }

    @Override
    public Object get(int column) {
        return values[column];
    }

    @Override
    public void set(int column, Object value) {
        values[column] = value;
    }
}
