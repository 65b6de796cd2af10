/*
 * Tests for Transaction that route every call through one recording TransactionListener, which
 * notes each callback name and event and checks that the event carries this transaction and this
 * binder. Its start callback edits the event's parameter and then either reports the exception in
 * failure or returns a result holding "normal" and "keys" data sets. setUp builds a fresh
 * transaction and binder before each test, so the recorded calls, the events and failure never
 * carry over between tests. The tests then check the binder's state after start, the callback
 * order, the one-listener limit, result events and a desktop save and load.
 */
package so.kernel.core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

import org.junit.Before;
import org.junit.Test;

import so.kernel.core.events.ServerEvent;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;

public class TransactionTest {

    private final List<String> calls = new ArrayList<String>();
    private final List<TransactionEvent> events = new ArrayList<TransactionEvent>();
    private Transaction tx;
    private Binder binder;
    private RuntimeException failure;

    /**
     * Only the start callback does work; the other callbacks just record, so any difference in
     * binder state comes from startTransaction.
     */
    private final TransactionListener listener = new TransactionListener() {
        public void startTransaction(TransactionEvent e) {
            record("start", e);
            // Writing into the parameter's "k" field lets the tests show that the parameter is not
            // the binder's own keys set; if it were, failedStartLeavesTheBinderAsItWas would see
            // "changed in copy" instead of "key".
            e.getParam().getData("k").tryToSetContent("changed in copy");
            if (failure != null) {
                e.setException(failure);
                return;
            }
            DataSet result = new DataSet();
            result.setData("normal", field("n", "server normal"));
            result.setData("keys", field("k", "server key"));
            e.setResult(result);
        }
        public void runMiddleEvent(TransactionEvent e) { record("middle", e); }
        public void commitTransaction(TransactionEvent e) { record("commit", e); }
        public void checkAccessRightGCF(TransactionEvent e) { record("access", e); }
        public void rollbackTransaction(TransactionEvent e) { record("rollback", e); }
        public void cancelTransaction(TransactionEvent e) { record("cancel", e); }
    };

    private void record(String name, TransactionEvent e) {
        calls.add(name);
        events.add(e);
        assertSame(tx, e.getTransaction());
        assertSame(binder, e.getDoc());
    }

    private static DataSet field(String name, Object value) {
        DataSet ds = new DataSet();
        DataField f = new DataField();
        f.tryToSetContent(value);
        ds.setData(name, f);
        return ds;
    }

    @Before
    public void setUp() throws Exception {
        // The arguments are the id 1, the middle sign 2, the sign 3, an operation "op" whose event
        // 0 is 4, the binder name "binder", a DocumentInfo and the shortcut id 5, as the desktop
        // round trip reads them back.
        tx = new Transaction(1, 2L, 3L, new Operation("op", new Object[] {"e"}, new int[] {4}), "binder", new DocumentInfo(), 5);
        // The listener is registered here, so a second add in onlyOneListenerAtATime has to fail.
        tx.addTransactionListener(listener);
        binder = new Binder("binder", new BinderShortcut(5));
        // The binder's keys start as k = "key", which the failure and rollback tests compare
        // against.
        binder.getKeys().copyFrom(field("k", "key"));
    }

    @Test
    public void startCopiesTheResultBackIntoTheBinder() {
        TransactionEvent e = tx.startTransaction(binder);
        assertNull(e.getException());
        // Start hands the listener a separate DataSet, not the binder's keys object.
        assertNotSame(binder.getKeys(), e.getParam());
        assertEquals("server normal", binder.getNormal().getData("n").getContent());
        // The listener set "changed in copy" in the parameter, but the binder ends with the
        // result's values: "server normal" in normal and "server key" in keys.
        assertEquals("server key", binder.getKeys().getData("k").getContent());
    }

    @Test
    public void failedStartLeavesTheBinderAsItWas() {
        failure = new IllegalStateException();
        TransactionEvent e = tx.startTransaction(binder);
        assertSame(failure, e.getException());
        // With an exception set, nothing from the event reaches the binder: keys still hold "key"
        // and normal has no "n" field.
        assertEquals("key", binder.getKeys().getData("k").getContent());
        assertNull(binder.getNormal().getData("n"));
    }

    @Test
    public void everyStepReachesTheListener() {
        ServerEvent se = new ServerEvent(new DataSet(), 9);
        assertSame(se, tx.runMiddleEvent(binder, se).getEvent());
        DataSet data = new DataSet();
        TransactionEvent commit = tx.commit(binder, data, new Operation("save", new Object[0], new int[0]));
        assertEquals("save", commit.getOperationName());
        assertSame(data, commit.getParam());
        int[] ops = {7, 8};
        // The access check wraps the given int array as the parameter's content, keeping the same
        // array instance.
        assertSame(ops, tx.checkAccessRightGCF(binder, ops).getParam().getContent());
        TransactionEvent rollback = tx.rollback(binder);
        assertEquals("key", rollback.getParam().getData("k").getContent());
        // Rollback also passes a copy of the binder's keys, which still holds the original "key".
        assertNotSame(binder.getKeys(), rollback.getParam());
        assertNull(tx.cancel(binder).getParam());
        // startTransaction is not called in this test, so the recorded sequence begins at "middle"
        // and follows the call order.
        assertEquals(List.of("middle", "commit", "access", "rollback", "cancel"), calls);
    }

    @Test
    public void onlyOneListenerAtATime() throws Exception {
        try {
            tx.addTransactionListener(listener);
            fail();
        } catch (TooManyListenersException expected) {
        }
        // After removeTransactionListener(null), the single slot accepts the listener again
        // without throwing.
        tx.removeTransactionListener(null);
        tx.addTransactionListener(listener);
    }

    @Test
    public void resultEventReplacesTheResultOnlyWhenConsumedWithADataSet() {
        // An event built directly with a null parameter, so that setResult and setResultEvent can
        // be checked on their own.
        TransactionEvent e = new TransactionEvent(tx, binder, (DataSet) null);
        DataSet first = new DataSet();
        e.setResult(first);
        ServerEvent pending = new ServerEvent(new DataSet(), 1);
        // An unconsumed server event is stored, but the earlier result stays in place.
        e.setResultEvent(pending);
        assertSame(pending, e.getResultEvent());
        assertSame(first, e.getResult());
        DataSet answer = new DataSet();
        ServerEvent done = new ServerEvent(answer, 1);
        done.consume();
        // Once the event is consumed and carries a DataSet, that DataSet becomes the result.
        e.setResultEvent(done);
        assertSame(answer, e.getResult());
    }

    @Test
    public void desktopRoundTripRestoresEveryField() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The output stream is closed before its bytes are read back.
        try (DesktopOutputStream out = new DesktopOutputStream(bytes)) {
            tx.saveDesktop(out);
        }
        // The no-argument constructor gives an empty transaction, and loadDesktop fills in every
        // field.
        Transaction back = new Transaction();
        back.loadDesktop(new DesktopInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1, back.getId());
        assertEquals(2L, back.getMiddleSign());
        assertEquals(3L, back.getSign());
        assertEquals("binder", back.getBinderName());
        assertEquals(5, back.getShortcutId());
        assertNotNull(back.getDocInfo());
        assertEquals(4, back.getOperation().getEventAt(0));
        assertEquals("op", ((Operation) back.getOperation()).getName());
    }
}
