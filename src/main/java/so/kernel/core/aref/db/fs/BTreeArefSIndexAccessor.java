/*
 * Exposes an in-memory FSBTree as a sort index on one column, keyed by that column's value, where
 * a position in key order maps to a row id. A count field mirrors the tree size: it is taken from
 * tree.size() on construction, initialize and every copy, and add and delete adjust it, so size()
 * never queries the tree. Open and close do nothing, isOpen is always true and flush is
 * unsupported. The copy methods accept only another BTreeArefSIndexAccessor and throw
 * UnsupportedOperationException for any other source.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import so.aref.Row;
import so.aref.TableRow;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;

public class BTreeArefSIndexAccessor implements ArefSIndexAccessor {
    
    private final int scolumn;
    private final FSBTree tree;

    /**
     * Cached entry count; it stays correct only while every change goes through this class's
     * methods.
     */
    private int count;

    public BTreeArefSIndexAccessor(int scolumn, FSBTree tree) {
        this.scolumn = scolumn;
        this.tree = tree;
        this.count = tree.size();
    }

    public void initialize(AbstractBTree.IntIterator it) {
        this.tree.initialize(it);
        this.count = tree.size();
    }
    
    @Override
    public int size() throws IOException {
        return count;
    }

    @Override
    public int get(int srow) throws IOException {
        AbstractBTree.Entry e = tree.get(srow);
        // A position with no entry gives -1 instead of throwing.
        return e != null ? e.getValue() : -1;
    }

    @Override
    public int[] get(int[] srows) throws IOException {
        int[] rowIds = new int[srows.length];
        get(srows, 0, srows.length, rowIds, 0);
        return rowIds;
    }

    @Override
    public int get(int[] srows, int off, int len, int[] rowIds, int roff) throws IOException {
        if(srows == null || rowIds == null)
            throw new NullPointerException();
        if(off < 0 || len < 0 || len > srows.length - off || roff < 0 || len > rowIds.length - roff)
            throw new IndexOutOfBoundsException();
        
        if(len == 0)
            return 0;
        
        for(int i=0; i<len; i++) {
            // Each position is looked up separately in the tree.
            rowIds[roff + i] = tree.get(srows[off + i]).getValue();
        }
        
        return len;
    }

    @Override
    public int[] get(int start, int len) throws IOException {
        // If fewer than len entries remain after start, the trailing slots stay 0; for example,
        // start 8 and len 5 on 10 entries fill two slots and leave three zeros.
        int[] rowIds = new int[len];
        get(start, rowIds, 0, len);
        return rowIds;
    }

    @Override
    public int get(int start, int[] rowIds, int off, int len) throws IOException {
        if(rowIds == null) {
            throw new NullPointerException();
        }

        // start has no upper bound check: iteration simply stops at the end of the tree, and the
        // return value counts only the slots filled.
        if(start < 0 || off < 0 || len < 0 || len > rowIds.length - off) 
            throw new IndexOutOfBoundsException();

        if(len == 0) {
            return 0;
        }
        
        Iterator<AbstractBTree.Entry> it = tree.iterator(start);
        
        int i=0;
        while(i<len && it.hasNext()) {
            AbstractBTree.Entry e = it.next();
            rowIds[off + i] = e.getValue();
            i++;
        }

        return i;
    }

    @Override
    public int add(Row row, int rowId) throws IOException {
        Object key = row.get(scolumn);
        tree.insert(key, rowId);
        // Returns the entry count before the insert, for example 3 when 3 entries existed, not the
        // new key's sorted position.
        return count++;
    }

    @Override
    public int add(TableRow row, int rowId) throws IOException {
        Object key = row.get(scolumn);
        tree.insert(key, rowId);
        return count++;
    }

    @Override
    public int add(Object[] values, int rowId) throws IOException {
        tree.insert(values[scolumn], rowId);
        return count++;
    }

    @Override
    public int delete(int rowId) throws IOException {
        int sid = tree.deleteRowId(rowId);
        // A negative result from deleteRowId means the row id was not found, and the count is left
        // unchanged.
        if(sid >= 0)
            count--;

        return sid;
    }

    @Override
    public int update(int rowId, Object oldValue, Object newValue) throws IOException {
        // The tree moves rowId's entry from oldValue to newValue; this accessor always returns -1.
        tree.update(oldValue, rowId, newValue);
        return -1;
    }

    @Override
    public int lower(Object target) throws IOException {
        // The four neighbour searches return positions in key order, as computed by the tree.
        return tree.lowerIndex(target);
    }

    @Override
    public int floor(Object target) throws IOException {
        return tree.floorIndex(target);
    }

    @Override
    public int ceiling(Object target) throws IOException {
        return tree.ceilingIndex(target);
    }

    @Override
    public int higher(Object target) throws IOException {
        return tree.higherIndex(target);
    }

    @Override
    public int indexOf(Object target) throws IOException {
        return tree.indexOf(target);
    }

    @Override
    public void replaceAll(int[] rowIds) throws IOException {
        if(rowIds == null) {
            throw new NullPointerException();
        }
        
        // Rebuilds the tree from row ids in the given order, and the count becomes the array
        // length.
        this.tree.clear();
        this.tree.initialize(rowIds);
        this.count = rowIds.length;
    }
    
    @Override
    public void reset() throws IOException {
        this.tree.clear();
        this.count = 0;
    }

    @Override
    public void load(FSBTree tree) throws IOException {
        // Copies from this accessor's tree into the one passed in, not the other way round.
        this.tree.copyTo(tree);
    }
    
    @Override
    public boolean isOpen() throws IOException {
        return true;
    }

    @Override
    public void open() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public void remove() throws IOException {
        tree.clear();
        count = 0;
    }

    @Override
    public void flush() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void copyFrom(ArefSIndexAccessor src) throws IOException {
        if(src instanceof BTreeArefSIndexAccessor) {
            nativeCopy((BTreeArefSIndexAccessor)src);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private void nativeCopy(BTreeArefSIndexAccessor src) {
        tree.clear();
        tree.addAll(src.tree);
        count = tree.size();
    }
    
    @Override
    public void copyFrom(ArefSIndexAccessor src, Map<Integer, Integer> subs) throws IOException {
        if(src instanceof BTreeArefSIndexAccessor) {
            nativeCopy((BTreeArefSIndexAccessor)src, subs);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private void nativeCopy(BTreeArefSIndexAccessor src, Map<Integer, Integer> subs) {
        tree.clear();
        // The subs map is passed to addAll along with the source tree, and the count is re-read
        // from the tree afterwards.
        tree.addAll(src.tree, subs);
        count = tree.size();
    }
    
    @Override
    public void copyFrom(ArefSIndexAccessor src, int frid, int len) throws IOException {
        // len is not used; only frid is passed on to addAll.
        if(src instanceof BTreeArefSIndexAccessor) {
            nativeCopy((BTreeArefSIndexAccessor)src, frid);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private void nativeCopy(BTreeArefSIndexAccessor src, int frid) {
        tree.clear();
        tree.addAll(src.tree, frid);
        count = tree.size();
    }
    
    @Override
    public void copyTreeTo(FSBTree tree) {
        this.tree.copyTo(tree);
    }
    
    public AbstractBTree.IntIterator iterator() {
        // Yields row ids in key order.
        return tree.valueIterator();
    }

    @Override
    public int getSortColumn() {
        return scolumn;
    }
}
