package so.kernel.core;

import java.rmi.RemoteException;

import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;

/**
 * The client's connection to the server, over the handle of the user's session. The last one
 * made is the one the client uses.
 */
public class ConnectionToServer {
    private static ConnectionToServer connection;

    private final BrokerHandler handler;

    public ConnectionToServer(BrokerHandler handler) {
        this.handler = handler;
        synchronized (ConnectionToServer.class) {
            connection = this;
        }
    }

    /**
     * @return the last connection made, or null before any
     */
    public static synchronized ConnectionToServer getConnection() {
        return connection;
    }

    /**
     * Sends the event to the binder at the server.
     * @return the event as the server answered it
     */
    public ServerEvent applyEvent(Object binderName, int shortcutId, ServerEvent event)
            throws RemoteException, ServerTemporaryOutException {
        return handler.applyEvent(binderName, shortcutId, event);
    }
}
