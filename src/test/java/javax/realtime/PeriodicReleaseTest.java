package javax.realtime;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PeriodicReleaseTest {

    static PeriodicParameters periodic(long period, long deadline, AsyncEventHandler miss) {
	return new PeriodicParameters(Clock.getRealtimeClock().getTime(), new RelativeTime(period, 0),
		new RelativeTime(1, 0), new RelativeTime(deadline, 0), null, miss);
    }

    @Test
    public void releasesComeOnePeriodApartAndAnOverrunIsReported() throws Throwable {
	final List<Long> releases = new ArrayList<Long>();
	final List<Boolean> results = new ArrayList<Boolean>();
	RealtimeThread t = new RealtimeThread(null, periodic(50, 50, null), null, null, null, new Runnable() {
	    public void run() {
		RealtimeThread self = RealtimeThread.currentRealtimeThread();
		for (int i = 0; i < 5; i++) {
		    results.add(self.waitForNextPeriod());
		    releases.add(System.nanoTime());
		}
		try {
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
	double spacing = (releases.get(4) - releases.get(0)) / 4 / 1e6;
	assertTrue("spacing " + spacing, spacing / 50 > 0.8 && spacing / 50 < 1.25);
	assertFalse(results.get(5));
	assertTrue(results.get(8));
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
	t.schedulePeriodic();
	Thread.sleep(200);
	assertEquals(Thread.State.WAITING, t.getState());
	assertFalse(result[0]);
	// A late second release adds blockings of its own, each cancelled by one call.
	for (int i = 0; i < 25 && t.isAlive(); i++) {
	    t.schedulePeriodic();
	    t.join(200);
	}
	assertFalse(t.isAlive());
    }

    @Test(expected = IllegalThreadStateException.class)
    public void waitForNextPeriodNeedsPeriodicParameters() {
	new RealtimeThread().waitForNextPeriod();
    }
}
