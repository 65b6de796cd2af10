package so.aref.db;

import so.aref.DateInterval;

/**
 * A snapshot of a table: its id and the interval it is valid in.
 */
public interface Snapshot {
    int getId();

    DateInterval getInterval();
}
