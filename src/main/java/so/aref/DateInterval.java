package so.aref;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The interval a snapshot of a table is valid in, of dates, times or both.
 */
public class DateInterval {

    public enum Type {
        DATE("yyyy-MM-dd"), TIME("HH:mm:ss"), DATETIME("yyyy-MM-dd HH:mm:ss"); //NOI18N

        private final String pattern;

        Type(String pattern) {
            this.pattern = pattern;
        }
    }

    private final Type type;
    private final Date start;
    private final Date end;

    public DateInterval(Type type, Date start, Date end) {
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    private String format(Date date) {
        return date == null ? "-" : new SimpleDateFormat(type.pattern).format(date);
    }

    /**
     * @return e.g. "[2026-01-01 - 2026-02-01]" for a DATE interval
     */
    @Override
    public String toString() {
        return "[" + format(start) + " - " + format(end) + "]";
    }
}
