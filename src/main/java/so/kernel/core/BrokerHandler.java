package so.kernel.core;

import java.rmi.Remote;
import java.rmi.RemoteException;

import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;

/**
 * The handle of a user's session at the server.
 */
public interface BrokerHandler extends Remote {
    /**
     * Has the binder at the server answer the event.
     * @return the event, consumed when the server answered it
     */
    ServerEvent applyEvent(Object binderName, int shortcutId, ServerEvent event)
            throws RemoteException, ServerTemporaryOutException;
}
