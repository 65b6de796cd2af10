/*
 * Gives one snapshot's data table its file names, each built from the table's id and the
 * snapshot's sid, and passes column indexes through unchanged. For example, table id "t" with sid
 * 3 gives "t.3" as the view's id, "t.3.dat" for its rows and "t.3.2.ix" for the index of column 2.
 */
package so.kernel.core.aref.db.fs;

import so.aref.TableDef;

/**
 * The data table of one snapshot of a table: the table's columns, in files named with the
 * snapshot's sid.
 */
public class ArefFSDataTableView extends AbstractArefFSTableView<ArefFSSnapshotsTableView.SnapshotTableInfo> {

    /**
     * Boxed so that it reads as null until the constructor body assigns it, which lets check()
     * tell whether it is running during the super constructor.
     */
    private final Integer sid;

    protected ArefFSDataTableView(ArefFSTable fsTable, int sid) {
        super(fsTable, new ArefFSSnapshotsTableView.SnapshotTableInfo());
        this.sid = sid;
        // Runs the check that was skipped earlier, now that file names can include the sid.
        check();
    }

    // Skipped while the super constructor runs, before sid is set
    @Override
    protected void check() {
        if (sid != null) {
            super.check();
        }
    }

    /**
     * Every file name of this view goes through here, so the table id and sid always lead it.
     */
    private String name(String suffix) {
        return fsTable.getId() + "." + sid + suffix;
    }

    @Override
    public String getId() {
        return name("");
    }

    @Override
    public String getTableInfoName() {
        return name(".ifo");
    }

    @Override
    public String getSIndex(int scolumn) {
        return name("." + scolumn + ".ix");
    }

    @Override
    public String getRowIndexName() {
        return name(".rix");
    }

    @Override
    public String getRowIdName() {
        return name(".rid");
    }

    @Override
    public String getRowDataName() {
        return name(".dat");
    }

    @Override
    public TableDef getTableDefDB() {
        return fsTable.getTableDef();
    }

    @Override
    public int convertToColumnIndexDB(int columnIndex) {
        return columnIndex;
    }

    @Override
    public int convertColumnIndexDB(int columnIndex) {
        return columnIndex;
    }

    @Override
    protected ArefFSSnapshotsTableView.SnapshotTableInfo cloneTableInfo(ArefFSSnapshotsTableView.SnapshotTableInfo tableInfo) {
        return new ArefFSSnapshotsTableView.SnapshotTableInfo(tableInfo);
    }

    @Override
    protected boolean syncTableInfo(ArefFSSnapshotsTableView.SnapshotTableInfo tableInfoOld,
            ArefFSSnapshotsTableView.SnapshotTableInfo tableInfoNew) {
        // Reports success without comparing the old and new info.
        return true;
    }
}
