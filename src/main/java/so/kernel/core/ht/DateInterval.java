package so.kernel.core.ht;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * The time from start (included) to end (excluded) in which a version of a historized table is
 * valid. A null end is open: the version is still valid.
 */
public class DateInterval implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All time: refreshing with it reloads every snapshot and the current data too.
     */
    private static final DateInterval TEMP = new DateInterval(null, null);

    private final Date start;
    private final Date end;

    public DateInterval(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public static DateInterval getTemp() {
        return TEMP;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * @return whether the moment lies in the interval; a null bound is open
     */
    public boolean contains(Date time) {
        return (start == null || !time.before(start)) && (end == null || time.before(end));
    }

    public boolean overlaps(DateInterval other) {
        return (start == null || other.end == null || start.before(other.end))
            && (end == null || other.start == null || other.start.before(end));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateInterval && Objects.equals(start, ((DateInterval) o).start)
            && Objects.equals(end, ((DateInterval) o).end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + ")";
    }
}
