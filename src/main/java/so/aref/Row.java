package so.aref;

/**
 * A table row whose values can also be set.
 */
public interface Row extends TableRow {
    void set(int column, Object value);
}
