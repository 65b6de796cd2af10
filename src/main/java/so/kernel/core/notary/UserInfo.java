package so.kernel.core.notary;

import java.io.Serializable;

/**
 * What is known of the user who signed, for an expanded record.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
