package so.kernel.core;

/**
 * A named binder: its key fields and its normal fields, reached through its parent shortcut.
 */
public class Binder {
    private final Object name;
    private final BinderShortcut parentShortcut;
    private final DataSet keys = new DataSet();
    private final DataSet normal = new DataSet();

    public Binder(Object name, BinderShortcut parentShortcut) {
        this.name = name;
        this.parentShortcut = parentShortcut;
    }

    public Object getName() {
        return name;
    }

    public BinderShortcut getParentShortcut() {
        return parentShortcut;
    }

    public DataSet getKeys() {
        return keys;
    }

    public DataSet getNormal() {
        return normal;
    }
}
