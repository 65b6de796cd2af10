package so.kernel.core.aref.db.fs.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.RandomAccessFile;

import so.aref.Row;
import so.aref.mem.MemRow;
import so.kernel.core.aref.db.fs.ArefIOException;

/**
 * The rows of a table in its data file, each found by its position in the file. A record is its
 * length followed by the row's values, serialized; a deleted record keeps its place with the
 * length negated.
 */
public class ArefRowsDataAccessor {
    private final File file;
    private final int columnCount;

    public ArefRowsDataAccessor(File file, int columnCount) {
        this.file = file;
        this.columnCount = columnCount;
    }

    /**
     * Reads the row at the position into the given row.
     */
    public void getRow(long pos, Row row) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            f.seek(pos);
            byte[] b = new byte[f.readInt()];
            f.readFully(b);
            Object[] values = (Object[]) new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
            for (int i = 0; i < values.length; i++) {
                row.set(i, values[i]);
            }
        } catch (ClassNotFoundException | ClassCastException | NegativeArraySizeException | ObjectStreamException ex) {
            throw new ArefIOException(file + " holds no row at " + pos, ex);
        }
    }

    private byte[] record(Row row) throws IOException {
        Object[] values = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
            values[i] = row.get(i);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(values);
        }
        return bytes.toByteArray();
    }

    /**
     * @return the position the row was written at, the end of the file
     */
    public long addRow(Row row) throws IOException {
        byte[] b = record(row);
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            long pos = f.length();
            f.seek(pos);
            f.writeInt(b.length);
            f.write(b);
            return pos;
        }
    }

    /**
     * Writes the new values in place when they take the same room, else at the end.
     * @return the row's position now
     */
    public long updateRow(long pos, Row newRow, Row oldRow) throws IOException {
        byte[] b = record(newRow);
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.seek(pos);
            if (f.readInt() == b.length) {
                f.write(b);
                return pos;
            }
        }
        delete(pos);
        return addRow(newRow);
    }

    /**
     * @return the row's position now
     */
    public long updateColumn(long pos, int column, Object value) throws IOException {
        Row row = new MemRow(columnCount);
        getRow(pos, row);
        row.set(column, value);
        return updateRow(pos, row, null);
    }

    public void delete(long pos) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.seek(pos);
            int len = f.readInt();
            f.seek(pos);
            f.writeInt(-Math.abs(len));
        }
    }
}
