/*
 * Tests ClientHistoricalTable against an in-memory HistorizeServerStub, with snapshots stored
 * under a temporary folder. setUp registers two tables of binder B and gives the first a past and
 * a current version and the second only a current one. It then makes the connection and the
 * file-backed client, which the tests put in use by constructing them. All tests share this static
 * state, and some of them change it.
 */
package so.kernel.core;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.exceptions.ShutdownException;
import so.kernel.core.ht.DateInterval;
import so.kernel.core.ht.HTObject;
import so.kernel.core.ht.HTResponse;
import so.kernel.core.stub.HistorizeServerStub;

public class ClientHistoricalTableTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * One day before now, and the boundary between the past and the current version; 86400000 ms
     * is 24 hours.
     */
    private static final Date CHANGED = new Date(System.currentTimeMillis() - 86400000L);
    private static final DateInterval PAST = new DateInterval(new Date(0), CHANGED);
    private static final DateInterval NOW = new DateInterval(CHANGED, null);
    private static final HistorizeServerStub server = new HistorizeServerStub();
    private static final Document doc = new Document("B", new BinderShortcut(1),
        new Operation("op", new Object[] {"rates", "prices"}, new int[] {10, 11}));

    /**
     * Packs four cells into two rows of two, e.g. rows("b", 1, "a", 2) gives [b, 1] then [a, 2].
     */
    private static List<Object[]> rows(Object... cells) {
        return List.of(new Object[] {cells[0], cells[1]}, new Object[] {cells[2], cells[3]});
    }

    @BeforeClass
    public static void setUp() throws Exception {
        assertNull(ConnectionToServer.getConnection());
        assertNull(ClientHistoricalTable.getHistorizeObject(doc, "rates"));
        server.addTable("B", 10, 1);
        server.addTable("B", 11, 2);
        server.setTableInfo(1, "code", "rate");
        Properties p = new Properties();
        p.setProperty("code", "currency");
        server.setSubstitute(1, p);
        server.addVersion(1, PAST, rows("b", 1, "a", 2));
        server.addVersion(1, NOW, rows("d", 3, "c", 4));
        server.addVersion(2, NOW, rows("x", 1, "y", 2));
        new ConnectionToServer(server);
        new FSClientHistoricalTable(folder.getRoot());
    }

    private static Object first(HTObject o) {
        return o.getRows().get(0)[0];
    }

    @Test
    public void historizeObjectNowAtADateAndSorted() {
        HTObject now = ClientHistoricalTable.getHistorizeObject(doc, "rates");
        assertEquals(NOW, now.getInterval());
        // Without a sorting column the stored order is kept, so "d" is first. Sorting by column 0
        // puts "c" before "d".
        assertEquals("d", first(now));
        assertEquals("c", first(ClientHistoricalTable.getHistorizeObject(doc, "rates", 0)));
        // 1000 ms lies in PAST, which runs from the epoch to a day ago, so the past version is
        // chosen.
        HTObject past = ClientHistoricalTable.getHistorizeObject(doc, "rates", new Date(1000), 0);
        assertEquals(PAST, past.getInterval());
        assertEquals("a", first(past));
        assertEquals("b", first(ClientHistoricalTable.getHistorizeObject(doc, "rates", new Date(1000))));
        assertNull(ClientHistoricalTable.getHistorizeObject(doc, "none"));
    }

    @Test
    public void snapshotIntervalSubstituteTestAndTableInfo() {
        assertEquals(NOW, ClientHistoricalTable.getSnapshotInterval(doc, "rates"));
        assertEquals(PAST, ClientHistoricalTable.getSnapshotInterval(doc, "rates", new Date(5)));
        assertNull(ClientHistoricalTable.getSnapshotInterval(doc, "none"));
        assertEquals("currency", ClientHistoricalTable.getSubstitute(doc, "rates").getProperty("code"));
        assertTrue(ClientHistoricalTable.getSubstitute(doc, "none").isEmpty());
        assertTrue(ClientHistoricalTable.test(doc, "rates"));
        assertFalse(ClientHistoricalTable.test(doc, "none"));
        // Same operation, but binder X has no tables on the stub, so the check is false.
        Document other = new Document("X", new BinderShortcut(1), doc.getStartedOperation());
        assertFalse(ClientHistoricalTable.test(other, "rates"));
        assertArrayEquals(new String[] {"code", "rate"}, ClientHistoricalTable.getTableInfo(doc, "rates").getColumnNames());
    }

    @Test
    public void refreshReloadsChangedVersions() {
        assertEquals("x", first(ClientHistoricalTable.getHistorizeObject(doc, "prices")));
        server.addVersion(2, NOW, rows("z", 1, "y", 2));
        // Adding a NOW version gives table 2 new current rows. Both a null interval and the
        // all-time interval must make the client see them.
        ClientHistoricalTable.refreshSnapshot(2, null);
        assertEquals("z", first(ClientHistoricalTable.getHistorizeObject(doc, "prices")));
        server.addVersion(2, NOW, rows("w", 1, "y", 2));
        ClientHistoricalTable.refreshSnapshot(2, DateInterval.getTemp());
        assertEquals("w", first(ClientHistoricalTable.getHistorizeObject(doc, "prices")));
    }

    @Test
    public void secondRunConfirmsTheStoredSnapshotByHash() {
        assertEquals("d", first(ClientHistoricalTable.getHistorizeObject(doc, "rates")));
        // A new file-backed client over the same folder acts as a second run that starts from the
        // stored snapshot.
        new FSClientHistoricalTable(folder.getRoot());
        assertEquals("d", first(ClientHistoricalTable.getHistorizeObject(doc, "rates")));
        List<HTResponse> answers = server.getAnswers();
        HTResponse last = answers.get(answers.size() - 1);
        // The last answer confirms the hash and carries no rows, so the stored snapshot was
        // reused.
        assertEquals(Boolean.TRUE, last.getHashCorrect());
        assertNull(last.getRows());
    }

    @Test
    public void serverFailuresEndInNull() {
        // A document that no other test uses, so earlier lookups do not bear on its answers.
        Document fresh = new Document("F", new BinderShortcut(2), doc.getStartedOperation());
        try {
            // A server that throws ShutdownException on every call; the lookup must end in null.
            new ConnectionToServer((name, shortcut, event) -> {
                throw new ShutdownException();
            });
            assertNull(ClientHistoricalTable.getHistorizeObject(fresh, "rates"));
            new ConnectionToServer((name, shortcut, event) -> {
                throw new ServerTemporaryOutException();
            });
            assertNull(ClientHistoricalTable.getHistorizeObject(fresh, "rates"));
            assertNull(ClientHistoricalTable.getTableInfo(fresh, "rates"));
        } finally {
            // Puts the stub back so later tests still reach it; JUnit 4 does not fix the order of
            // tests.
            new ConnectionToServer(server);
        }
    }
}
