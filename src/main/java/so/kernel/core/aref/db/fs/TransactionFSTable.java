package so.kernel.core.aref.db.fs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * An open transaction of a table view: the contents its files had when it began, to put back on
 * rollback.
 */
public class TransactionFSTable {
    private final AbstractArefFSTableView<?> view;
    private final Map<File, byte[]> committed = new HashMap<File, byte[]>();

    TransactionFSTable(AbstractArefFSTableView<?> view) throws IOException {
        this.view = view;
        for (File f : view.files()) {
            committed.put(f, f.exists() ? Files.readAllBytes(f.toPath()) : null);
        }
    }

    /**
     * Writes what the view's accessors still hold in memory to their files.
     */
    public void flushCacheIfNeeds() throws IOException {
        ArefIOFactory.getInstance().flush(view);
    }

    /**
     * Puts back the files as they were when the transaction began.
     */
    void restore() throws IOException {
        for (Map.Entry<File, byte[]> e : committed.entrySet()) {
            if (e.getValue() == null) {
                Files.deleteIfExists(e.getKey().toPath());
            } else {
                Files.write(e.getKey().toPath(), e.getValue());
            }
        }
    }
}
