package so.kernel.core;

import java.io.Serializable;

/**
 * The biometric data of a user, carried with the UserId.
 */
public class UserBiometrics implements Serializable {
    private static final long serialVersionUID = 1L;
}
