package so.kernel.core.aref.db.fs.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Row ids to the positions of their rows in the data file: the file holds one position per row
 * id, in row id order.
 */
public class ArefRowsIdAccessor {
    private final File file;

    public ArefRowsIdAccessor(File file) {
        this.file = file;
    }

    /**
     * @return the new row id of the row at that position
     */
    public int add(long pos) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            long end = f.length();
            f.seek(end);
            f.writeLong(pos);
            return (int) (end / Long.BYTES);
        }
    }

    public long get(int rowId) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            f.seek((long) rowId * Long.BYTES);
            return f.readLong();
        }
    }

    public long[] get(int[] rowIds) throws IOException {
        long[] pos = new long[rowIds.length];
        for (int i = 0; i < rowIds.length; i++) {
            pos[i] = get(rowIds[i]);
        }
        return pos;
    }

    public void update(int rowId, long pos) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.seek((long) rowId * Long.BYTES);
            f.writeLong(pos);
        }
    }
}
