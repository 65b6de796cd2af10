package so.kernel.core.aref.db.fs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.TableDef;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;

/**
 * A view of a table kept in files of the table's folder: the rows (data file), the positions of
 * row ids (id file), the row ids in row order (row index), a secondary index per sortable column,
 * and the view's info. The subclass names the files. Changes made in a transaction are undone by
 * rollbackTransaction, which puts the files back as they were when it began.
 */
public abstract class AbstractArefFSTableView<T extends TableInfo> {

    protected final ArefFSTable fsTable;
    private T tableInfo;
    private T committedTableInfo;
    private TransactionFSTable transaction;

    protected AbstractArefFSTableView(ArefFSTable fsTable, T tableInfo) {
        this.fsTable = fsTable;
        this.tableInfo = tableInfo;
        check();
    }

    public abstract String getId();

    public abstract String getTableInfoName();

    public abstract String getSIndex(int scolumn);

    public abstract String getRowIndexName();

    public abstract String getRowIdName();

    public abstract String getRowDataName();

    public abstract TableDef getTableDefDB();

    public abstract int convertToColumnIndexDB(int columnIndex);

    public abstract int convertColumnIndexDB(int columnIndex);

    protected abstract T cloneTableInfo(T tableInfo);

    /**
     * @return whether the info as the transaction left it agrees with the info it began with
     */
    protected abstract boolean syncTableInfo(T tableInfoOld, T tableInfoNew);

    File file(String name) {
        return new File(fsTable.getFolder(), name);
    }

    /**
     * @return every file of the view
     */
    List<File> files() {
        List<File> rval = new ArrayList<File>();
        for (String name : new String[] {getRowDataName(), getRowIdName(), getRowIndexName(), getTableInfoName()}) {
            rval.add(file(name));
        }
        for (int c : sortableColumns()) {
            rval.add(file(getSIndex(c)));
        }
        return rval;
    }

    /**
     * @return the columns of getTableDefDB() that have a secondary index, in column order
     */
    private List<Integer> sortableColumns() {
        List<Integer> rval = new ArrayList<Integer>();
        TableDef def = getTableDefDB();
        for (int c = 0; c < def.getColumnCount(); c++) {
            if (def.isSortable(c)) {
                rval.add(c);
            }
        }
        return rval;
    }

    /**
     * Creates the view's files that are missing and reads its info.
     */
    protected void check() {
        try {
            Files.createDirectories(fsTable.getFolder().toPath());
            for (File f : files()) {
                f.createNewFile();
            }
            File info = file(getTableInfoName());
            if (info.length() > 0) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(info)))) {
                    tableInfo.read(in);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private void writeTableInfo() throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file(getTableInfoName()))))) {
            tableInfo.write(out);
        }
    }

    public ArefRowsDataAccessor getRowsDataAccessor() throws IOException {
        return ArefIOFactory.getInstance().getRowsDataAccessor(this);
    }

    public ArefRowsIdAccessor getRowsIdAccessor() throws IOException {
        return ArefIOFactory.getInstance().getRowsIdAccessor(this);
    }

    public ArefRowsIndexAccessor getRowsIndexAccessor() throws IOException {
        return ArefIOFactory.getInstance().getRowsIndexAccessor(this);
    }

    public ArefSIndexAccessor getSIndexAccessor(int scolumn) throws IOException {
        return ArefIOFactory.getInstance().getSIndexAccessor(this, scolumn);
    }

    /**
     * @return the secondary index of every sortable column, in column order
     */
    public Iterator<ArefSIndexAccessor> getSIndexAccessors() throws IOException {
        List<ArefSIndexAccessor> rval = new ArrayList<ArefSIndexAccessor>();
        for (int c : sortableColumns()) {
            rval.add(getSIndexAccessor(c));
        }
        return rval.iterator();
    }

    public synchronized void beginTransaction() throws IOException {
        if (transaction == null) {
            transaction = new TransactionFSTable(this);
            committedTableInfo = cloneTableInfo(tableInfo);
        }
    }

    public synchronized boolean isTransaction() {
        return transaction != null;
    }

    public synchronized TransactionFSTable getTransaction() {
        return transaction;
    }

    /**
     * Writes the view's files and ends the transaction.
     * @return false without a transaction, when the info does not agree, or when a file cannot
     * be written
     */
    public synchronized boolean commitTransaction() {
        if (transaction == null) {
            return false;
        }
        try {
            ArefIOFactory.getInstance().flush(this);
            writeTableInfo();
            return syncTableInfo(committedTableInfo, tableInfo);
        } catch (IOException ex) {
            Logger.getLogger(AbstractArefFSTableView.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } finally {
            transaction = null;
            committedTableInfo = null;
        }
    }

    /**
     * Puts the view's files and info back as they were when the transaction began.
     */
    public synchronized void rollbackTransaction() {
        if (transaction == null) {
            return;
        }
        try {
            ArefIOFactory.getInstance().reset(this);
            transaction.restore();
            tableInfo = committedTableInfo;
        } catch (IOException ex) {
            Logger.getLogger(AbstractArefFSTableView.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            transaction = null;
            committedTableInfo = null;
        }
    }

    /**
     * Empties the view: its rows and indexes are dropped, its info is kept.
     */
    public void reset() {
        ArefIOFactory.getInstance().reset(this);
        try {
            for (File f : files()) {
                Files.write(f.toPath(), new byte[0]);
            }
            writeTableInfo();
        } catch (IOException ex) {
            Logger.getLogger(AbstractArefFSTableView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Deletes the view's files.
     */
    public void remove() {
        ArefIOFactory.getInstance().reset(this);
        for (File f : files()) {
            f.delete();
        }
    }
}
