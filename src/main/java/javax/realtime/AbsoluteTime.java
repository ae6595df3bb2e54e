/*
 * Points in time on HighResolutionTime's normalised pair. add changes this object, while subtract
 * and relative return new or caller-supplied RelativeTime values.
 */
package javax.realtime;

import java.util.Date;

/**
 * A point in time, in milliseconds and nanoseconds since the epoch.
 */
public class AbsoluteTime extends HighResolutionTime {

    public AbsoluteTime() {
	// The epoch itself.
	this(0, 0);
    }

    public AbsoluteTime(long millis, int nanos) {
	super(millis, nanos);
    }

    public AbsoluteTime(Date date) {
	// A Date holds only milliseconds, so nanoseconds start at 0.
	this(date.getTime(), 0);
    }

    /**
     * The clock is not read. Either a new copy is returned or dest is overwritten.
     */
    public AbsoluteTime absolute(Clock clock, AbsoluteTime dest) {
	if (dest == null)
	    return new AbsoluteTime(milliseconds, nanoseconds);
	dest.set(this);
	return dest;
    }

    /**
     * Adds to this time in place and returns it.
     */
    public AbsoluteTime add(long millis, int nanos) {
	set(milliseconds + millis, nanoseconds + nanos);
	return this;
    }

    public AbsoluteTime add(RelativeTime time) {
	return add(time.milliseconds, time.nanoseconds);
    }

    public RelativeTime subtract(AbsoluteTime time) {
	return subtract(time, null);
    }

    public RelativeTime subtract(AbsoluteTime time, RelativeTime dest) {
	if (dest == null)
	    dest = new RelativeTime();
	// set normalises a negative nanosecond difference: (5 ms, 100 ns) minus (3 ms, 200 ns) gives
	// (2, -100), which becomes (1 ms, 999900 ns).
	dest.set(milliseconds - time.milliseconds, nanoseconds - time.nanoseconds);
	return dest;
    }

    public RelativeTime relative(Clock clock) {
	if (clock == null)
	    clock = Clock.getRealtimeClock();
	// The result is this time minus now, so it is negative once this time has passed.
	return subtract(clock.getTime());
    }
}
