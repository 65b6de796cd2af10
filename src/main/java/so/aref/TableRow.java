package so.aref;

/**
 * A row of a table whose values are read by column index.
 */
public interface TableRow {
    Object get(int column);
}
