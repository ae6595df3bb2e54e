/*
 * Unit tests checking that time values keep nanoseconds within one millisecond after arithmetic,
 * that a rational time splits its interval by its frequency, and that the realtime clock tracks
 * System.currentTimeMillis.
 */
package javax.realtime;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimeTest {

    @Test
    public void arithmeticKeepsNanosecondsNormalised() {
	AbsoluteTime t = new AbsoluteTime(1000, 900000);
	// add changes t in place and returns it: 1005 ms plus 1100000 ns carries to 1006 ms 100000 ns.
	assertSame(t, t.add(new RelativeTime(5, 200000)));
	assertEquals(1006, t.getMilliseconds());
	assertEquals(100000, t.getNanoseconds());
	RelativeTime d = t.subtract(new AbsoluteTime(1000, 200000));
	assertEquals(5, d.getMilliseconds());
	assertEquals(900000, d.getNanoseconds());
	// 10 ms minus 12.5 ms is -2.5 ms, expressed as -3 ms plus a non-negative 500000 ns.
	d = new AbsoluteTime(10, 0).subtract(new AbsoluteTime(12, 500000), new RelativeTime());
	assertEquals(-3, d.getMilliseconds());
	assertEquals(500000, d.getNanoseconds());
	assertTrue(new RelativeTime(4, 0).compareTo(new RelativeTime(3, 999999)) > 0);
	assertEquals(0, new RelativeTime(2, 1000000).compareTo(new RelativeTime(3, 0)));
    }

    @Test
    public void rationalTimeDividesItsInterval() {
	// Four arrivals in 10 ms give an interarrival time of 2.5 ms.
	RationalTime r = new RationalTime(4, 10, 0);
	RelativeTime i = r.getInterarrivalTime(null);
	assertEquals(2, i.getMilliseconds());
	assertEquals(500000, i.getNanoseconds());
	AbsoluteTime t = new AbsoluteTime(100, 0);
	r.addInterarrivalTo(t);
	assertEquals(102, t.getMilliseconds());
	assertEquals(500000, t.getNanoseconds());
	try {
	    new RationalTime(-1, new RelativeTime(10, 0));
	    fail();
	} catch (IllegalArgumentException expected) {
	}
    }

    @Test
    public void realtimeClockFollowsTheWallClock() {
	long before = System.currentTimeMillis();
	AbsoluteTime now = Clock.getRealtimeClock().getTime();
	long after = System.currentTimeMillis();
	assertTrue(now.getMilliseconds() >= before && now.getMilliseconds() <= after);
	RelativeTime ahead = new RelativeTime(50, 0);
	long due = ahead.absolute(null, null).getMilliseconds();
	assertTrue(due >= before + 50 && due <= System.currentTimeMillis() + 50);
	// A time one second past after is still more than 900 ms away from the clock's current time.
	assertTrue(new AbsoluteTime(after + 1000, 0).relative(null).getMilliseconds() > 900);
    }
}
