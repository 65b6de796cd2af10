package so.kernel.core.aref.db.fs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What a table view keeps in its info file.
 */
public interface TableInfo {
    void read(DataInput in) throws IOException;

    void write(DataOutput out) throws IOException;
}
