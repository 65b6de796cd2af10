/*
 * Copies a date's millisecond time when built, and throws UnsupportedOperationException from
 * setTime and from the deprecated field setters. Later changes to the source date do not reach the
 * copy.
 */
package so.util.calendar;

import java.util.Date;

/**
 * A Date that refuses every change.
 */
public class UnmutableDate extends Date {
    private static final long serialVersionUID = 1L;

    public UnmutableDate(Date date) {
        // A null date throws NullPointerException here.
        super(date.getTime());
    }

    /**
     * Returns the exception instead of throwing it, so each setter can write throw unmutable() and
     * still end visibly.
     */
    private static UnsupportedOperationException unmutable() {
        return new UnsupportedOperationException("The date cannot be changed");
    }

    @Override
    public void setTime(long time) {
        throw unmutable();
    }

    @Override
    @Deprecated
    public void setYear(int year) {
        throw unmutable();
    }

    @Override
    @Deprecated
    public void setMonth(int month) {
        throw unmutable();
    }

    @Override
    @Deprecated
    public void setDate(int date) {
        throw unmutable();
    }

    @Override
    @Deprecated
    public void setHours(int hours) {
        throw unmutable();
    }

    @Override
    @Deprecated
    public void setMinutes(int minutes) {
        throw unmutable();
    }

    @Override
    @Deprecated
    public void setSeconds(int seconds) {
        throw unmutable();
    }
}
