package javax.realtime;

/**
 * An interval of time in milliseconds and nanoseconds.
 */
public class RelativeTime extends HighResolutionTime {

    public RelativeTime() {
	this(0, 0);
    }

    public RelativeTime(long millis, int nanos) {
	super(millis, nanos);
    }

    public RelativeTime(RelativeTime time) {
	this(time.milliseconds, time.nanoseconds);
    }

    /**
     * The clock's current time plus this interval; a null clock is the realtime clock.
     */
    public AbsoluteTime absolute(Clock clock, AbsoluteTime dest) {
	if (clock == null)
	    clock = Clock.getRealtimeClock();
	AbsoluteTime now = clock.getTime();
	if (dest == null)
	    dest = now;
	dest.set(now.milliseconds + milliseconds, now.nanoseconds + nanoseconds);
	return dest;
    }

    public RelativeTime getInterarrivalTime(RelativeTime dest) {
	if (dest == null)
	    return new RelativeTime(this);
	dest.set(this);
	return dest;
    }
}
