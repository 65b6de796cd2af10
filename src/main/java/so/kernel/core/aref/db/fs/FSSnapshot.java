/*
 * Holds a snapshot's id and date interval, which are fixed when it is made, and a timestamp and
 * used time that can be set later. The timestamp is null until it is set.
 */
package so.kernel.core.aref.db.fs;

import java.util.Date;

import so.aref.DateInterval;
import so.aref.db.Snapshot;

/**
 * A snapshot as the snapshot list in files holds it.
 */
public class FSSnapshot implements Snapshot {
    private final int sid;
    private final DateInterval interval;
    private Date timestamp;
    private Date usedTime;

    /**
     * A null sid throws NullPointerException when it is unboxed into the int field.
     */
    public FSSnapshot(Integer sid, DateInterval interval) {
        this.sid = sid;
        this.interval = interval;
    }

    @Override
    public int getId() {
        return sid;
    }

    @Override
    public DateInterval getInterval() {
        return interval;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setUsedTime(Date usedTime) {
        this.usedTime = usedTime;
    }
}
