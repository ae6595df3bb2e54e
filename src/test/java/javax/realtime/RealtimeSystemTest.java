/*
 * Tests per-object and default monitor control, the limit and count of concurrent locks, the
 * garbage collector's latency, replacing the security manager, and its physical range checks.
 */
package javax.realtime;

import static org.junit.Assert.*;

import org.junit.Test;

public class RealtimeSystemTest {

    @Test
    public void monitorControlPerObjectAndByDefault() {
	Object guarded = new Object();
	MonitorControl.setMonitorControl(guarded, new PriorityCeilingEmulation(30));
	assertEquals(30, ((PriorityCeilingEmulation) MonitorControl.getMonitorControl(guarded)).getDefaultCeiling());
	assertTrue(MonitorControl.getMonitorControl(new Object()) instanceof PriorityInheritance);
	MonitorControl.setMonitorControl(null, new PriorityCeilingEmulation(5));
	MonitorControl.setMonitorControl(new PriorityCeilingEmulation(40));
	// The calls with a null object or a null policy change nothing: the default stays 40 and the
	// guarded object keeps 30.
	MonitorControl.setMonitorControl((MonitorControl) null);
	try {
	    assertEquals(40, ((PriorityCeilingEmulation) MonitorControl.getMonitorControl(new Object())).getDefaultCeiling());
	    assertEquals(30, ((PriorityCeilingEmulation) MonitorControl.getMonitorControl(guarded)).getDefaultCeiling());
	} finally {
	    // Restores priority inheritance as the default so later tests see it.
	    MonitorControl.setMonitorControl(new PriorityInheritance());
	}
	assertTrue(MonitorControl.getMonitorControl() instanceof PriorityInheritance);
    }

    @Test
    public void systemQueries() {
	RealtimeSystem.setMaximumConcurrentLocks(12);
	assertEquals(12, RealtimeSystem.getMaximumConcurrentLocks());
	RealtimeSystem.setMaximumConcurrentLocks(20, false);
	RealtimeSystem.setMaximumConcurrentLocks(-1, true);
	// Neither the call with false nor the one with -1 changes the limit, so 12 remains.
	assertEquals(12, RealtimeSystem.getMaximumConcurrentLocks());
	RealtimeSystem.setMaximumConcurrentLocks(20, true);
	assertEquals(20, RealtimeSystem.getMaximumConcurrentLocks());

	Object outer = new Object(), inner = new Object();
	int outside = RealtimeSystem.getConcurrentLocksUsed();
	synchronized (outer) {
	    synchronized (inner) {
		// Holding two nested monitors must raise the count by at least two.
		assertTrue(RealtimeSystem.getConcurrentLocksUsed() >= outside + 2);
	    }
	}

	System.gc();
	assertTrue(RealtimeSystem.currentGC().getPreemptionLatency().getMilliseconds() >= 0);

	RealtimeSecurity original = RealtimeSystem.getSecurityManager();
	RealtimeSecurity other = new RealtimeSecurity();
	RealtimeSystem.setSecurityManager(other);
	assertSame(other, RealtimeSystem.getSecurityManager());
	RealtimeSystem.setSecurityManager(original);
	// An address at 64 MiB is allowed and one at 2^50 is refused.
	original.checkAccessPhysicalRange(64L << 20, 4096);
	try {
	    original.checkAccessPhysicalRange(1L << 50, 4096);
	    fail();
	} catch (SecurityException expected) {
	}
    }
}
