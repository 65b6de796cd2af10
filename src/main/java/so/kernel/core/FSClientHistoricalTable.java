/*
 * Keeps historized tables in a folder, caching each Table in memory once it has been read from its
 * file or created. Each query first asks snapshot() for the snapshot whose interval contains the
 * date, and a missing table or snapshot is answered with null, false or nothing. setData and
 * updateTableInfo change the cached table and then save rewrites its whole file. The correct and
 * checked flags are transient, so after a file is read they start as false until the server's
 * answer sets them.
 */
package so.kernel.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.ht.DateInterval;
import so.kernel.core.ht.HTObject;
import so.kernel.core.ht.HTResponse;
import so.kernel.core.ht.TableInfo;

/**
 * Keeps the historized tables in a folder, one file per table ("&lt;htid&gt;.ht") holding its info
 * bytes and its snapshots, so that a later run finds them again. A snapshot read from the folder
 * is not correct until the server has confirmed its hash or sent it anew. A null date means now.
 */
public class FSClientHistoricalTable extends ClientHistoricalTable {

    private static final Logger LOG = Logger.getLogger(FSClientHistoricalTable.class.getName());

    private final File folder;
    /**
     * A table enters this cache only when it was read or created; a missing file is not cached, so
     * the folder is checked again on each call.
     */
    private final Map<Integer, Table> tables = new HashMap<Integer, Table>();

    public FSClientHistoricalTable(File folder) {
        this.folder = folder;
    }

    private static class Snapshot implements Serializable {
        private static final long serialVersionUID = 1L;

        DateInterval interval;
        List<Object[]> rows;
        byte[] hash;
        /**
         * Set by setData and markSnapshotCorrect; it is never written, so it is false in every
         * snapshot read from the file.
         */
        transient boolean correct;
    }

    private static class Table implements Serializable {
        private static final long serialVersionUID = 1L;

        byte[] info;
        List<Snapshot> snapshots = new ArrayList<Snapshot>();
        /**
         * Set by check and updateTableInfo; it is never written, so it is false in every table
         * read from the file.
         */
        transient boolean checked;
    }

    private File file(Integer htid) {
        // e.g. htid 7 gives the file "7.ht" in the folder.
        return new File(folder, htid + ".ht");
    }

    /**
     * @return the table, read from its file the first time, or null when there is none
     */
    private synchronized Table table(Integer htid) {
        Table t = tables.get(htid);
        if (t == null && file(htid).isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file(htid))))) {
                t = (Table) in.readObject();
                tables.put(htid, t);
            } catch (IOException | ClassNotFoundException | ClassCastException ex) {
                LOG.log(Level.SEVERE, "Cannot read " + file(htid), ex);
            }
        }
        return t;
    }

    private synchronized Table createTable(Integer htid) {
        // A table made here stays in memory only until save writes it.
        Table t = table(htid);
        if (t == null) {
            t = new Table();
            tables.put(htid, t);
        }
        return t;
    }

    private synchronized void save(Integer htid) {
        // Overwrites the whole file with the cached table; its callers have just created or found
        // that table.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file(htid))))) {
            out.writeObject(tables.get(htid));
        } catch (IOException ex) {
            // A write failure is only logged, so the change is kept in memory but would be missing
            // after a restart.
            LOG.log(Level.SEVERE, "Cannot write " + file(htid), ex);
        }
    }

    /**
     * @return the snapshot valid at the date, or null
     */
    private Snapshot snapshot(Integer htid, Date date) {
        Table t = table(htid);
        if (t != null) {
            // A null date stands for the current time.
            Date time = date != null ? date : new Date();
            // Takes the first match in list order; setData drops overlapping snapshots before
            // adding, so the list holds no overlaps that it made.
            for (Snapshot s : t.snapshots) {
                if (s.interval.contains(time)) {
                    return s;
                }
            }
        }
        return null;
    }

    @Override
    protected HTObject getNowHTObject(Integer htid, int sortingColumn) {
        return getHTObject(htid, null, sortingColumn);
    }

    @Override
    protected HTObject getHTObject(Integer htid, Date date, int sortingColumn) {
        Snapshot s = snapshot(htid, date);
        return s != null ? new HTObject(s.interval, s.rows, sortingColumn) : null;
    }

    @Override
    protected HTObject getHTObject(Integer htid, Date date, int sortingColumn, byte[] hash) {
        Snapshot s = snapshot(htid, date);
        // The stored hash must equal the given one byte for byte; Arrays.equals also counts two
        // nulls as equal.
        return s != null && Arrays.equals(s.hash, hash) ? new HTObject(s.interval, s.rows, sortingColumn) : null;
    }

    @Override
    protected byte[] getHash(Integer htid, Date date) {
        Snapshot s = snapshot(htid, date);
        return s != null ? s.hash : null;
    }

    @Override
    protected DateInterval getInterval(Integer htid, Date date) {
        Snapshot s = snapshot(htid, date);
        return s != null ? s.interval : null;
    }

    @Override
    protected Iterator<DateInterval> getIntervals(Integer htid) {
        return getIntervals(htid, DateInterval.getTemp());
    }

    @Override
    protected Iterator<DateInterval> getIntervals(Integer htid, DateInterval interval) {
        // Collects, in list order, the interval of each snapshot overlapping the given one; with
        // no table the iterator is empty.
        List<DateInterval> rval = new ArrayList<DateInterval>();
        Table t = table(htid);
        if (t != null) {
            for (Snapshot s : t.snapshots) {
                if (s.interval.overlaps(interval)) {
                    rval.add(s.interval);
                }
            }
        }
        return rval.iterator();
    }

    @Override
    protected void markSnapshotCorrect(Integer htid, Date date) {
        Snapshot s = snapshot(htid, date);
        if (s != null) {
            // The flag changes only in memory; nothing is saved.
            s.correct = true;
        }
    }

    @Override
    protected void removeSnapshot(Integer htid, Date date) {
        Snapshot s = snapshot(htid, date);
        if (s != null) {
            // table(htid) is not null here, because snapshot() found the snapshot in it.
            table(htid).snapshots.remove(s);
            save(htid);
        }
    }

    @Override
    protected boolean isCorrectSnapshot(Integer htid, Date date) {
        Snapshot s = snapshot(htid, date);
        return s != null && s.correct;
    }

    /**
     * Keeps the version the server sent, in place of the snapshots it overlaps.
     */
    @Override
    protected void setData(Integer htid, HTResponse response) {
        Snapshot s = new Snapshot();
        s.interval = response.getInterval();
        // The list is copied so later changes to the response's list do not reach it, but the row
        // arrays are shared.
        s.rows = new ArrayList<Object[]>(response.getRows());
        s.hash = response.getHash();
        // Data straight from the server needs no further confirmation.
        s.correct = true;
        Table t = createTable(htid);
        // Removing what overlaps before adding makes the new version replace, for example, the
        // stored open-ended one that it overlaps.
        t.snapshots.removeIf(old -> old.interval.overlaps(s.interval));
        t.snapshots.add(s);
        save(htid);
    }

    @Override
    protected boolean existsHT(Integer htid) {
        return table(htid) != null;
    }

    @Override
    protected boolean checked(Integer htid) {
        Table t = table(htid);
        return t != null && t.checked;
    }

    @Override
    protected void check(Integer htid) {
        Table t = table(htid);
        if (t != null) {
            t.checked = true;
        }
    }

    @Override
    protected byte[] getInfoHash(Integer htid) {
        Table t = table(htid);
        // The digest is computed from the stored info bytes on every call.
        return t != null && t.info != null ? TableInfo.digest(t.info) : null;
    }

    /**
     * Keeps the info the server sent, which counts as checked, and drops the snapshots made under
     * the old one.
     */
    @Override
    protected void updateTableInfo(Integer htid, byte[] data) {
        Table t = createTable(htid);
        t.info = data;
        // Snapshots made under the old info are dropped, so they have to be fetched again.
        t.snapshots.clear();
        t.checked = true;
        save(htid);
    }

    @Override
    protected TableInfo getTableInfo(Integer htid) {
        Table t = table(htid);
        // Each call builds a new TableInfo from the stored bytes.
        return t != null && t.info != null ? new TableInfo(t.info) : null;
    }

    @Override
    protected synchronized void remove(Integer htid) {
        tables.remove(htid);
        // The result of delete is ignored; a file that stays behind would be read again by table()
        // on the next call.
        file(htid).delete();
    }
}
