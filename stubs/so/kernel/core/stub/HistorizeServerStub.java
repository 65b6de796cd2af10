/*
 * Stand-in for the document server, for tests and the example: not the real server. It answers
 * the historized-table requests (HTRequest) of ClientHistoricalTable from tables set up through
 * plain methods, computing every answer from them.
 */
package so.kernel.core.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import so.kernel.core.BrokerHandler;
import so.kernel.core.DataSet;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.ht.DateInterval;
import so.kernel.core.ht.HTRequest;
import so.kernel.core.ht.HTResponse;
import so.kernel.core.ht.TableInfo;

public class HistorizeServerStub implements BrokerHandler {

    private static class Version {
        DateInterval interval;
        List<Object[]> rows;
        byte[] hash;
    }

    private static class Table {
        byte[] info = new byte[0];
        Properties substitute = new Properties();
        List<Version> versions = new ArrayList<Version>();
    }

    private final Map<List<Object>, Integer> tableIds = new HashMap<List<Object>, Integer>();
    private final Map<Integer, Table> tables = new HashMap<Integer, Table>();
    private final List<HTResponse> answers = new ArrayList<HTResponse>();

    private Table table(int tableId) {
        return tables.computeIfAbsent(tableId, id -> new Table());
    }

    /** The event of the binder reads the table. */
    public void addTable(Object binderName, int eventId, int tableId) {
        tableIds.put(Arrays.asList(binderName, eventId), tableId);
        table(tableId);
    }

    public void setTableInfo(int tableId, String... columnNames) {
        table(tableId).info = String.join("\n", columnNames).getBytes(StandardCharsets.UTF_8);
    }

    public void setSubstitute(int tableId, Properties substitute) {
        table(tableId).substitute = substitute;
    }

    /** Adds a version; where two hold a date, the one added later is valid. */
    public void addVersion(int tableId, DateInterval interval, List<Object[]> rows) {
        Version v = new Version();
        v.interval = interval;
        v.rows = rows;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(interval);
            out.writeObject(new ArrayList<Object[]>(rows));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        v.hash = TableInfo.digest(bytes.toByteArray());
        table(tableId).versions.add(v);
    }

    /** @return the answers given so far, oldest first */
    public List<HTResponse> getAnswers() {
        return answers;
    }

    private Version version(Table t, Date date) {
        Date time = date != null ? date : new Date();
        for (int i = t.versions.size() - 1; i >= 0; i--) {
            if (t.versions.get(i).interval.contains(time)) {
                return t.versions.get(i);
            }
        }
        return null;
    }

    private HTResponse answer(int tableId, HTRequest req) {
        Table t = tables.get(tableId);
        Version v = version(t, req.getDate());
        switch (req.getType()) {
        case 0:
            return new HTResponse(tableId, t.substitute, v != null ? v.hash : null, null, null, null);
        case 1:
            return new HTResponse(tableId, null, null, null, null, null);
        case 2:
            if (v == null) {
                return new HTResponse(tableId, null, null, Boolean.FALSE, null, null);
            }
            if (Arrays.equals(v.hash, req.getHash())) {
                return new HTResponse(tableId, null, null, Boolean.TRUE, null, null);
            }
            return new HTResponse(tableId, null, v.hash, null, v.interval, v.rows);
        case 3:
            return new HTResponse(tableId, t.substitute, null, null, null, null);
        default:
            boolean same = Arrays.equals(TableInfo.digest(t.info), req.getHash());
            return new HTResponse(tableId, null, same ? null : t.info, same, null, null);
        }
    }

    /**
     * Answers the HTRequest in the event's data set; an event of a binder or id with no table
     * comes back not consumed.
     */
    @Override
    public synchronized ServerEvent applyEvent(Object binderName, int shortcutId, ServerEvent event) {
        Integer tableId = tableIds.get(Arrays.asList(binderName, event.getId()));
        if (tableId == null) {
            return event;
        }
        HTResponse answer = answer(tableId, (HTRequest) ((DataSet) event.getSource()).getContent());
        answers.add(answer);
        DataSet ds = new DataSet();
        ds.tryToSetContent(answer);
        ServerEvent rval = new ServerEvent(ds, event.getId());
        rval.consume();
        return rval;
    }
}
