package so.kernel.core.aref.db.fs;

import so.aref.db.spi.FSDataTableViewSpi;

/**
 * The data table of a snapshot in a snapshot list.
 */
public class ArefFSDataTableViewSpi extends ArefFSDataTableView implements FSDataTableViewSpi {

    public ArefFSDataTableViewSpi(ArefFSSnapshotsTableView snapshots, FSSnapshot snapshot) {
        super(snapshots.fsTable, snapshot.getId());
    }
}
