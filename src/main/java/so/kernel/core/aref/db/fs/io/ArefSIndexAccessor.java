package so.kernel.core.aref.db.fs.io;

import java.io.IOException;
import java.util.Map;

import so.aref.Row;
import so.aref.TableRow;
import so.kernel.core.aref.db.fs.FSBTree;

/**
 * A secondary index over one sortable column: positions are ranks in the column's order, values
 * are row ids.
 */
public interface ArefSIndexAccessor {
    int size() throws IOException;

    /** @return the row id at that rank, or -1 */
    int get(int srow) throws IOException;

    int[] get(int[] srows) throws IOException;

    int get(int[] srows, int off, int len, int[] rowIds, int roff) throws IOException;

    int[] get(int start, int len) throws IOException;

    /** @return how many row ids from rank start were copied */
    int get(int start, int[] rowIds, int off, int len) throws IOException;

    int add(Row row, int rowId) throws IOException;

    int add(TableRow row, int rowId) throws IOException;

    int add(Object[] values, int rowId) throws IOException;

    /** @return the rank the row id had, negative when it was not there */
    int delete(int rowId) throws IOException;

    int update(int rowId, Object oldValue, Object newValue) throws IOException;

    int lower(Object target) throws IOException;

    int floor(Object target) throws IOException;

    int ceiling(Object target) throws IOException;

    int higher(Object target) throws IOException;

    int indexOf(Object target) throws IOException;

    void replaceAll(int[] rowIds) throws IOException;

    void reset() throws IOException;

    void load(FSBTree tree) throws IOException;

    boolean isOpen() throws IOException;

    void open() throws IOException;

    void close() throws IOException;

    void remove() throws IOException;

    void flush() throws IOException;

    void copyFrom(ArefSIndexAccessor src) throws IOException;

    void copyFrom(ArefSIndexAccessor src, Map<Integer, Integer> subs) throws IOException;

    void copyFrom(ArefSIndexAccessor src, int frid, int len) throws IOException;

    void copyTreeTo(FSBTree tree);

    int getSortColumn();
}
