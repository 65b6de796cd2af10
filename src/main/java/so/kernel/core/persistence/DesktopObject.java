package so.kernel.core.persistence;

import java.io.IOException;

/**
 * An object that saves its state to the desktop and loads it back.
 */
public interface DesktopObject {
    void saveDesktop(DesktopOutputStream out) throws IOException;

    void loadDesktop(DesktopInputStream in) throws IOException, ClassNotFoundException;
}
