/*
 * Stores snapshot records as five-column rows (FROM, SID, TO, TIMESTAMP, USED) in a file-backed
 * table view whose files are named after the owning table's id with a ".SH" infix. Lookups by sid
 * go through the sort index on column 1: the index position gives a row id, the id accessor gives
 * a file position, and the data accessor reads or rewrites the row there. getSnapshots instead
 * walks the rows index in its stored order. Insert, update and delete return early outside a
 * transaction, and deleted sids are held in removingSid until a successful commitTransaction
 * removes their data tables or rollbackTransaction drops them. Data table views per sid are cached
 * through weak references and rebuilt from the stored row when needed.
 */
package so.kernel.core.aref.db.fs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.DateInterval;
import so.aref.Row;
import so.aref.TableDef;
import so.aref.db.Snapshot;
import so.aref.db.spi.FSDataTableViewSpi;
import so.aref.db.spi.FSSnapshotsTableViewSpi;
import so.aref.mem.MemRow;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;
import so.util.AbstractCache;
import so.util.AbstractRef;
import so.util.CachePair;
import so.util.WeakRef;

public class ArefFSSnapshotsTableView extends AbstractArefFSTableView<ArefFSSnapshotsTableView.SnapshotTableInfo> implements FSSnapshotsTableViewSpi {

    /**
     * Row positions used throughout this class: 0 FROM, 1 SID, 2 TO, 3 TIMESTAMP, 4 USED.
     */
    private static String[] COLUMN_NAMES = new String[]{"FROM", "SID", "TO", "TIMESTAMP", "USED"};
    
    /**
     * Schema of the stored rows. It is still null while the super constructor runs, which is what
     * the check override tests.
     */
    private TableDef tableDefDB;
    
    public ArefFSSnapshotsTableView(ArefFSTable fsTable) {
        super(fsTable, new SnapshotTableInfo());
        
        TableDef tableDef = fsTable.getTableDef();
        
        final int diType = tableDef.getDIType();
        // FROM and TO use the owning table's date-interval type, SID uses type 2, and TIMESTAMP
        // and USED use type 12, the code that getSnapshots maps to DATETIME.
        final int[] type = new int[]{diType, 2, diType, 12, 12};
        
        tableDefDB = new TableDef() {

            @Override
            public boolean isSortable(int column) {
                // Only FROM (0) and SID (1) report as sortable; the SID index,
                // getSIndexAccessor(1), serves every lookup by sid in this class.
                return column < 2;
            }

            @Override
            public String getColumnName(int columnIndex) {
                return COLUMN_NAMES[columnIndex];
            }

            @Override
            public int getKeysCount() {
                return 1;
            }

            @Override
            public int getColumnCount() {
                return COLUMN_NAMES.length;
            }

            @Override
            public int getColumnType(int columnIndex) {
                return type[columnIndex];
            }

            @Override
            public boolean isHistorized() {
                return false;
            }

            @Override
            public int getDIType() {
                return diType;
            }
        };
        
        // Runs the validation again now that tableDefDB is set, because the override turned the
        // call made inside super(...) into a no-op.
        check();
    }
    
    // Skipped while the super constructor runs, before tableDefDB is set
    @Override
    protected void check() {
        if(tableDefDB != null) {
            super.check();
        }
    } 
    
    @Override
    protected SnapshotTableInfo cloneTableInfo(SnapshotTableInfo tableInfo) {
        return new SnapshotTableInfo(tableInfo);
    }

    @Override
    protected boolean syncTableInfo(SnapshotTableInfo tableInfoOld, SnapshotTableInfo tableInfoNew) {
        // Always reports success, since SnapshotTableInfo carries no state to reconcile.
        return true;
    }
    
    @Override
    public String getId() {
        return fsTable.getId();
    }

    @Override
    public String getTableInfoName() {
        // Every file name here is the table id, ".SH" and a suffix; for id T the names are
        // T.SH.ifo, T.SH.1.ix for column 1, T.SH.rix, T.SH.rid and T.SH.dat.
        return fsTable.getId()+".SH"+".ifo";
    }
    
    @Override
    public String getSIndex(int scolumn) {
        return fsTable.getId()+".SH"+"."+scolumn+".ix";
    }
    
    @Override
    public String getRowIndexName() {
        return fsTable.getId()+".SH"+".rix";
    }

    @Override
    public String getRowIdName() {
        return fsTable.getId()+".SH"+".rid";
    }

    @Override
    public String getRowDataName() {
        return fsTable.getId()+".SH"+".dat";
    }
    
    @Override
    public TableDef getTableDefDB() {
        return tableDefDB;
    }

    @Override
    public int convertToColumnIndexDB(int columnIndex) {
        // Column indexes pass through unchanged in both directions because the view and the stored
        // rows share one layout.
        return columnIndex;
    }

    @Override
    public int convertColumnIndexDB(int columnIndex) {
        return columnIndex;
    }

    /**
     * Reads every row id from the rows index, resolves all their file positions in one batch call,
     * then decodes each row into an FSSnapshot in that order. On an I/O error it returns whatever
     * it collected before the failure, possibly an empty list.
     */
    public List<Snapshot> getSnapshots() {
        List<Snapshot> rval = new ArrayList<Snapshot>();

        try {
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            ArefRowsIndexAccessor ri = getRowsIndexAccessor();

            int[] ids = ri.get(0, ri.size());
            long[] pos = rid.get(ids);
            
            // One row buffer serves all iterations; each getRow overwrites it, and the snapshot
            // takes its values before the next read.
            Row row = new MemRow(COLUMN_NAMES.length);
            // DI type 12 gives DATETIME, 11 gives DATE, and any other value gives TIME.
            DateInterval.Type type = tableDefDB.getDIType()==12 ? 
                DateInterval.Type.DATETIME : 
                tableDefDB.getDIType()==11 ? 
                    DateInterval.Type.DATE :
                    DateInterval.Type.TIME;
            
            System.out.println("GetSnapshot ids="+Arrays.toString(ids));
            System.out.println("GetSnapshot pos="+Arrays.toString(pos));

            for(int i=0; i<pos.length; i++) {
                rd.getRow(pos[i], row);

                System.out.println("GetSnapshot id="+ids[i]+" sid="+row.get(1)+" di="+row.get(0)+" -> "+row.get(2));
                
                DateInterval di = new DateInterval(type, (Date)row.get(0), (Date)row.get(2));
                FSSnapshot sh = new FSSnapshot((Integer)row.get(1), di);
                sh.setTimestamp((Date)row.get(3));
                sh.setUsedTime((Date)row.get(4));
                
                rval.add(sh);

                System.out.println("GetSnapshot id="+ids[i]+" sid="+sh.getId()+" di="+sh.getInterval());
            }
        } catch(ArefIOException ex) {
            // The view is reset through the factory, and the snapshots decoded so far are still
            // returned.
            ArefIOFactory.getInstance().reset(this);
        } catch (IOException ex) {
            Logger.getLogger(ArefFSSnapshotsTableView.class.getName()).log(Level.SEVERE, null, ex);
        }

        return rval;
    }

    /**
     * Returns null when the sid is not in the SID index. Unlike getSnapshots, an I/O failure here
     * is rethrown as IllegalStateException.
     */
    public Snapshot getSnapshot(int sid) {
        try {
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            ArefSIndexAccessor sindex = getSIndexAccessor(1);

            int spos = sindex.indexOf(sid);
            if(spos == -1)
                return null;
            int id = sindex.get(spos);
            long pos = rid.get(id);
            
            Row row = new MemRow(COLUMN_NAMES.length);
            rd.getRow(pos, row);

            DateInterval.Type type = tableDefDB.getDIType()==12 ? 
                DateInterval.Type.DATETIME : 
                tableDefDB.getDIType()==11 ? 
                    DateInterval.Type.DATE :
                    DateInterval.Type.TIME;
            
            DateInterval di = new DateInterval(type, (Date)row.get(0), (Date)row.get(2));
            FSSnapshot sh = new FSSnapshot((Integer)row.get(1), di);
            sh.setTimestamp((Date)row.get(3));
            sh.setUsedTime((Date)row.get(4));
            
            return sh;
        } catch (IOException ex) {
            Logger.getLogger(ArefFSSnapshotsTableView.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Data table views keyed by sid. deleteSnapshot, rollbackTransaction and reset clear it so
     * that no view of a removed or rolled-back snapshot is handed out.
     */
    private final FSDataTableViewSpiCache cache = new FSDataTableViewSpiCache();
    
    /**
     * On a miss, register adds an entry for the sid, and RefImpl.reconstitute builds the view from
     * the stored row. If no row exists, the second get is also null and the entry is removed
     * again, so unknown sids leave nothing cached.
     */
    public FSDataTableViewSpi getSnapshotTable(int sid) {
        FSDataTableViewSpi rval = cache.get(sid);
        
        if(rval == null) {
            cache.register(sid);
            rval = cache.get(sid);
            if(rval == null) {
                cache.remove(sid);
            }
        }
        
        return rval;
    }
    
    /**
     * Returns null outside a transaction or after an I/O error. The transaction's cache is flushed
     * before any accessor is read.
     */
    public Snapshot insertSnapshot(DateInterval interval, Date timestamp) {
        if(!isTransaction())
            return null;
        
        try {
            TransactionFSTable transaction = getTransaction();
            transaction.flushCacheIfNeeds();
            
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            
            ArefSIndexAccessor s = getSIndexAccessor(1);
            // The new sid is one above the highest sid, the key of the SID index's last entry, and
            // above every sid deleted in this transaction, whose data table commit removes. An
            // empty index gives 0; sids 0, 1 and 2 give 3, and so do sids 1 and 2 after 0 is
            // deleted and committed.
            int size = s.size();
            int sid = 0;
            if(size > 0) {
                Row last = new MemRow(COLUMN_NAMES.length);
                rd.getRow(rid.get(s.get(size - 1)), last);
                sid = (Integer)last.get(1) + 1;
            }
            for(Integer removed : removingSid) {
                sid = Math.max(sid, removed + 1);
            }

            Row row = new MemRow(COLUMN_NAMES.length);
            row.set(0, interval.getStart());
            row.set(1, sid);
            row.set(2, interval.getEnd());
            row.set(3, timestamp);
            
            // The same Date goes into the USED column and onto the returned snapshot, so the two
            // agree.
            Date used = new Date();
            row.set(4, used);

            // The data row is appended first to get its file position. rid then issues a row id
            // for that position, the rows index records the id, and every sort index adds the row
            // under its own column's value.
            long fpos = rd.addRow(row);
            
            int rowId = rid.add(fpos);
            
            ArefRowsIndexAccessor ri = getRowsIndexAccessor();
            ri.add(rowId);

            System.out.println("InsertSnapshot "+sid+" "+interval);
            
            Iterator<ArefSIndexAccessor> it = getSIndexAccessors();
            while(it.hasNext()) {
                ArefSIndexAccessor sindex = it.next();
                sindex.add(row, rowId);
            }
            
            FSSnapshot sh = new FSSnapshot(sid, interval);
            sh.setTimestamp(timestamp);
            sh.setUsedTime(used);
            
            return sh;
        } catch (IOException ex) {
            Logger.getLogger(ArefFSDataTableView.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Rewrites the whole row while keeping the sid. The old row is read first so that each index
     * can move its entry from the old key to the new one. USED is reset to the current time, and
     * updateRow may move the row, so rid is pointed at the returned position.
     */
    public boolean updateSnapshot(int sid, DateInterval interval, Date timestamp) {
        if(!isTransaction())
            return false;
        
        try {
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            
            ArefSIndexAccessor s = getSIndexAccessor(1);

            int spos = s.indexOf(sid);
            if(spos == -1)
                return false;
            
            int rowId = s.get(spos);
            long oldPos = rid.get(rowId);

            Row tmpRow = new MemRow(COLUMN_NAMES.length);
            rd.getRow(oldPos, tmpRow);
            
            Row newRow = new MemRow(COLUMN_NAMES.length);
            newRow.set(0, interval.getStart());
            newRow.set(1, sid);
            newRow.set(2, interval.getEnd());
            newRow.set(3, timestamp);
            newRow.set(4, new Date());

            long newPos = rd.updateRow(oldPos, newRow, tmpRow);
            
            rid.update(rowId, newPos);

            System.out.println("UpdateSnapshot "+sid+" "+interval+" pos="+oldPos+" newpos="+newPos);
            
            Iterator<ArefSIndexAccessor> it = getSIndexAccessors();
            while(it.hasNext()) {
                ArefSIndexAccessor sindex = it.next();

                int scolumn = sindex.getSortColumn();
                // The SID index is skipped because column 1 is written back with the same sid.
                if(scolumn == 1)
                    continue;
                
                Object nval = newRow.get(scolumn);
                Object oval = tmpRow.get(scolumn);

                sindex.update(rowId, oval, nval);
            }

            return true;
        } catch (IOException ex) {
            Logger.getLogger(ArefFSDataTableView.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * Sids deleted in the current transaction. insertSnapshot reads them so a new sid never reuses
     * one whose data table is still waiting for removal; commit and rollback empty the list.
     */
    private List<Integer> removingSid = new LinkedList<Integer>();
    
    /**
     * The super commit runs first. The data tables are then removed only if it succeeded, since
     * a failed commit does not commit the deletions. The pending list is cleared even if a removal
     * throws.
     */
    @Override
    public boolean commitTransaction() {
        try {
            boolean rval = super.commitTransaction();
            if(!rval)
                return false;
            for(Integer sid : removingSid) {
                FSSnapshot sh = new FSSnapshot(sid, null);
                // A snapshot built from the sid alone, with a null interval, is enough to open the
                // view just to call remove on it.
                ArefFSDataTableViewSpi tableView = new ArefFSDataTableViewSpi(this, sh);
                tableView.remove();
            }
            return rval;
        } finally {
            removingSid.clear();
        }
    }

    /**
     * The super rollback puts the rows back as they were committed; the pending list and the
     * cached data views are cleared even if it throws.
     */
    @Override
    public void rollbackTransaction() {
        try {
            super.rollbackTransaction();
        } finally {
            removingSid.clear();
            cache.clear();
        }
    }
    
    /**
     * Returns false outside a transaction, for an unknown sid or after an I/O error. On success it
     * removes the data row, the rows index entry and the row's entry in every sort index, queues
     * the sid for removal of its data table at commit, and clears the view cache.
     */
    public boolean deleteSnapshot(int sid) {
        if(!isTransaction())
            return false;
        
        try {
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            
            ArefSIndexAccessor s = getSIndexAccessor(1);
            
            int spos = s.indexOf(sid);
            if(spos == -1)
                return false;
            
            int rowId = s.get(spos);
            long pos = rid.get(rowId);

            rd.delete(pos);
            
            ArefRowsIndexAccessor ri = getRowsIndexAccessor();
            // ri.delete takes a position, so the row id is first turned into its position with
            // indexOf.
            ri.delete(ri.indexOf(rowId));

            System.out.println("DeleteSnapshot "+sid+" "+pos);
            
            Iterator<ArefSIndexAccessor> it = getSIndexAccessors();
            while(it.hasNext()) {
                ArefSIndexAccessor sindex = it.next();
                sindex.delete(rowId);
            }

            removingSid.add(sid);

            cache.clear();
            
            return true;
        } catch (IOException ex) {
            Logger.getLogger(ArefFSDataTableView.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    @Override
    public void reset() {
        // Each stored sid is looked up in the cache, and only views returned from it are reset
        // before the cache is cleared and the view itself is reset.
        List<Snapshot> snapshots = getSnapshots();
        for(Snapshot sh : snapshots) {
            ArefFSDataTableViewSpi tableView = (ArefFSDataTableViewSpi)cache.get(sh.getId());
            if(tableView!=null) {
                tableView.reset();
            }
        }

        cache.clear();
        
        super.reset();
    }

    @Override
    public void remove() {
        // Removal is handled as a full reset of this view and its cached data views.
        reset();
    }
    
    /**
     * Rewrites only the TIMESTAMP column, without the transaction check the other writers use and
     * without touching USED. It returns silently for an unknown sid, and rid is updated only when
     * updateColumn moved the row.
     */
    void updateTimestamp(FSSnapshot sh, Date timestamp) {
        try {
            int sid = sh.getId();
            
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            
            ArefSIndexAccessor s = getSIndexAccessor(1);

            int spos = s.indexOf(sid);
            if(spos == -1)
                return;
            
            int rowId = s.get(spos);
            long oldPos = rid.get(rowId);

            long newPos = rd.updateColumn(oldPos, 3, timestamp);
            
            if(newPos != oldPos)
                rid.update(rowId, newPos);
        } catch (IOException ex) {
            Logger.getLogger(ArefFSDataTableView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }        
    
    /**
     * Keys are sids. Each value is held by a RefImpl weak reference and can be rebuilt through
     * reconstitute.
     */
    private class FSDataTableViewSpiCache extends AbstractCache<Integer, FSDataTableViewSpi> {
        
        @Override
        protected AbstractRef<FSDataTableViewSpi> createReference(Integer key, FSDataTableViewSpi value) {
            return new RefImpl(key, value);
        }
        
        @Override
        protected AbstractRef<FSDataTableViewSpi> createReference(Integer key) {
            return new RefImpl(key);
        }
        
        private class RefImpl extends WeakRef<FSDataTableViewSpi> implements CachePair<Integer, FSDataTableViewSpi> {

            private Integer sid;
            
            RefImpl(Integer sid) {
                this.sid = sid;
            }
            
            RefImpl(Integer sid, FSDataTableViewSpi tableView) {
                super(tableView);
                this.sid = sid;
            }
            
            @Override
            public Integer getKey() {
                return sid;
            }

            @Override
            public void setKey(Integer key) {
                // The reference is flushed before it takes the new sid, so a view loaded for the
                // old sid is not kept under the new key.
                flush();
                this.sid = key;
            }

            /**
             * Nothing is written back, because a view is always rebuilt from the stored snapshot
             * row.
             */
            @Override
            public void upload(FSDataTableViewSpi value) {
            }            

            @Override
            protected FSDataTableViewSpi reconstitute() {
                // Returns null when the sid has no row; an I/O failure inside getSnapshot surfaces
                // as IllegalStateException.
                FSSnapshot sh = (FSSnapshot)getSnapshot(sid);
                if(sh == null) {
                    return null;
                }
                
                return new ArefFSDataTableViewSpi(ArefFSSnapshotsTableView.this, sh);
            }
        }
    }

    /**
     * Holds no fields, so copying, reading and writing it do nothing.
     */
    public static class SnapshotTableInfo implements TableInfo {

        SnapshotTableInfo() {
        }

        SnapshotTableInfo(SnapshotTableInfo src) {
        }
        
        @Override
        public void read(DataInput in) throws IOException {
        }

        @Override
        public void write(DataOutput out) throws IOException {
        }
    }
}
