/*
 * One shared instance keeps, for each table view, the accessors of its data, row-id and row-index
 * files, plus one secondary index per column. Each accessor is made on first request and then
 * reused until reset() drops the view's entry, so the next request builds fresh accessors that
 * read the files again. All entry points synchronize on the instance, and views are weak keys, so
 * an entry disappears once its view is no longer reachable.
 */
package so.kernel.core.aref.db.fs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import so.aref.Row;
import so.aref.mem.MemRow;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;

/**
 * Makes the accessors of each table view over its files, and holds them until the view is reset.
 */
public final class ArefIOFactory {
    private static final ArefIOFactory INSTANCE = new ArefIOFactory();

    private static class Accessors {
        ArefRowsDataAccessor data;
        ArefRowsIdAccessor id;
        ArefRowsIndexAccessor index;
        final Map<Integer, ArefSIndexAccessor> sindexes = new HashMap<Integer, ArefSIndexAccessor>();
    }

    /**
     * Weak keys keep this map from holding views alive.
     */
    private final Map<AbstractArefFSTableView<?>, Accessors> views = new WeakHashMap<AbstractArefFSTableView<?>, Accessors>();

    private ArefIOFactory() {
    }

    public static ArefIOFactory getInstance() {
        return INSTANCE;
    }

    private Accessors accessors(AbstractArefFSTableView<?> view) {
        // Creates the view's empty holder on first use; each accessor inside it is filled in
        // lazily by its getter.
        return views.computeIfAbsent(view, v -> new Accessors());
    }

    synchronized ArefRowsDataAccessor getRowsDataAccessor(AbstractArefFSTableView<?> view) {
        Accessors a = accessors(view);
        if (a.data == null) {
            a.data = new ArefRowsDataAccessor(view.file(view.getRowDataName()), view.getTableDefDB().getColumnCount());
        }
        return a.data;
    }

    synchronized ArefRowsIdAccessor getRowsIdAccessor(AbstractArefFSTableView<?> view) {
        Accessors a = accessors(view);
        if (a.id == null) {
            a.id = new ArefRowsIdAccessor(view.file(view.getRowIdName()));
        }
        return a.id;
    }

    synchronized ArefRowsIndexAccessor getRowsIndexAccessor(AbstractArefFSTableView<?> view) throws IOException {
        Accessors a = accessors(view);
        if (a.index == null) {
            a.index = new ArefRowsIndexAccessor(view.file(view.getRowIndexName()));
        }
        return a.index;
    }

    /**
     * The index's tree reads a row's key from the view's rows, when it is given row ids alone.
     */
    synchronized ArefSIndexAccessor getSIndexAccessor(final AbstractArefFSTableView<?> view, final int column) throws IOException {
        Accessors a = accessors(view);
        ArefSIndexAccessor s = a.sindexes.get(column);
        if (s == null) {
            File file = view.file(view.getSIndex(column));
            // The tree's key lookup maps a row id to its position in the id file, reads that row
            // from the data file into a new row sized to the column count, and returns the indexed
            // column. IntFunction cannot throw checked exceptions, so an IOException is wrapped as
            // UncheckedIOException. The nested getters take the same lock again, which Java's
            // reentrant monitors allow.
            s = new BTreeArefSIndexAccessor(column, new FSBTree(file, rowId -> {
                try {
                    Row row = new MemRow(view.getTableDefDB().getColumnCount());
                    getRowsDataAccessor(view).getRow(getRowsIdAccessor(view).get(rowId), row);
                    return row.get(column);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }));
            // Caches one index per column, so a second request for the same column returns the
            // same accessor.
            a.sindexes.put(column, s);
        }
        return s;
    }

    /**
     * Writes what the view's accessors hold in memory to their files.
     */
    synchronized void flush(AbstractArefFSTableView<?> view) throws IOException {
        // Uses get rather than accessors(), so flushing a view that has no accessors adds no entry
        // for it. Of the accessors here, only the row index keeps its row ids in memory until it
        // is flushed.
        Accessors a = views.get(view);
        if (a != null && a.index != null) {
            a.index.flush();
        }
    }

    /**
     * Drops the view's accessors; the next ones are read from its files.
     */
    public synchronized void reset(AbstractArefFSTableView<?> view) {
        views.remove(view);
    }
}
