/*
 * Tests realtime thread creation and its parameters, admission by the priority scheduler while
 * utilisation fits, and sleeping. runIn is also used by the other realtime test classes. It starts
 * the thread, waits up to 10 s, and rethrows anything the thread let escape, so an assertion
 * inside thread logic fails the calling test.
 */
package javax.realtime;

import static org.junit.Assert.*;

import org.junit.Test;

public class RealtimeThreadTest {

    /** Runs logic in a started realtime thread and rethrows what it threw. */
    static void runIn(RealtimeThread t) throws Throwable {
	final Throwable[] failure = new Throwable[1];
	// The handler is set before start so that it catches whatever the thread throws.
	t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	    public void uncaughtException(Thread th, Throwable e) {
		failure[0] = e;
	    }
	});
	t.start();
	t.join(10000);
	assertFalse("thread still running", t.isAlive());
	if (failure[0] != null)
	    throw failure[0];
    }

    static RealtimeThread thread(SchedulingParameters sp, Runnable logic) {
	return new RealtimeThread(sp, null, null, null, null, logic);
    }

    @Test
    public void logicRunsInTheThreadWithItsParameters() throws Throwable {
	final ImportanceParameters given = new ImportanceParameters(20, 3);
	final RealtimeThread[] t = new RealtimeThread[1];
	final Object[] seen = new Object[3];
	t[0] = thread(given, new Runnable() {
	    public void run() {
		seen[0] = RealtimeThread.currentRealtimeThread();
		seen[1] = RealtimeThread.currentRealtimeThread().getSchedulingParameters();
		// A thread made inside another takes a copy of the creator's scheduling parameters: equal
		// values, a different object.
		seen[2] = new RealtimeThread().getSchedulingParameters();
	    }
	});
	runIn(t[0]);
	assertSame(t[0], seen[0]);
	assertSame(given, seen[1]);
	ImportanceParameters copy = (ImportanceParameters) seen[2];
	assertNotSame(given, copy);
	assertEquals(20, copy.getPriority());
	assertEquals(3, copy.getImportance());
	assertEquals(PriorityScheduler.instance().getNormPriority(),
		((PriorityParameters) new RealtimeThread().getSchedulingParameters()).getPriority());
	try {
	    // The JUnit thread is not a realtime thread, so the cast inside currentRealtimeThread
	    // fails.
	    RealtimeThread.currentRealtimeThread();
	    fail();
	} catch (ClassCastException expected) {
	}
    }

    static PeriodicParameters load(int costMillis) {
	// Period 100 ms, so the load is cost divided by 100; for example 40 gives 0.4.
	return new PeriodicParameters(null, new RelativeTime(100, 0), new RelativeTime(costMillis, 0), null, null, null);
    }

    @Test
    public void prioritySchedulerAdmitsWhileUtilisationFits() {
	RealtimeThread a = new RealtimeThread(null, load(40));
	RealtimeThread b = new RealtimeThread(null, load(40));
	RealtimeThread c = new RealtimeThread(null, load(40));
	PriorityScheduler s = PriorityScheduler.instance();
	try {
	    assertTrue(a.addIfFeasible());
	    assertTrue(b.addIfFeasible());
	    PeriodicParameters shared = (PeriodicParameters) b.getReleaseParameters();
	    // Raising b's shared cost to 90 would give 0.4 + 0.9 = 1.3, so it is refused and the cost
	    // stays 40.
	    assertFalse(shared.setIfFeasible(new RelativeTime(100, 0), new RelativeTime(90, 0), null));
	    assertEquals(40, shared.getCost().getMilliseconds());
	    // a and b already take 0.8, and c would bring it to 1.2.
	    assertFalse(c.addIfFeasible());
	    assertFalse(s.inFeasibility(c));
	    try {
		// An admitted thread may not swap its release parameters directly.
		a.setReleaseParameters(load(10));
		fail();
	    } catch (IllegalThreadStateException expected) {
	    }
	    PeriodicParameters smaller = load(10);
	    assertTrue(a.setReleaseParametersIfFeasible(smaller));
	    assertSame(smaller, a.getReleaseParameters());
	    // A load of 10 gives 0.1 + 0.4 = 0.5 and is accepted, while 70 gives 1.1 and is refused,
	    // keeping the old parameters.
	    assertFalse(a.setReleaseParametersIfFeasible(load(70)));
	    assertSame(smaller, a.getReleaseParameters());
	    PriorityParameters p = new PriorityParameters(30);
	    assertTrue(a.setSchedulingParametersIfFeasible(p));
	    assertSame(p, a.getSchedulingParameters());
	    assertTrue(s.inFeasibility(a));
	    assertTrue(b.removeFromFeasibility());
	    // With b removed, c's 0.4 fits beside a's 0.1.
	    assertTrue(c.addIfFeasible());
	    MemoryParameters memory = new MemoryParameters(MemoryParameters.NO_MAX, MemoryParameters.NO_MAX);
	    c.setScheduler(s, null, load(10), memory, null);
	    assertSame(memory, c.getMemoryParameters());
	} finally {
	    // Removes all three so their admitted load does not affect other tests.
	    a.removeFromFeasibility();
	    b.removeFromFeasibility();
	    c.removeFromFeasibility();
	}
    }

    @Test
    public void sleepWaitsAndInterruptEndsIt() throws Throwable {
	long plain = System.nanoTime();
	// Sleeping also works from the plain JUnit thread.
	RealtimeThread.sleep(new RelativeTime(30, 0));
	assertTrue(System.nanoTime() - plain >= 30000000L);
	runIn(thread(null, new Runnable() {
	    public void run() {
		try {
		    long start = System.nanoTime();
		    RealtimeThread.sleep(new RelativeTime(50, 0));
		    assertTrue(System.nanoTime() - start >= 50000000L);
		    AbsoluteTime until = Clock.getRealtimeClock().getTime().add(60, 0);
		    RealtimeThread.sleep(until);
		    assertTrue(System.currentTimeMillis() >= until.getMilliseconds());
		    // An absolute time in the past and a zero relative time must return without throwing.
		    RealtimeThread.sleep(new AbsoluteTime(System.currentTimeMillis() - 1000, 0));
		    RealtimeThread.sleep(new RelativeTime(0, 0));
		} catch (InterruptedException e) {
		    throw new AssertionError(e);
		}
	    }
	}));
	final boolean[] interrupted = new boolean[1];
	RealtimeThread sleeper = thread(null, new Runnable() {
	    public void run() {
		try {
		    RealtimeThread.sleep(new RelativeTime(10000, 0));
		} catch (InterruptedException e) {
		    interrupted[0] = true;
		}
	    }
	});
	sleeper.start();
	// The 100 ms pause lets the sleeper enter its 10 s sleep before it is interrupted.
	Thread.sleep(100);
	sleeper.interrupt();
	sleeper.join(5000);
	assertTrue(interrupted[0]);
    }
}
