package so.kernel.core;

import java.util.EventListener;

/**
 * Answers the steps of a Transaction. A failure is put into the event with setException.
 */
public interface TransactionListener extends EventListener {
    void startTransaction(TransactionEvent event);

    void runMiddleEvent(TransactionEvent event);

    void commitTransaction(TransactionEvent event);

    void checkAccessRightGCF(TransactionEvent event);

    void rollbackTransaction(TransactionEvent event);

    void cancelTransaction(TransactionEvent event);
}
