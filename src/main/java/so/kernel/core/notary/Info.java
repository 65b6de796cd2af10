package so.kernel.core.notary;

import java.io.Serializable;

/**
 * One step of the path an expanded signature record has taken.
 */
public class Info implements Serializable {
    private static final long serialVersionUID = 1L;
}
