package so.kernel.core;

import java.io.Serializable;

/**
 * An operation's events by position: each has a name and a server event id.
 */
public abstract class AbstractOperation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] eventNames;
    private final int[] eventIds;

    protected AbstractOperation(Object[] eventNames, int[] eventIds) {
        this.eventNames = eventNames.clone();
        this.eventIds = eventIds.clone();
    }

    public int eventsNumber() {
        return eventIds.length;
    }

    public Object getNameEventAt(int index) {
        return eventNames[index];
    }

    public int getEventAt(int index) {
        return eventIds[index];
    }
}
