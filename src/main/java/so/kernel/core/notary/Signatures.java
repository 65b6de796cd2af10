package so.kernel.core.notary;

import java.io.Serializable;

/**
 * The signatures of one document version, kept in its DetailInfo.
 */
public class Signatures implements Serializable {
    private static final long serialVersionUID = 1L;
}
