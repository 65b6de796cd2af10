package so.kernel.core.ht;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A snapshot of a historized table as callers get it: its interval and its rows.
 */
public class HTObject {
    private final DateInterval interval;
    private final List<Object[]> rows;

    /**
     * @param sortingColumn the column the rows are sorted by, or -1 to keep the stored order
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public HTObject(DateInterval interval, List<Object[]> rows, int sortingColumn) {
        this.interval = interval;
        this.rows = new ArrayList<Object[]>(rows);
        if (sortingColumn >= 0) {
            this.rows.sort(Comparator.comparing(row -> (Comparable) row[sortingColumn],
                Comparator.nullsFirst(Comparator.naturalOrder())));
        }
    }

    public DateInterval getInterval() {
        return interval;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
