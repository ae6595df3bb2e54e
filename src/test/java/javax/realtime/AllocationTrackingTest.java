package javax.realtime;

import static org.junit.Assert.*;

import org.junit.Test;

public class AllocationTrackingTest {

    @Test
    public void objectsBelongToTheAreaTheyWereAllocatedIn() throws Exception {
	ImmortalMemory immortal = ImmortalMemory.instance();
	long before = immortal.memoryConsumed();
	final Object[] inside = new Object[1];
	Object made = immortal.newInstance(StringBuilder.class);
	immortal.executeInArea(new Runnable() {
	    public void run() {
		inside[0] = new int[100];
	    }
	});
	Object outside = new Object();
	assertSame(immortal, MemoryArea.getMemoryArea(made));
	assertSame(immortal, MemoryArea.getMemoryArea(inside[0]));
	assertSame(HeapMemory.instance(), MemoryArea.getMemoryArea(outside));
	assertTrue(immortal.memoryConsumed() - before >= 16 + 400);
	assertEquals(immortal.size() - immortal.memoryConsumed(), immortal.memoryRemaining());
    }
}
