/*
 * Builds a server holding one table in two versions that split one day ago, connects to it, and
 * keeps historized tables in a new temporary folder. It then prints what the client reads for the
 * document's "rates" event: the current and an older version, the current interval, the
 * substitute, the column names, and a test of another name.
 */
package so.kernel.core.example;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import so.kernel.core.BinderShortcut;
import so.kernel.core.ClientHistoricalTable;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.Document;
import so.kernel.core.FSClientHistoricalTable;
import so.kernel.core.Operation;
import so.kernel.core.ht.DateInterval;
import so.kernel.core.ht.HTObject;
import so.kernel.core.stub.HistorizeServerStub;

/**
 * Reads a historized table of two versions from the stand-in server and keeps it in a
 * temporary folder.
 */
public class HistoricalTableExample {

    public static void main(String[] args) throws Exception {
        // 86400000 ms is one day, so the versions split 24 hours before now.
        Date changed = new Date(System.currentTimeMillis() - 86400000L);
        HistorizeServerStub server = new HistorizeServerStub();
        // The 10 and 1 come back below as the event id of "rates" and as the binder's shortcut id.
        server.addTable("Invoice", 10, 1);
        server.setTableInfo(1, "currency", "rate");
        Properties substitute = new Properties();
        substitute.setProperty("currency", "code");
        server.setSubstitute(1, substitute);
        server.addVersion(1, new DateInterval(new Date(0), changed),
            List.of(new Object[] {"USD", 1.10}, new Object[] {"CHF", 0.95}));
        server.addVersion(1, new DateInterval(changed, null),
            List.of(new Object[] {"USD", 1.08}, new Object[] {"CHF", 0.97}, new Object[] {"GBP", 0.85}));

        new ConnectionToServer(server);
        File folder = Files.createTempDirectory("ht").toFile();
        // The folder is new and empty, so no "<htid>.ht" file exists yet and each table has to
        // come from the server.
        new FSClientHistoricalTable(folder);
        Document doc = new Document("Invoice", new BinderShortcut(1),
            new Operation("edit", new Object[] {"rates"}, new int[] {10}));

        print("now", ClientHistoricalTable.getHistorizeObject(doc, "rates"));
        // 365 * 86400000L is computed as a long, 31,536,000,000 ms, so the date falls one year
        // before the change and inside the first version, which starts at the epoch.
        print("a year ago by currency", ClientHistoricalTable.getHistorizeObject(doc, "rates",
            new Date(changed.getTime() - 365 * 86400000L), 0));
        System.out.println("interval now: " + ClientHistoricalTable.getSnapshotInterval(doc, "rates"));
        System.out.println("substitute: " + ClientHistoricalTable.getSubstitute(doc, "rates"));
        System.out.println("columns: " + Arrays.toString(ClientHistoricalTable.getTableInfo(doc, "rates").getColumnNames()));
        // "prices" is not among the operation's event names; only "rates" is.
        System.out.println("test(\"prices\"): " + ClientHistoricalTable.test(doc, "prices"));
    }

    private static void print(String title, HTObject table) {
        System.out.println(title + " " + table.getInterval() + ":");
        // Each row prints through Arrays.toString, e.g. "  [USD, 1.08]".
        for (Object[] row : table.getRows()) {
            System.out.println("  " + Arrays.toString(row));
        }
    }
}
