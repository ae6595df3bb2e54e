/*
 * Checks memory areas: heap and immortal memory keep the objects made in them, scoped LTMemory is
 * emptied when the last thread leaves, no-heap threads refuse heap-allocated objects, and
 * MemoryParameters limit a thread's allocation. Allocation is the probe. Run inside an area, it
 * allocates a byte array and records the array's area and the watched area's consumption at that
 * moment. This captures scoped usage before the scope is reclaimed. thread and inImmortal shorten
 * setup, and inImmortal turns the checked InaccessibleAreaException into an AssertionError so it
 * can be called from a Runnable.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class MemoryAreaTest {

    static RealtimeThread thread(MemoryParameters mp, MemoryArea area, Runnable logic) {
	return new RealtimeThread(null, null, mp, area, null, logic);
    }

    static void inImmortal(Runnable logic) {
	try {
	    ImmortalMemory.instance().executeInArea(logic);
	} catch (InaccessibleAreaException e) {
	    // The exception is wrapped because Runnable.run may not throw a checked exception.
	    throw new AssertionError(e);
	}
    }

    @Test
    public void heapAndImmortalMemoryCreateObjectsInThemselves() throws Throwable {
	final ImmortalMemory immortal = ImmortalMemory.instance();
	// Immortal memory is expected to be exactly 2 MiB, 2097152 bytes.
	assertEquals(2 * 1024 * 1024, immortal.size());
	long consumed = immortal.memoryConsumed();
	long remaining = immortal.memoryRemaining();
	Object a = immortal.newInstance(Vector.class);
	Object b = immortal.newInstance(StringBuilder.class.getConstructor(String.class), new Object[] { "x" });
	// 64 longs take 512 bytes, which together with the 400-byte Allocation sets the lower bound on
	// growth checked below.
	Object c = immortal.newArray(long.class, 64);
	assertTrue(c instanceof long[]);
	Allocation inside = new Allocation(400, immortal);
	inImmortal(inside);
	for (Object o : new Object[] { a, b, c, inside.made })
	    assertSame(immortal, MemoryArea.getMemoryArea(o));
	assertSame(HeapMemory.instance(), MemoryArea.getMemoryArea(new Object()));
	assertNull(RealtimeThread.getOuterMemoryArea(immortal));
	// Consumption must grow by at least 512 + 400 = 912 bytes; the vector and builder add more,
	// hence >=.
	assertTrue(immortal.memoryConsumed() >= consumed + 512 + 400);
	assertTrue(immortal.memoryRemaining() <= remaining - 512 - 400);
	assertSame(HeapMemory.instance(), MemoryArea.getMemoryArea(HeapMemory.instance().newInstance(Vector.class)));
	final Allocation entered = new Allocation(8, immortal);
	RealtimeThreadTest.runIn(thread(null, null, new Runnable() {
	    public void run() {
		immortal.enter(entered);
	    }
	}));
	assertSame(immortal, entered.area);
	try {
	    // The same enter from the JUnit thread, which is not a realtime thread, must throw
	    // IllegalStateException.
	    immortal.enter(entered);
	    fail();
	} catch (IllegalStateException expected) {
	}
	try {
	    // enter with no argument and no logic given to the area must throw
	    // IllegalArgumentException.
	    immortal.enter();
	    fail();
	} catch (IllegalArgumentException expected) {
	}
    }

    /** Allocates size bytes where it runs and records the area and the area's consumption. */
    static class Allocation implements Runnable {
	final int size;
	final MemoryArea watched;
	Object made;
	MemoryArea area;
	long consumed;

	Allocation(int size, MemoryArea watched) {
	    this.size = size;
	    this.watched = watched;
	}

	public void run() {
	    made = new byte[size];
	    area = MemoryArea.getMemoryArea(made);
	    // Read while still inside the area, so a scope's usage is seen before it drops to zero on
	    // exit.
	    consumed = watched.memoryConsumed();
	}
    }

    @Test
    public void scopedMemoryIsReclaimedWhenTheLastThreadLeaves() throws Throwable {
	SizeEstimator estimate = new SizeEstimator();
	estimate.reserve(byte[].class, 1);
	estimate.reserve(Object.class, 100);
	// 101 reserved objects must be estimated at no less than 1600 bytes.
	assertTrue(estimate.getEstimate() >= 1600);
	final LTMemory scope = new LTMemory(65536, 131072);
	assertEquals(131072, scope.getMaximumSize());
	// An area built from the estimate takes it as its maximum size.
	assertEquals(estimate.getEstimate(), new LTMemory(estimate, estimate).getMaximumSize());
	final Allocation allocate = new Allocation(1000, scope);
	// Two rounds show the scope can be reused: each run counts at least 1000 bytes inside it, and
	// consumption is back to 0 once the thread leaves.
	for (int i = 0; i < 2; i++) {
	    allocate.area = null;
	    RealtimeThreadTest.runIn(thread(null, null, new Runnable() {
		public void run() {
		    scope.enter(allocate);
		}
	    }));
	    assertSame(scope, allocate.area);
	    assertTrue(allocate.consumed >= 1000);
	    assertEquals(0, scope.memoryConsumed());
	}
	allocate.area = null;
	// With the scope as the thread's initial area, the logic allocates there without calling
	// enter.
	RealtimeThreadTest.runIn(thread(null, scope, allocate));
	assertSame(scope, allocate.area);
	final Throwable[] failure = new Throwable[1];
	RealtimeThreadTest.runIn(thread(null, null, new Runnable() {
	    public void run() {
		try {
		    // 200000 bytes exceed the 131072-byte maximum, so enter must surface OutOfMemoryError.
		    scope.enter(new Allocation(200000, scope));
		} catch (OutOfMemoryError e) {
		    failure[0] = e;
		}
	    }
	}));
	assertTrue(failure[0] instanceof OutOfMemoryError);
	try {
	    // A plain thread outside the scope cannot execute in it.
	    scope.executeInArea(allocate);
	    fail();
	} catch (InaccessibleAreaException expected) {
	}
    }

    @Test
    public void noHeapThreadsNeedObjectsOutsideTheHeap() throws Throwable {
	try {
	    // A no-heap thread must refuse heap memory as its area, and must also refuse a null area.
	    new NoHeapRealtimeThread(null, HeapMemory.instance());
	    fail();
	} catch (IllegalArgumentException expected) {
	}
	try {
	    new NoHeapRealtimeThread(null, null);
	    fail();
	} catch (IllegalArgumentException expected) {
	}
	final ImmortalMemory immortal = ImmortalMemory.instance();
	final Object[] made = new Object[2];
	final Runnable logic = new Runnable() {
	    public void run() {
		made[1] = new Object();
	    }
	};
	try {
	    // The thread object and its logic were made on the heap, so starting it must fail with
	    // MemoryAccessError.
	    new NoHeapRealtimeThread(null, null, null, immortal, null, logic).start();
	    fail();
	} catch (MemoryAccessError expected) {
	}
	immortal.executeInArea(new Runnable() {
	    public void run() {
		// Built inside immortal memory, the same logic runs, and what it allocates lands in
		// immortal memory.
		made[0] = new NoHeapRealtimeThread(new PriorityParameters(20), null, null, immortal, null, logic);
	    }
	});
	RealtimeThreadTest.runIn((RealtimeThread) made[0]);
	assertSame(immortal, MemoryArea.getMemoryArea(made[1]));
	final PriorityParameters onHeap = new PriorityParameters(20);
	immortal.executeInArea(new Runnable() {
	    public void run() {
		// Only the priority parameters are on the heap here, and that alone makes start fail.
		made[0] = new NoHeapRealtimeThread(onHeap, null, null, immortal, null, logic);
	    }
	});
	try {
	    ((RealtimeThread) made[0]).start();
	    fail();
	} catch (MemoryAccessError expected) {
	}
    }

    @Test
    public void memoryParametersLimitWhatAThreadAllocates() throws Throwable {
	final MemoryParameters mp = new MemoryParameters(MemoryParameters.NO_MAX, MemoryParameters.NO_MAX);
	final LTMemory scope = new LTMemory(1 << 20, 1 << 20);
	final boolean[] results = new boolean[8];
	RealtimeThreadTest.runIn(thread(mp, scope, new Runnable() {
	    public void run() {
		RealtimeThread self = RealtimeThread.currentRealtimeThread();
		Allocation small = new Allocation(2000, scope), large = new Allocation(5000, scope);
		inImmortal(small);
		small.run();
		// 2000 bytes of immortal memory are already used, so a 1000-byte limit is refused while
		// the current total plus 3000 is accepted.
		results[0] = mp.setMaxImmortal(1000);
		results[1] = mp.setMaxImmortal(self.immortalAllocated + 3000);
		results[2] = mp.setMaxMemoryArea(1000);
		results[3] = mp.setMaxMemoryArea(self.memAreaAllocated + 3000);
		try {
		    // With 3000 bytes of room, 5000 bytes must fail in both areas, while the 2000-byte
		    // allocations after it still fit.
		    inImmortal(large);
		} catch (OutOfMemoryError e) {
		    results[4] = true;
		}
		try {
		    large.run();
		} catch (OutOfMemoryError e) {
		    results[5] = true;
		}
		inImmortal(small);
		small.run();
		// NO_MAX lifts both limits and is always accepted here.
		results[6] = mp.setMaxImmortal(MemoryParameters.NO_MAX);
		results[7] = mp.setMaxMemoryArea(MemoryParameters.NO_MAX);
	    }
	}));
	assertArrayEquals(new boolean[] { false, true, false, true, true, true, true, true }, results);
	// The scope is empty again once the thread has finished.
	assertEquals(0, scope.memoryConsumed());
	MemoryParameters rate = new MemoryParameters(MemoryParameters.NO_MAX, MemoryParameters.NO_MAX, 1000000);
	// A thread with an allocation rate of 1000000 only has to finish this 64-byte allocation
	// without throwing.
	RealtimeThreadTest.runIn(thread(rate, null, new Runnable() {
	    public void run() {
		RealtimeThread.currentRealtimeThread().startTime = System.currentTimeMillis();
		new Allocation(64, scope).run();
	    }
	}));
    }
}
