/*
 * Tests for ArefFSSnapshotsTableView over an ArefFSTable named "T" in a temporary folder, using a
 * two-column historized TableDef. setUp inserts and commits three snapshots with sids 0, 1 and 2,
 * whose intervals run from i*100 to i*100+100 and whose timestamps are Date(i). The tests open a
 * second view on the same folder to check what was written to the files. They cover the rule that
 * changes happen only inside a transaction, rollback, data files removed only on a successful
 * commit, sids that are never handed out twice, the per-snapshot data tables and reset.
 */
package so.kernel.core.aref.db.fs;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import so.aref.DateInterval;
import so.aref.TableDef;
import so.aref.db.Snapshot;
import so.aref.db.spi.FSDataTableViewSpi;
import so.aref.mem.MemRow;

public class ArefFSSnapshotsTableViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Column 0 is the only sortable column, the first column is the key, and both columns report
     * type 2.
     */
    private static final TableDef DEF = new TableDef() {
        public boolean isSortable(int column) { return column == 0; }
        public String getColumnName(int columnIndex) { return "C" + columnIndex; }
        public int getKeysCount() { return 1; }
        public int getColumnCount() { return 2; }
        public int getColumnType(int columnIndex) { return 2; }
        public boolean isHistorized() { return true; }
        public int getDIType() { return 12; }
    };

    private ArefFSSnapshotsTableView view;

    private static DateInterval interval(long from, long to) {
        return new DateInterval(DateInterval.Type.DATETIME, new Date(from), new Date(to));
    }

    /**
     * Each call builds a new view on the same folder and name, so it sees only what was committed
     * to disk.
     */
    private ArefFSSnapshotsTableView open() {
        return new ArefFSSnapshotsTableView(new ArefFSTable(folder.getRoot(), "T", DEF));
    }

    private int[] sids(ArefFSSnapshotsTableView v) {
        return v.getSnapshots().stream().mapToInt(Snapshot::getId).toArray();
    }

    @Before
    public void setUp() throws Exception {
        view = open();
        view.beginTransaction();
        for (int i = 0; i < 3; i++) {
            // Sids are handed out from 0, one higher for each insert.
            assertEquals(i, view.insertSnapshot(interval(i * 100, i * 100 + 100), new Date(i)).getId());
        }
        assertTrue(view.commitTransaction());
    }

    @Test
    public void committedSnapshotsAreReadBackByANewView() {
        List<Snapshot> list = open().getSnapshots();
        assertEquals(3, list.size());
        FSSnapshot second = (FSSnapshot) list.get(1);
        assertEquals(1, second.getId());
        assertEquals(new Date(100), second.getInterval().getStart());
        assertEquals(new Date(200), second.getInterval().getEnd());
        assertEquals(new Date(1), second.getTimestamp());
        // The commit also wrote an index file named T.SH.1.ix for sid 1.
        assertTrue(new File(folder.getRoot(), "T.SH.1.ix").isFile());
    }

    @Test
    public void snapshotBySid() {
        assertEquals(new Date(200), view.getSnapshot(2).getInterval().getStart());
        // An unknown sid gives null rather than an exception.
        assertNull(view.getSnapshot(7));
    }

    @Test
    public void updateRewritesTheSnapshot() throws Exception {
        view.beginTransaction();
        assertTrue(view.updateSnapshot(1, interval(500, 600), new Date(9)));
        // Updating an unknown sid returns false and changes nothing.
        assertFalse(view.updateSnapshot(7, interval(500, 600), new Date(9)));
        view.commitTransaction();
        FSSnapshot s = (FSSnapshot) open().getSnapshot(1);
        assertEquals(new Date(500), s.getInterval().getStart());
        assertEquals(new Date(9), s.getTimestamp());
        // Snapshot 1 now starts at 500, so the sorted order is 0, 2, 1, which matches the starts
        // 0, 200 and 500.
        assertArrayEquals(new int[] {0, 2, 1}, view.getSIndexAccessor(0).get(0, 3));
    }

    @Test
    public void deleteRemovesTheDataTableOnCommitOnlyAndSidsStayUnique() throws Exception {
        // Asking for snapshot 0's table creates its data file, T.0.dat.
        FSDataTableViewSpi table = view.getSnapshotTable(0);
        assertNotNull(table);
        File data = new File(folder.getRoot(), "T.0.dat");
        assertTrue(data.isFile());
        view.beginTransaction();
        assertTrue(view.deleteSnapshot(0));
        // A sid already deleted in the same transaction cannot be deleted again.
        assertFalse(view.deleteSnapshot(0));
        view.rollbackTransaction();
        // Rollback restores both the data file and sid 0.
        assertTrue(data.isFile());
        assertArrayEquals(new int[] {0, 1, 2}, sids(view));
        view.beginTransaction();
        assertTrue(view.deleteSnapshot(0));
        view.commitTransaction();
        // Only a committed delete removes the data file.
        assertFalse(data.exists());
        assertArrayEquals(new int[] {1, 2}, sids(view));
        view.beginTransaction();
        // The next insert gets sid 3, not the freed sid 0, and a fresh view confirms it.
        assertEquals(3, view.insertSnapshot(interval(0, 1), new Date()).getId());
        view.commitTransaction();
        assertArrayEquals(new int[] {1, 2, 3}, sids(open()));
    }

    @Test
    public void aFailedCommitKeepsTheDeletedSnapshotsData() throws Exception {
        view.getSnapshotTable(0);
        File data = new File(folder.getRoot(), "T.0.dat");
        view.beginTransaction();
        assertTrue(view.deleteSnapshot(0));
        File info = new File(folder.getRoot(), "T.SH.ifo");
        // Replacing the file T.SH.ifo with a directory makes the commit fail, and the deleted
        // snapshot's data file survives.
        assertTrue(info.delete() && info.mkdir());
        assertFalse(view.commitTransaction());
        assertTrue(data.isFile());
    }

    @Test
    public void aSidDeletedInTheTransactionIsNotHandedOutAgain() throws Exception {
        view.beginTransaction();
        assertTrue(view.deleteSnapshot(2));
        // Sid 2 was deleted earlier in this same transaction, yet the insert still gets 3.
        assertEquals(3, view.insertSnapshot(interval(0, 1), new Date()).getId());
        ArefFSDataTableView table = (ArefFSDataTableView) view.getSnapshotTable(3);
        table.beginTransaction();
        MemRow row = new MemRow(2);
        row.set(0, 7);
        // A row with 7 in column 0 goes through three accessors: the data accessor stores it, the
        // id accessor gives it an id and the index accessor adds that id.
        table.getRowsIndexAccessor().add(table.getRowsIdAccessor().add(table.getRowsDataAccessor().addRow(row)));
        assertTrue(table.commitTransaction());
        assertTrue(view.commitTransaction());
        // After both commits, a fresh view sees one row in snapshot 3's table.
        assertEquals(1, ((ArefFSDataTableView) open().getSnapshotTable(3)).getRowsIndexAccessor().size());
    }

    @Test
    public void rollbackDropsAnInsert() throws Exception {
        view.beginTransaction();
        // A table can be opened for a snapshot inserted in the still-open transaction.
        FSDataTableViewSpi table = view.getSnapshotTable(view.insertSnapshot(interval(0, 1), new Date()).getId());
        assertEquals(4, view.getSnapshots().size());
        view.rollbackTransaction();
        assertFalse(view.isTransaction());
        assertArrayEquals(new int[] {0, 1, 2}, sids(view));
        assertArrayEquals(new int[] {0, 1, 2}, sids(open()));
        // After rollback the view has no table for sid 3, although the reference taken earlier is
        // still non-null.
        assertNull(view.getSnapshotTable(3));
        assertNotNull(table);
    }

    @Test
    public void nothingChangesOutsideATransaction() {
        // Outside a transaction, insert returns null, update, delete and commit return false, and
        // the files keep sids 0, 1 and 2.
        assertNull(view.insertSnapshot(interval(0, 1), new Date()));
        assertFalse(view.updateSnapshot(1, interval(0, 1), new Date()));
        assertFalse(view.deleteSnapshot(1));
        assertFalse(view.commitTransaction());
        assertArrayEquals(new int[] {0, 1, 2}, sids(open()));
    }

    @Test
    public void snapshotTableOfKnownAndUnknownSid() {
        FSDataTableViewSpi table = view.getSnapshotTable(2);
        // Repeated calls return the same table instance, whose id is "T.2".
        assertSame(table, view.getSnapshotTable(2));
        assertEquals("T.2", ((ArefFSDataTableView) table).getId());
        assertNull(view.getSnapshotTable(7));
    }

    @Test
    public void resetEmptiesTheList() {
        view.getSnapshotTable(1);
        // Reset empties the list in this view and on disk, and truncates snapshot 1's data file to
        // zero length.
        view.reset();
        assertTrue(view.getSnapshots().isEmpty());
        assertTrue(open().getSnapshots().isEmpty());
        assertEquals(0, new File(folder.getRoot(), "T.1.dat").length());
    }
}
