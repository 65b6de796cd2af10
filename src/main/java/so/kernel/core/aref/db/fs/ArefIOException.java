package so.kernel.core.aref.db.fs;

import java.io.IOException;

/**
 * A file of a table that cannot be read as what it should hold.
 */
public class ArefIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public ArefIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
