/*
 * Adds a name to the event names and ids that AbstractOperation keeps by position and clones when
 * it is built.
 */
package so.kernel.core;

/**
 * A named operation.
 */
public class Operation extends AbstractOperation {
    private static final long serialVersionUID = 1L;

    private final String name;

    public Operation(String name, Object[] eventNames, int[] eventIds) {
        super(eventNames, eventIds);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
