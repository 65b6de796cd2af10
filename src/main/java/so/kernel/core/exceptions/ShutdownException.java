package so.kernel.core.exceptions;

import java.rmi.RemoteException;

/**
 * The server is shutting down.
 */
public class ShutdownException extends RemoteException {
    private static final long serialVersionUID = 1L;
}
