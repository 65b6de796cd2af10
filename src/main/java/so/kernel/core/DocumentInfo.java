package so.kernel.core;

import java.io.Serializable;

/**
 * What a transaction knows of its document.
 */
public class DocumentInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
