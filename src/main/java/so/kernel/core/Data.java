/*
 * Holds one content object of the client data model and gives a field-by-field copy through clone.
 */
package so.kernel.core;

import java.io.Serializable;

/**
 * A value holder of the client data model.
 */
public abstract class Data implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private Object content;

    public Object getContent() {
        return content;
    }

    public void tryToSetContent(Object content) {
        this.content = content;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies the content reference, not the content itself; since the class
            // is Cloneable, the catch is not reached.
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
