package so.kernel.core.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * The stream a DesktopObject loads itself from.
 */
public class DesktopInputStream extends ObjectInputStream {
    public DesktopInputStream(InputStream in) throws IOException {
        super(in);
    }
}
