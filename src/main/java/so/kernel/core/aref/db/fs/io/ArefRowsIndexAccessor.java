package so.kernel.core.aref.db.fs.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The row ids of a table in row order. They are held in memory, read from the index file when
 * made, and written back by flush().
 */
public class ArefRowsIndexAccessor {
    private final File file;
    private final List<Integer> rowIds = new ArrayList<Integer>();
    private boolean dirty;

    public ArefRowsIndexAccessor(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            IntBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).asIntBuffer();
            while (in.hasRemaining()) {
                rowIds.add(in.get());
            }
        }
    }

    public int size() {
        return rowIds.size();
    }

    /**
     * @return up to len row ids from position start on
     */
    public int[] get(int start, int len) {
        return rowIds.subList(start, Math.min(rowIds.size(), start + len)).stream().mapToInt(Integer::intValue).toArray();
    }

    public void add(int rowId) {
        rowIds.add(rowId);
        dirty = true;
    }

    /**
     * @return the position of the row id, or -1
     */
    public int indexOf(int rowId) {
        return rowIds.indexOf(rowId);
    }

    /**
     * Removes the row id at that position.
     */
    public void delete(int index) {
        rowIds.remove(index);
        dirty = true;
    }

    /**
     * Writes the row ids to the file when they have changed since it was read or written.
     */
    public void flush() throws IOException {
        if (dirty) {
            ByteBuffer out = ByteBuffer.allocate(rowIds.size() * Integer.BYTES);
            for (int rowId : rowIds) {
                out.putInt(rowId);
            }
            Files.write(file.toPath(), out.array());
            dirty = false;
        }
    }
}
