/*
 * Exercises asynchronous events, their handlers, one-shot and periodic timers and POSIX signal
 * handlers. Recorder is the shared probe: each handler run appends its thread and time under the
 * Recorder's monitor and wakes waiters. Tests fire events and then block in awaitRuns with a
 * deadline instead of sleeping a fixed time. A fixed sleep is used only to show that no further
 * run arrives. The checks cover handlers running in realtime threads, parameters taken from the
 * creating thread or set with setScheduler, one run at a time for a handler fired again, and
 * timers that never fire early.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AsyncEventTest {

    /** Counts the runs of its logic and the threads they ran in. */
    static class Recorder implements Runnable {
	/**
	 * threads and times grow together, one entry per run, so the same index in both describes the
	 * same run.
	 */
	final List<Thread> threads = new ArrayList<Thread>();
	final List<Long> times = new ArrayList<Long>();

	public synchronized void run() {
	    threads.add(Thread.currentThread());
	    times.add(System.currentTimeMillis());
	    // Wakes any awaitRuns caller so it rechecks the count.
	    notifyAll();
	}

	/**
	 * Returns as soon as n runs are recorded or the deadline passes, so callers assert on the
	 * returned count; for example awaitRuns(3, 5000) returns 3 once the third run lands, or a
	 * smaller count after 5 s.
	 */
	synchronized int awaitRuns(int n, long millis) throws InterruptedException {
	    long end = System.currentTimeMillis() + millis;
	    while (threads.size() < n && System.currentTimeMillis() < end)
		wait(Math.max(1, end - System.currentTimeMillis()));
	    return threads.size();
	}
    }

    @Test
    public void eachFireRunsTheHandlerInARealtimeThread() throws Throwable {
	AsyncEvent event = new AsyncEvent();
	Recorder r = new Recorder();
	AsyncEventHandler h = new AsyncEventHandler(r);
	event.addHandler(h);
	event.fire();
	event.fire();
	event.fire();
	// Three fires made before any run finishes must give three runs, so pending fires are counted
	// and not merged into one.
	assertEquals(3, r.awaitRuns(3, 5000));
	assertTrue(r.threads.get(0) instanceof RealtimeThread);
	event.removeHandler(h);
	// After removeHandler this fire must reach no handler; the sleep and the check that r stays at
	// 3 below prove it.
	event.fire();
	Recorder other = new Recorder();
	event.setHandler(new AsyncEventHandler(other));
	event.fire();
	assertEquals(1, other.awaitRuns(1, 5000));
	Thread.sleep(100);
	assertEquals(3, r.threads.size());
	final Recorder byRealtime = new Recorder();
	final AsyncEventHandler[] made = new AsyncEventHandler[1];
	// The handler is built inside a realtime thread at priority 30, and the thread that later runs
	// it must report priority 30.
	RealtimeThreadTest.runIn(RealtimeThreadTest.thread(new PriorityParameters(30), new Runnable() {
	    public void run() {
		made[0] = new AsyncEventHandler(byRealtime);
	    }
	}));
	event.setHandler(made[0]);
	event.fire();
	assertEquals(1, byRealtime.awaitRuns(1, 5000));
	RealtimeThread ran = (RealtimeThread) byRealtime.threads.get(0);
	assertEquals(30, ((PriorityParameters) ran.getSchedulingParameters()).getPriority());
	MemoryParameters memory = new MemoryParameters(MemoryParameters.NO_MAX, MemoryParameters.NO_MAX);
	ProcessingGroupParameters group = new ProcessingGroupParameters(null, new RelativeTime(100, 0),
		new RelativeTime(1, 0), null, null, null);
	// The memory and processing group parameters given here must be the very objects that the
	// thread running the next fire reports.
	made[0].setScheduler(PriorityScheduler.instance(), new PriorityParameters(25), null, memory, group);
	made[0].removeFromFeasibility();
	event.fire();
	assertEquals(2, byRealtime.awaitRuns(2, 5000));
	ran = (RealtimeThread) byRealtime.threads.get(1);
	assertSame(memory, ran.getMemoryParameters());
	assertSame(group, ran.getProcessingGroupParameters());

	// A fire that comes just after the last pending one was taken runs after the running one.
	final int[] active = new int[2];
	final AsyncEvent again = new AsyncEvent();
	final Recorder turns = new Recorder();
	again.addHandler(new AsyncEventHandler(new Runnable() {
	    public void run() {
		synchronized (active) {
		    // active[0] counts runs in progress and active[1] keeps the highest count seen; a peak
		    // of 1 proves that two runs never overlap.
		    active[1] = Math.max(active[1], ++active[0]);
		}
		turns.run();
		try {
		    Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		synchronized (active) {
		    active[0]--;
		}
	    }
	}) {
	    boolean refired;

	    // Fires once more exactly when the last pending fire is taken, that is when the count is
	    // 1; refired limits this to a single extra fire.
	    protected synchronized int getAndDecrementPendingFireCount() {
		int count = super.getAndDecrementPendingFireCount();
		if (count == 1 && !refired) {
		    refired = true;
		    again.fire();
		}
		return count;
	    }
	});
	again.fire();
	// The explicit fire plus the injected one must give two runs, and a later plain fire gives a
	// third.
	assertEquals(2, turns.awaitRuns(2, 5000));
	again.fire();
	assertEquals(3, turns.awaitRuns(3, 5000));
	Thread.sleep(100);
	assertEquals(1, active[1]);
    }

    @Test
    public void boundHandlerRunsEveryFireOnItsOwnThread() throws Exception {
	final Recorder r = new Recorder();
	AsyncEvent event = new AsyncEvent();
	event.addHandler(new BoundAsyncEventHandler() {
	    public void handleAsyncEvent() {
		r.run();
	    }
	});
	for (int i = 0; i < 3; i++)
	    event.fire();
	assertEquals(3, r.awaitRuns(3, 5000));
	assertTrue(r.threads.get(0) instanceof RealtimeThread);
	// The first and third runs share one thread object, so a bound handler reuses its thread for
	// every fire.
	assertSame(r.threads.get(0), r.threads.get(2));
    }

    @Test
    public void oneShotTimersFireOnceNotBeforeTheirTime() throws Exception {
	Recorder absolute = new Recorder();
	long due = System.currentTimeMillis() + 100;
	// Three one-shot timers: an absolute one 100 ms ahead, a relative one of 80 ms, and one moved
	// from 60 s to 50 ms by reschedule; all three must run within 5 s.
	new OneShotTimer(new AbsoluteTime(due, 0), new AsyncEventHandler(absolute)).start();
	Recorder relative = new Recorder();
	long start = System.currentTimeMillis();
	new OneShotTimer(new RelativeTime(80, 0), new AsyncEventHandler(relative)).start();
	Recorder moved = new Recorder();
	OneShotTimer late = new OneShotTimer(new RelativeTime(60000, 0), new AsyncEventHandler(moved));
	late.start();
	late.reschedule(new RelativeTime(50, 0));
	assertEquals(1, absolute.awaitRuns(1, 5000));
	assertEquals(1, relative.awaitRuns(1, 5000));
	assertEquals(1, moved.awaitRuns(1, 5000));
	assertTrue(absolute.times.get(0) >= due);
	assertTrue(relative.times.get(0) >= start + 80);
	// After another 200 ms each timer still has exactly one run, so a one-shot timer fires only
	// once.
	Thread.sleep(200);
	assertEquals(1, absolute.threads.size());
	assertEquals(1, relative.threads.size());
	Recorder woken = new Recorder();
	OneShotTimer early = new OneShotTimer(new RelativeTime(300, 0), new AsyncEventHandler(woken));
	long set = System.currentTimeMillis();
	early.start();
	Thread.sleep(50);
	// A notifyAll on waitLock 50 ms into a 300 ms timer must not make it fire early; its run still
	// comes at least 300 ms after start.
	synchronized (early.waitLock) {
	    early.waitLock.notifyAll();
	}
	assertEquals(1, woken.awaitRuns(1, 5000));
	assertTrue(woken.times.get(0) >= set + 300);
	Recorder off = new Recorder();
	final OneShotTimer disabled = new OneShotTimer(new RelativeTime(100, 0), new AsyncEventHandler(off));
	disabled.start();
	Thread.sleep(20);
	// The timer is disabled 20 ms into its 100 ms delay, so nothing may run even after the
	// original due time has passed.
	disabled.disable();
	Thread.sleep(200);
	assertEquals(0, off.threads.size());
	long cpu = cpuNanos();
	// Rescheduling the disabled timer from another thread must return within 1 s and must not
	// busy-wait: across all threads, the next 200 ms may use less than 100 ms (1e8 ns) of CPU.
	Thread rescheduler = new Thread(() -> disabled.reschedule(new RelativeTime(50, 0)));
	rescheduler.start();
	rescheduler.join(1000);
	assertFalse(rescheduler.isAlive());
	Thread.sleep(200);
	assertTrue(cpuNanos() - cpu < 100000000L);
	assertEquals(0, off.threads.size());
	// Enabling the timer again lets the rescheduled 50 ms delay fire once.
	disabled.enable();
	assertEquals(1, off.awaitRuns(1, 5000));
    }

    /** The processor time that all live threads have used. */
    static long cpuNanos() {
	ThreadMXBean bean = ManagementFactory.getThreadMXBean();
	long sum = 0;
	for (long id : bean.getAllThreadIds())
	    sum += Math.max(0, bean.getThreadCpuTime(id));
	return sum;
    }

    @Test
    public void periodicTimerFiresEveryIntervalWhileEnabled() throws Exception {
	Recorder r = new Recorder();
	AbsoluteTime start = Clock.getRealtimeClock().getTime().add(20, 0);
	PeriodicTimer timer = new PeriodicTimer(start, new RelativeTime(40, 0), new AsyncEventHandler(r));
	// The timer's fire time is expected to be one 40 ms interval after its start.
	assertEquals(start.getMilliseconds() + 40, timer.getFireTime().getMilliseconds());
	PeriodicParameters p = (PeriodicParameters) timer.createReleaseParameters();
	assertSame(start, p.getStart());
	assertEquals(40, p.getPeriod().getMilliseconds());
	assertEquals(40, p.getDeadline().getMilliseconds());
	assertEquals(0, p.getCost().getMilliseconds());
	timer.start();
	Thread.sleep(20 + 400);
	int fired = r.threads.size();
	// About 400 ms of 40 ms intervals gives roughly ten fires; the range 7 to 12 allows for
	// jitter.
	assertTrue("fired " + fired, fired >= 7 && fired <= 12);
	timer.disable();
	// The 100 ms pause lets runs already under way finish before the snapshot, and no new run may
	// appear during the next 200 ms.
	Thread.sleep(100);
	fired = r.threads.size();
	Thread.sleep(200);
	assertEquals(fired, r.threads.size());
	timer.enable();
	// After enable, at least two further runs must follow.
	assertTrue(r.awaitRuns(fired + 2, 5000) >= fired + 2);
	timer.disable();
    }

    @Test
    public void posixSignalFiresItsHandler() throws Exception {
	Recorder r = new Recorder();
	AsyncEventHandler h = new AsyncEventHandler(r);
	POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGUSR1, h);
	POSIXSignalHandler.addHandler(38, h);
	// Removing a handler from signal 0, where it was never added, must not throw.
	POSIXSignalHandler.removeHandler(0, h);
	kill("-USR1");
	// h is added on SIGUSR1 and on signal 38, yet one SIGUSR1 yields exactly one run.
	assertEquals(1, r.awaitRuns(1, 5000));
	POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGUSR1, h);
	kill("-USR1");
	Thread.sleep(300);
	assertEquals(1, r.threads.size());
    }

    static void kill(String signal) throws Exception {
	String pid = Long.toString(ProcessHandle.current().pid());
	// kill exits with 0 when the signal was sent to this JVM's own process id.
	assertEquals(0, new ProcessBuilder("kill", signal, pid).start().waitFor());
    }
}
