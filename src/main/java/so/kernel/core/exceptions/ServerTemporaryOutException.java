package so.kernel.core.exceptions;

/**
 * The server cannot answer for a while.
 */
public class ServerTemporaryOutException extends Exception {
    private static final long serialVersionUID = 1L;
}
