package so.kernel.core.events;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.EventObject;

import so.kernel.core.DataSet;

/**
 * An event sent to the server, its data set as the source. The server consumes the event it
 * answers.
 */
public class ServerEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final int id;
    private boolean consumed;

    public ServerEvent(DataSet source, int id) {
        super(source);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    /**
     * The source of an EventObject is transient; it is written here so that it travels too.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(source);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        source = in.readObject();
    }
}
