package so.kernel.core;

import java.io.Serializable;

/**
 * The shortcut through which a binder is reached at the server.
 */
public class BinderShortcut implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int shortcutId;

    public BinderShortcut(int shortcutId) {
        this.shortcutId = shortcutId;
    }

    public int getShortcutId() {
        return shortcutId;
    }
}
