/*
 * Checks two things the realtime tests rely on: that the current security manager allows physical
 * memory access, and what a thread reads back after naming itself through RK, in a realtime thread
 * and in a plain Java thread.
 */
package com.obdeto;

import static org.junit.Assert.*;

import javax.realtime.RealtimeSystem;
import javax.realtime.RealtimeThread;

import org.junit.Test;

public class DeviceStandInTest {

    @Test
    public void physicalMemoryIsAccessible() {
	RealtimeSystem.getSecurityManager().checkAccessPhysical();
    }

    @Test
    public void threadsNameThemselvesInTheResourceKernel() throws Exception {
	final String[] seen = new String[2];
	RealtimeThread t = new RealtimeThread(null, null, null, null, null, new Runnable() {
	    public void run() {
		RK.setSelfThreadName("worker");
		seen[0] = RK.getSelfThreadName();
		seen[1] = Thread.currentThread().getName();
	    }
	});
	t.start();
	t.join();
	// In the realtime thread the read-back is expected to carry a prefix while the Java thread
	// name stays as set; the plain thread below expects no prefix.
	assertEquals("JR.worker", seen[0]);
	assertEquals("worker", seen[1]);
	Thread plain = new Thread() {
	    public void run() {
		RK.setSelfThreadName("worker");
		seen[0] = RK.getSelfThreadName();
	    }
	};
	plain.start();
	plain.join();
	assertEquals("worker", seen[0]);
    }
}
