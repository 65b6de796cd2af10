package so.kernel.core;

import java.rmi.Remote;

/**
 * The handle of a user's session at the server.
 */
public interface BrokerHandler extends Remote {
}
