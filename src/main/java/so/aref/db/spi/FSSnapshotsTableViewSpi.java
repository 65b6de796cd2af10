package so.aref.db.spi;

import java.util.Date;
import java.util.List;

import so.aref.DateInterval;
import so.aref.db.Snapshot;

/**
 * The snapshot list of a table kept in files. Inserting, updating and deleting work only inside
 * a transaction.
 */
public interface FSSnapshotsTableViewSpi {
    List<Snapshot> getSnapshots();

    /** @return the snapshot, or null for an unknown sid */
    Snapshot getSnapshot(int sid);

    /** @return the snapshot's data table, or null for an unknown sid */
    FSDataTableViewSpi getSnapshotTable(int sid);

    Snapshot insertSnapshot(DateInterval interval, Date timestamp);

    boolean updateSnapshot(int sid, DateInterval interval, Date timestamp);

    boolean deleteSnapshot(int sid);
}
