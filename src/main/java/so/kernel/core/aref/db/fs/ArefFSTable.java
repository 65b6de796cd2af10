/*
 * Holds a table's folder, id and definition, which are set in the constructor and cannot change
 * afterwards.
 */
package so.kernel.core.aref.db.fs;

import java.io.File;

import so.aref.TableDef;

/**
 * A table kept in files: its folder, id and definition.
 */
public class ArefFSTable {
    private final File folder;
    /**
     * The prefix that views put at the start of the names of the table's files.
     */
    private final String id;
    private final TableDef tableDef;

    public ArefFSTable(File folder, String id, TableDef tableDef) {
        this.folder = folder;
        this.id = id;
        this.tableDef = tableDef;
    }

    public File getFolder() {
        return folder;
    }

    public String getId() {
        return id;
    }

    public TableDef getTableDef() {
        return tableDef;
    }
}
