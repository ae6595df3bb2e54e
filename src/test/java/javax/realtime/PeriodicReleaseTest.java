/*
 * Tests periodic release through waitForNextPeriod: spacing between releases, reporting an overrun
 * by returning false, absolute and relative start times, a deadline-miss handler that runs once
 * per miss, and a missed thread that stays waiting until schedulePeriodic. periodic builds
 * parameters that start now with a 1 ms cost. Miss handlers that call schedulePeriodic let the
 * late thread go on. runIn rethrows assertions made inside the threads.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PeriodicReleaseTest {

    static PeriodicParameters periodic(long period, long deadline, AsyncEventHandler miss) {
	// Starts now with a 1 ms cost and the given period and deadline, no overrun handler and the
	// given miss handler.
	return new PeriodicParameters(Clock.getRealtimeClock().getTime(), new RelativeTime(period, 0),
		new RelativeTime(1, 0), new RelativeTime(deadline, 0), null, miss);
    }

    @Test
    public void releasesComeOnePeriodApartAndAnOverrunIsReported() throws Throwable {
	final List<Long> releases = new ArrayList<Long>();
	final List<Boolean> results = new ArrayList<Boolean>();
	// A null start leaves the first release to follow from when the thread starts.
	PeriodicParameters noStart = new PeriodicParameters(null, new RelativeTime(50, 0), new RelativeTime(1, 0), null,
		null, null);
	ProcessingGroupParameters group = new ProcessingGroupParameters(null, new RelativeTime(50, 0),
		new RelativeTime(1, 0), null, null, null);
	RealtimeThread t = new RealtimeThread(null, noStart, null, null, group, new Runnable() {
	    public void run() {
		RealtimeThread self = RealtimeThread.currentRealtimeThread();
		for (int i = 0; i < 5; i++) {
		    results.add(self.waitForNextPeriod());
		    releases.add(System.nanoTime());
		}
		try {
		    // Sleeping 130 ms overruns the 50 ms period, so the next call must return false, and
		    // by the fourth call after it releases are on time again.
		    Thread.sleep(130);
		} catch (InterruptedException e) {
		}
		results.add(self.waitForNextPeriod());
		for (int i = 0; i < 3; i++)
		    results.add(self.waitForNextPeriod());
	    }
	});
	RealtimeThreadTest.runIn(t);
	for (int i = 0; i < 5; i++)
	    assertTrue(results.get(i));
	// Average gap over the four intervals in milliseconds; it must fall between 40 and 62.5 ms,
	// that is 0.8 to 1.25 of the 50 ms period.
	double spacing = (releases.get(4) - releases.get(0)) / 4 / 1e6;
	assertTrue("spacing " + spacing, spacing / 50 > 0.8 && spacing / 50 < 1.25);
	assertFalse(results.get(5));
	assertTrue(results.get(8));
	final AbsoluteTime later = Clock.getRealtimeClock().getTime().add(250, 0);
	final long[] first = new long[1];
	RealtimeThreadTest.runIn(new RealtimeThread(null, new PeriodicParameters(later, new RelativeTime(100, 0),
		new RelativeTime(1, 0), null, null, null), null, null, null, new Runnable() {
		    public void run() {
			RealtimeThread.currentRealtimeThread().waitForNextPeriod();
			first[0] = System.currentTimeMillis();
		    }
		}));
	// An absolute start 250 ms ahead means the first release cannot come before that time.
	assertTrue(first[0] >= later.getMilliseconds());
	final boolean[] onTime = new boolean[1];
	long made = System.currentTimeMillis();
	RealtimeThreadTest.runIn(new RealtimeThread(null, new PeriodicParameters(new RelativeTime(100, 0),
		new RelativeTime(100, 0), new RelativeTime(1, 0), null, null, null), null, null, null, new Runnable() {
		    public void run() {
			onTime[0] = RealtimeThread.currentRealtimeThread().waitForNextPeriod();
			first[0] = System.currentTimeMillis();
		    }
		}));
	assertTrue(onTime[0]);
	// A relative start of 100 ms delays the first release by at least 100 ms after construction,
	// and the release still counts as on time.
	assertTrue(first[0] >= made + 100);
    }

    @Test
    public void oneMissRunsTheHandlerOnceAndOnlyWhileTheThreadRuns() throws Throwable {
	final List<Long> handled = new ArrayList<Long>();
	final RealtimeThread[] t = new RealtimeThread[1];
	AsyncEventHandler handler = new AsyncEventHandler(new Runnable() {
	    public void run() {
		synchronized (handled) {
		    handled.add(System.currentTimeMillis());
		}
		// Releases the late thread again so its loop can finish.
		t[0].schedulePeriodic();
	    }
	});
	AbsoluteTime start = Clock.getRealtimeClock().getTime();
	final List<Boolean> results = new ArrayList<Boolean>();
	final long[] afterMiss = new long[1];
	// Period 100 ms, cost 10 ms, deadline 30 ms; the 80 ms sleep after the first release misses
	// the deadline, so the second call returns false and the handler runs once, at least 130 ms
	// after start.
	t[0] = new RealtimeThread(null, new PeriodicParameters(start, new RelativeTime(100, 0), new RelativeTime(10, 0),
		new RelativeTime(30, 0), null, handler)) {
		    public void run() {
			for (int i = 0; i < 4; i++) {
			    results.add(waitForNextPeriod());
			    afterMiss[0] = i == 1 ? System.currentTimeMillis() : afterMiss[0];
			    try {
				Thread.sleep(i == 0 ? 80 : 0);
			    } catch (InterruptedException e) {
			    }
			}
		    }
		};
	RealtimeThreadTest.runIn(t[0]);
	// The 250 ms wait gives time for a second miss, and the handler count must still be 1.
	Thread.sleep(250);
	assertEquals(Arrays.asList(true, false, true, true), results);
	assertEquals(1, handled.size());
	assertTrue(handled.get(0) >= start.getMilliseconds() + 130);
	assertTrue(afterMiss[0] < start.getMilliseconds() + 250);
    }

    @Test
    public void aThreadThatMeetsItsDeadlinesAfterALaterStartRunsNoHandler() throws Throwable {
	final int[] handled = new int[1];
	final RealtimeThread[] t = new RealtimeThread[1];
	AsyncEventHandler handler = new AsyncEventHandler(new Runnable() {
	    public void run() {
		handled[0]++;
		t[0].schedulePeriodic();
	    }
	});
	// The first release is 240 ms ahead, and 30 ms of work against a 50 ms deadline meets every
	// deadline, so no handler runs.
	t[0] = new RealtimeThread(null, new PeriodicParameters(Clock.getRealtimeClock().getTime().add(240, 0),
		new RelativeTime(100, 0), new RelativeTime(10, 0), new RelativeTime(50, 0), null, handler), null, null,
		null, new Runnable() {
		    public void run() {
			for (int i = 0; i < 3; i++) {
			    assertTrue(RealtimeThread.currentRealtimeThread().waitForNextPeriod());
			    try {
				Thread.sleep(30);
			    } catch (InterruptedException e) {
			    }
			}
		    }
		});
	RealtimeThreadTest.runIn(t[0]);
	try {
	    // A thread that has already run to its end cannot be started again.
	    t[0].start();
	    fail();
	} catch (IllegalThreadStateException expected) {
	}
	Thread.sleep(200);
	assertEquals(0, handled[0]);
    }

    @Test
    public void missHandlerRunsAndTheLateThreadWaitsForSchedulePeriodic() throws Throwable {
	final int[] misses = new int[1];
	AsyncEventHandler handler = new AsyncEventHandler(new Runnable() {
	    public void run() {
		synchronized (misses) {
		    misses[0]++;
		    misses.notifyAll();
		}
	    }
	});
	final boolean[] result = new boolean[2];
	// Sleeping 70 ms against a 40 ms deadline misses it. This handler does not call
	// schedulePeriodic, so the thread stays WAITING until the test does.
	final RealtimeThread t = new RealtimeThread(null, periodic(100, 40, handler), null, null, null, new Runnable() {
	    public void run() {
		RealtimeThread self = RealtimeThread.currentRealtimeThread();
		try {
		    Thread.sleep(70);
		} catch (InterruptedException e) {
		}
		result[0] = self.waitForNextPeriod();
		self.deschedulePeriodic();
		result[1] = self.waitForNextPeriod();
	    }
	});
	t.start();
	synchronized (misses) {
	    while (misses[0] == 0)
		misses.wait(5000);
	}
	assertTrue(misses[0] > 0);
	Thread.sleep(200);
	assertEquals(Thread.State.WAITING, t.getState());
	// The first schedulePeriodic ends the first wait with false. deschedulePeriodic then makes the
	// second wait block again, so a second schedulePeriodic is needed for the thread to finish.
	t.schedulePeriodic();
	Thread.sleep(200);
	assertEquals(Thread.State.WAITING, t.getState());
	assertFalse(result[0]);
	t.schedulePeriodic();
	t.join(1000);
	assertFalse(t.isAlive());
    }

    @Test(expected = IllegalThreadStateException.class)
    public void waitForNextPeriodNeedsPeriodicParameters() {
	// A realtime thread with no periodic release parameters cannot wait for a period.
	new RealtimeThread().waitForNextPeriod();
    }
}
