package so.kernel.core;

/**
 * A binder with the operation that has been started on it.
 */
public class Document extends Binder {
    private final AbstractOperation startedOperation;

    public Document(Object name, BinderShortcut parentShortcut, AbstractOperation startedOperation) {
        super(name, parentShortcut);
        this.startedOperation = startedOperation;
    }

    public AbstractOperation getStartedOperation() {
        return startedOperation;
    }
}
