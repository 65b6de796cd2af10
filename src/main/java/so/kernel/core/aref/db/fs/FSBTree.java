package so.kernel.core.aref.db.fs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * The entries of a secondary index, ordered by key and then by row id, addressed by rank (the
 * position in that order). They are held in memory and written to the tree's file after every
 * change, so a tree made later over the same file holds the same entries. Keys are the Comparable
 * values of one column; null sorts first.
 */
public class FSBTree extends AbstractBTree {

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final Comparator<Object> KEYS = Comparator.nullsFirst((a, b) -> ((Comparable) a).compareTo(b));

    private static final Comparator<Entry> ORDER =
        Comparator.comparing(Entry::getKey, KEYS).thenComparingInt(Entry::getValue);

    private final File file;
    /** Reads the key of a row, for the methods that get row ids alone. */
    private final IntFunction<Object> keyOf;
    private ArrayList<Entry> entries = new ArrayList<Entry>();

    /**
     * @param file the file the entries are kept in; read when it exists
     * @param keyOf gives the key of a row id
     */
    @SuppressWarnings("unchecked")
    public FSBTree(File file, IntFunction<Object> keyOf) throws IOException {
        this.file = file;
        this.keyOf = keyOf;
        if (file.length() > 0) {
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                entries = (ArrayList<Entry>) in.readObject();
            } catch (ClassNotFoundException | ClassCastException | ObjectStreamException | EOFException ex) {
                throw new ArefIOException(file + " holds no B-tree", ex);
            }
        }
    }

    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeObject(entries);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private void insertSorted(Entry e) {
        int rank = Collections.binarySearch(entries, e, ORDER);
        entries.add(rank < 0 ? -rank - 1 : rank, e);
    }

    public void insert(Object key, int rowId) {
        insertSorted(new Entry(key, rowId));
        save();
    }

    /**
     * @return the entry at that rank, or null
     */
    public Entry get(int rank) {
        return rank >= 0 && rank < entries.size() ? entries.get(rank) : null;
    }

    /**
     * @return the entries from rank start on; none when start is past the end
     */
    public Iterator<Entry> iterator(int start) {
        return Collections.unmodifiableList(entries.subList(Math.min(start, entries.size()), entries.size())).iterator();
    }

    /**
     * @return the rank the row id had, or -1 when it is not in the tree
     */
    public int deleteRowId(int rowId) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getValue() == rowId) {
                entries.remove(i);
                save();
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the row's entry from its old key to the new one.
     */
    public void update(Object oldKey, int rowId, Object newKey) {
        int rank = Collections.binarySearch(entries, new Entry(oldKey, rowId), ORDER);
        if (rank >= 0) {
            entries.remove(rank);
        }
        insert(newKey, rowId);
    }

    /**
     * @return how many entries have a key below the target, or, with orEqual, not above it
     */
    private int count(Object target, boolean orEqual) {
        int lo = 0;
        int hi = entries.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            int c = KEYS.compare(entries.get(mid).getKey(), target);
            if (c < 0 || (orEqual && c == 0)) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private int rankOrNone(int rank) {
        return rank < entries.size() ? rank : -1;
    }

    /** @return the last rank with a key below the target, or -1 */
    public int lowerIndex(Object target) {
        return count(target, false) - 1;
    }

    /** @return the last rank with a key not above the target, or -1 */
    public int floorIndex(Object target) {
        return count(target, true) - 1;
    }

    /** @return the first rank with a key not below the target, or -1 */
    public int ceilingIndex(Object target) {
        return rankOrNone(count(target, false));
    }

    /** @return the first rank with a key above the target, or -1 */
    public int higherIndex(Object target) {
        return rankOrNone(count(target, true));
    }

    /** @return the first rank with a key equal to the target, or -1 */
    public int indexOf(Object target) {
        int rank = ceilingIndex(target);
        return rank >= 0 && KEYS.compare(entries.get(rank).getKey(), target) == 0 ? rank : -1;
    }

    /**
     * Adds the given row ids, each under the key that the tree reads for it.
     */
    public void initialize(IntIterator it) {
        while (it.hasNext()) {
            int rowId = it.next();
            insertSorted(new Entry(keyOf.apply(rowId), rowId));
        }
        save();
    }

    public void initialize(int[] rowIds) {
        for (int rowId : rowIds) {
            insertSorted(new Entry(keyOf.apply(rowId), rowId));
        }
        save();
    }

    public void clear() {
        entries.clear();
        save();
    }

    /**
     * Makes the other tree hold exactly this tree's entries.
     */
    public void copyTo(FSBTree tree) {
        tree.entries = new ArrayList<Entry>(entries);
        tree.save();
    }

    public void addAll(FSBTree src) {
        addAll(src.entries);
    }

    /**
     * Adds the entries of the rows that subs maps, each under its new row id.
     */
    public void addAll(FSBTree src, Map<Integer, Integer> subs) {
        List<Entry> moved = new ArrayList<Entry>();
        for (Entry e : src.entries) {
            Integer rowId = subs.get(e.getValue());
            if (rowId != null) {
                moved.add(new Entry(e.getKey(), rowId));
            }
        }
        addAll(moved);
    }

    /**
     * Adds the entries of the source with every row id moved up by frid.
     */
    public void addAll(FSBTree src, int frid) {
        List<Entry> moved = new ArrayList<Entry>();
        for (Entry e : src.entries) {
            moved.add(new Entry(e.getKey(), e.getValue() + frid));
        }
        addAll(moved);
    }

    private void addAll(List<Entry> added) {
        entries.addAll(added);
        entries.sort(ORDER);
        save();
    }

    /**
     * @return the row ids in rank order
     */
    public IntIterator valueIterator() {
        final Iterator<Entry> it = iterator(0);
        return new IntIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public int next() {
                return it.next().getValue();
            }
        };
    }

    @Override
    public int size() {
        return entries.size();
    }
}
