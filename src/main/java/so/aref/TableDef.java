package so.aref;

/**
 * The definition of a table's columns.
 */
public interface TableDef {
    /** @return whether the column has a secondary index */
    boolean isSortable(int column);

    String getColumnName(int columnIndex);

    int getKeysCount();

    int getColumnCount();

    int getColumnType(int columnIndex);

    boolean isHistorized();

    /** @return the type code of the table's date intervals: 12 date and time, 11 date, else time */
    int getDIType();
}
