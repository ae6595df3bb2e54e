/*
 * Base time type whose every constructor and set go through normalise, so comparisons and
 * arithmetic in subclasses can rely on the nanosecond range.
 */
package javax.realtime;

/**
 * A time in milliseconds and nanoseconds. Values are kept normalised: 0 <= nanoseconds < 1000000,
 * the carry going into milliseconds.
 */
public abstract class HighResolutionTime {
    long milliseconds;
    int nanoseconds;

    HighResolutionTime(long millis, int nanos) {
	normalise(millis, nanos);
    }

    public abstract AbsoluteTime absolute(Clock clock, AbsoluteTime dest);

    public long getMilliseconds() {
	return milliseconds;
    }

    public int getNanoseconds() {
	return nanoseconds;
    }

    public void set(long millis, int nanos) {
	normalise(millis, nanos);
    }

    public void set(HighResolutionTime time) {
	set(time.milliseconds, time.nanoseconds);
    }

    public int compareTo(HighResolutionTime time) {
	// Comparing milliseconds first is only valid because both values are normalised.
	if (milliseconds != time.milliseconds)
	    return milliseconds < time.milliseconds ? -1 : 1;
	return Integer.compare(nanoseconds, time.nanoseconds);
    }

    private void normalise(long millis, int nanos) {
	// floorDiv and floorMod make negative nanoseconds borrow from milliseconds: (10, -1) becomes
	// (9 ms, 999999 ns).
	milliseconds = millis + Math.floorDiv(nanos, 1000000);
	nanoseconds = Math.floorMod(nanos, 1000000);
    }
}
