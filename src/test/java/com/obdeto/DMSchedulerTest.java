/*
 * JUnit tests of DMScheduler covering admission, priorities that descend from 266 as deadlines
 * grow, rollback of refused parameter changes and firing of threads and handlers. A further test
 * starts the Dispatcher and checks that its native thread exists.
 */
package com.obdeto;

import static org.junit.Assert.*;

import java.io.File;

import javax.realtime.AbsoluteTime;
import javax.realtime.AsyncEventHandler;
import javax.realtime.ImmortalMemory;
import javax.realtime.PeriodicParameters;
import javax.realtime.PriorityParameters;
import javax.realtime.RealtimeThread;
import javax.realtime.RelativeTime;

import org.junit.Test;

public class DMSchedulerTest {

    static PeriodicParameters periodic(long period, long cost, long deadline) {
	return new PeriodicParameters(new AbsoluteTime(), new RelativeTime(period, 0), new RelativeTime(cost, 0),
		new RelativeTime(deadline, 0), null, null);
    }

    /**
     * Despite its name, this never starts or joins the thread. setScheduler only enters it into
     * dm's set.
     */
    static RealtimeThread join(DMScheduler dm, long period, long cost, long deadline) {
	RealtimeThread t = new RealtimeThread();
	t.setScheduler(dm, null, periodic(period, cost, deadline), null, null);
	return t;
    }

    static int priority(RealtimeThread t) {
	return ((PriorityParameters) t.getSchedulingParameters()).getPriority();
    }

    @Test
    public void deadlineMonotonicAdmissionAndPriorities() throws Exception {
	DMScheduler dm = DMScheduler.instance();
	assertEquals("Deadline Monotonic", dm.getPolicyName());
	RealtimeThread b = join(dm, 200, 80, 200);
	// Although it is added after b, a gets the higher priority because its deadline is shorter.
	RealtimeThread a = join(dm, 100, 50, 100);
	assertTrue(dm.isFeasible());
	assertEquals(266, priority(a));
	assertEquals(265, priority(b));
	// c is still entered while the set becomes infeasible. Once b leaves, c takes b's place at
	// 265.
	RealtimeThread c = join(dm, 300, 10, 300);
	assertFalse(dm.isFeasible());
	b.removeFromFeasibility();
	assertTrue(dm.isFeasible());
	assertEquals(266, priority(a));
	assertEquals(265, priority(c));
	PeriodicParameters kept = periodic(400, 10, 400);
	// The accepted change is installed, and the set still has two members, so c is replaced rather
	// than added twice.
	assertTrue(dm.changeIfFeasible(c, kept, null));
	assertSame(kept, c.getReleaseParameters());
	assertEquals(2, dm.feasibleSet.size());
	// The refused change leaves c with kept and the set size unchanged.
	assertFalse(dm.changeIfFeasible(c, periodic(1000, 1, 150), null));
	assertSame(kept, c.getReleaseParameters());
	assertEquals(2, dm.feasibleSet.size());
	a.removeFromFeasibility();
	c.removeFromFeasibility();
	RealtimeThread relative = new RealtimeThread();
	// A RelativeTime start is accepted too. Alone in the set, this thread gets the top priority,
	// 266.
	relative.setScheduler(dm, null, new PeriodicParameters(new RelativeTime(0, 0), new RelativeTime(100, 0),
		new RelativeTime(10, 0), null, null, null), null, null);
	assertTrue(dm.isFeasible());
	assertEquals(266, priority(relative));
	relative.removeFromFeasibility();

	// A refused change of shared parameters is taken back by every thread that shares them.
	PeriodicParameters shared = periodic(100, 30, 100);
	RealtimeThread[] sharing = { new RealtimeThread(), new RealtimeThread(), new RealtimeThread() };
	for (int i = 0; i < 2; i++)
	    sharing[i].setScheduler(dm, null, shared, null, null);
	// Raising the shared cost to 45 ms is refused, and the shared object keeps its 30 ms.
	assertFalse(shared.setIfFeasible(new RelativeTime(100, 0), new RelativeTime(45, 0), new RelativeTime(100, 0)));
	assertEquals(30, shared.getCost().getMilliseconds());
	sharing[2].setScheduler(dm, null, periodic(100, 15, 100), null, null);
	assertTrue(dm.isFeasible());
	for (RealtimeThread t : sharing)
	    t.removeFromFeasibility();

	// A one-element array lets the anonymous runnable update the count. Its monitor guards the
	// count and carries the notify.
	final int[] runs = new int[1];
	Runnable count = new Runnable() {
	    public void run() {
		synchronized (runs) {
		    runs[0]++;
		    runs.notifyAll();
		}
	    }
	};
	// One thread and one handler each run count once, so exactly two runs are expected.
	dm.fireSchedulable(new RealtimeThread(null, null, null, null, null, count));
	dm.fireSchedulable(new AsyncEventHandler(null, periodic(500, 1, 500), null, null, null, count));
	synchronized (runs) {
	    // Waits at most 5 s in 100 ms slices, rechecking the count so that a missed notify cannot
	    // hang the test.
	    long end = System.currentTimeMillis() + 5000;
	    while (runs[0] < 2 && System.currentTimeMillis() < end)
		runs.wait(100);
	}
	assertEquals(2, runs[0]);
    }

    @Test
    public void admissionCountsTheNewThreadAndKeepsEqualDeadlines() {
	DMScheduler dm = DMScheduler.instance();
	// The scheduler instance is shared between tests, so sizes are checked relative to this
	// starting count.
	int admitted = dm.feasibleSet.size();
	RealtimeThread[] set = { join(dm, 100, 10, 40), join(dm, 200, 20, 120), join(dm, 400, 40, 300) };
	assertTrue(dm.isFeasible());
	RealtimeThread over = join(dm, 50, 45, 50);
	assertFalse(dm.isFeasible());
	// queued is entered while over keeps the set infeasible, and it stays after over leaves.
	RealtimeThread queued = join(dm, 1000, 10, 1000);
	over.removeFromFeasibility();
	RealtimeThread equal = join(dm, 300, 15, 120);
	assertTrue(dm.isFeasible());
	// Five added: the three in set, queued and equal. over has been removed.
	assertEquals(admitted + 5, dm.feasibleSet.size());
	// equal shares set[1]'s 120 ms deadline and is placed just below it, above set[2] with 300 ms.
	assertEquals(priority(set[1]) - 1, priority(equal));
	assertEquals(priority(equal) - 1, priority(set[2]));
	for (RealtimeThread t : new RealtimeThread[] { set[0], set[1], set[2], queued, equal })
	    t.removeFromFeasibility();
	// 257 threads with deadlines from 1000 to 1256 are all admitted. Only the first and last
	// priorities are compared.
	RealtimeThread[] many = new RealtimeThread[257];
	for (int i = 0; i < many.length; i++)
	    many[i] = join(dm, 100000, 1, 1000 + i);
	assertTrue(dm.isFeasible());
	assertTrue(priority(many[0]) > priority(many[256]));
	for (RealtimeThread t : many)
	    t.removeFromFeasibility();
    }

    @Test
    public void dispatcherRunsOnItsOwnThread() throws Exception {
	final Exception[] failure = new Exception[1];
	// run cannot throw checked exceptions, so any failure is captured in the array and asserted
	// afterwards.
	ImmortalMemory.instance().executeInArea(new Runnable() {
	    public void run() {
		try {
		    Dispatcher.startDispatcher();
		} catch (Exception e) {
		    failure[0] = e;
		}
	    }
	});
	assertNull(failure[0]);
	assertTrue(Dispatcher.isStarted());
	int pid = Dispatcher.getPID();
	assertTrue(pid > 0);
	// The Linux /proc task directory shows that the pid is a thread of this process.
	assertTrue(new File("/proc/self/task/" + pid).exists());
	try {
	    // A second start must throw IllegalDispatcherStateException.
	    Dispatcher.startDispatcher();
	    fail();
	} catch (IllegalDispatcherStateException expected) {
	}
    }
}
