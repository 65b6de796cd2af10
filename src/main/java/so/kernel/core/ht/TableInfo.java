package so.kernel.core.ht;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The column names of a historized table, built from the bytes the server sends: the names in
 * UTF-8, one a line.
 */
public class TableInfo {
    private final String[] columnNames;

    public TableInfo(byte[] data) {
        columnNames = new String(data, StandardCharsets.UTF_8).split("\n");
    }

    public String[] getColumnNames() {
        return columnNames.clone();
    }

    /**
     * @return the digest by which the client and the server compare table data
     */
    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
