/*
 * Tests physical memory against filters registered by name over a 1 MiB range starting at BASE.
 * The registered name then serves as the memory type. It covers immortal and LT physical areas and
 * their overlap, size, type and security errors. It also writes and reads raw memory, with unmap
 * and map, checking the mapping in /proc/self/maps.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Test;

import com.obdeto.DefaultPhysicalMemoryFilter;

public class PhysicalMemoryTest {
    /**
     * 1 << 20 is 1048576, so every range here starts at 1 MiB.
     */
    static final long BASE = 1 << 20;

    static Object register(String name, long size) throws DuplicateFilterException {
	PhysicalMemoryManager.registerFilter(name, new DefaultPhysicalMemoryFilter(BASE, size));
	return name;
    }

    @Test
    public void physicalAreasAllocateInTheirRange() throws Throwable {
	final Object type = register("areas", 1 << 20);
	try {
	    // A second filter under the same name is refused whatever its size.
	    register("areas", 4096);
	    fail();
	} catch (DuplicateFilterException expected) {
	}
	ImmortalPhysicalMemory immortal = new ImmortalPhysicalMemory(type, BASE, 65536);
	assertEquals(65536, immortal.size());
	MemoryAreaTest.Allocation allocation = new MemoryAreaTest.Allocation(1000, immortal);
	immortal.executeInArea(allocation);
	assertSame(immortal, allocation.area);
	assertSame(immortal, MemoryArea.getMemoryArea(immortal.newInstance(Vector.class)));
	assertTrue(immortal.memoryConsumed() >= 1000);
	// Placed directly after the immortal area's 64 KiB, so the two ranges do not overlap.
	final LTPhysicalMemory scope = new LTPhysicalMemory(type, BASE + 65536, 65536);
	final MemoryAreaTest.Allocation inScope = new MemoryAreaTest.Allocation(1000, scope);
	RealtimeThreadTest.runIn(new RealtimeThread(null, null, null, null, null, new Runnable() {
	    public void run() {
		scope.enter(inScope);
	    }
	}));
	assertSame(scope, inScope.area);
	assertTrue(inScope.consumed >= 1000);
	SizeEstimator estimate = new SizeEstimator();
	estimate.reserve(Object.class, 256);
	assertEquals(estimate.getEstimate(), new LTPhysicalMemory(type, estimate).size());
	// Without a base the area still gets exactly the size asked for.
	assertEquals(4096, new ImmortalPhysicalMemory(type, 4096).size());
	try {
	    // BASE + 4096 lies inside the immortal area's range BASE to BASE + 65536, so it is refused
	    // as in use.
	    new LTPhysicalMemory(type, BASE + 4096, 4096);
	    fail();
	} catch (MemoryInUseException expected) {
	}
	try {
	    // 2 MiB is larger than the filter's 1 MiB range.
	    new ImmortalPhysicalMemory(type, BASE, 2 << 20);
	    fail();
	} catch (SizeOutOfBoundsException expected) {
	}
	try {
	    new ImmortalPhysicalMemory("unregistered", BASE, 4096);
	    fail();
	} catch (UnsupportedPhysicalMemoryException expected) {
	}
	RealtimeSecurity allowed = RealtimeSystem.getSecurityManager();
	// A security manager that refuses physical access is installed for one call and restored in
	// finally, so later tests keep access.
	RealtimeSystem.setSecurityManager(new RealtimeSecurity() {
	    public void checkAccessPhysical() {
		throw new SecurityException("no /dev/mem");
	    }
	});
	try {
	    // The offset 512 KiB overlaps no area made so far, so only the security check can fail.
	    new LTPhysicalMemory(type, BASE + 512 * 1024, 4096);
	    fail();
	} catch (SecurityException expected) {
	} finally {
	    RealtimeSystem.setSecurityManager(allowed);
	}
    }

    @Test
    public void rawMemoryReadsBackWhatWasWritten() throws Exception {
	Object type = register("raw", 1 << 20);
	long base = BASE + 8192;
	RawMemoryFloatAccess raw = new RawMemoryFloatAccess(type, base, 256);
	raw.setByte(0, (byte) -7);
	raw.setShort(2, (short) 30000);
	raw.setInt(4, 0x12345678);
	raw.setLong(8, Long.MIN_VALUE + 5);
	raw.setFloat(16, 1.5f);
	raw.setDouble(24, -2.25);
	// Copies elements 1 to 3 of the array, the values 1, 2 and 3, to offsets 32, 36 and 40.
	raw.setInts(32, new int[] { 9, 1, 2, 3 }, 1, 3);
	raw.setBytes(48, new byte[] { 4, 5 }, 0, 2);
	raw.setShorts(50, new short[] { 6, 7 }, 0, 2);
	raw.setLongs(56, new long[] { 8, 9 }, 0, 2);
	raw.setFloats(72, new float[] { 0.5f }, 0, 1);
	raw.setDoubles(80, new double[] { 0.25 }, 0, 1);
	assertEquals(-7, raw.getByte(0));
	assertEquals(30000, raw.getShort(2));
	assertEquals(0x12345678, raw.getInt(4));
	assertEquals(Long.MIN_VALUE + 5, raw.getLong(8));
	assertEquals(1.5f, raw.getFloat(16), 0);
	assertEquals(-2.25, raw.getDouble(24), 0);
	try {
	    // A second accessor over the same still-mapped range is refused.
	    new RawMemoryAccess(type, base, 16);
	    fail();
	} catch (MemoryInUseException expected) {
	}
	try {
	    new RawMemoryAccess(type, -4096, 16);
	    fail();
	} catch (OffsetOutOfBoundsException expected) {
	}
	// In a 256-byte region a 4-byte int cannot start at 256, at 253 where only 3 bytes remain, or
	// at -1.
	for (long bad : new long[] { 256, 253, -1 }) {
	    try {
		raw.getInt(bad);
		fail();
	    } catch (OffsetOutOfBoundsException expected) {
	    }
	}
	try {
	    // Two ints from index 1 overrun a destination array of length 2.
	    raw.getInts(32, new int[2], 1, 2);
	    fail();
	} catch (OffsetOutOfBoundsException expected) {
	}
	raw.unmap();
	RawMemoryFloatAccess again = new RawMemoryFloatAccess(type, base, 256);
	int[] ints = new int[4];
	again.getInts(32, ints, 1, 3);
	// The values written before unmap are read back through a new accessor, and index 0 of the
	// destination stays 0.
	assertArrayEquals(new int[] { 0, 1, 2, 3 }, ints);
	byte[] bytes = new byte[2];
	short[] shorts = new short[2];
	long[] longs = new long[2];
	float[] floats = new float[1];
	double[] doubles = new double[1];
	again.getBytes(48, bytes, 0, 2);
	again.getShorts(50, shorts, 0, 2);
	again.getLongs(56, longs, 0, 2);
	again.getFloats(72, floats, 0, 1);
	again.getDoubles(80, doubles, 0, 1);
	assertArrayEquals(new byte[] { 4, 5 }, bytes);
	assertArrayEquals(new short[] { 6, 7 }, shorts);
	assertArrayEquals(new long[] { 8, 9 }, longs);
	assertEquals(0.5f, floats[0], 0);
	assertEquals(0.25, doubles[0], 0);
	assertEquals(0x12345678, again.getInt(4));
	again.unmap();
	// Once unmapped, reads fail as out of bounds.
	try {
	    again.getInt(4);
	    fail();
	} catch (OffsetOutOfBoundsException expected) {
	}
	long address = again.map();
	assertEquals(0x12345678, again.getInt(4));
	// Mapping an accessor that is already mapped returns -1 instead of a new address.
	assertEquals(-1, again.map());
	assertTrue(mapsDeviceAt(address));
	again.unmap();
	assertFalse(mapsDeviceAt(address));
    }

    /** Whether /proc/self/maps shows the stand-in's physical memory mapped at the page of address. */
    static boolean mapsDeviceAt(long address) throws IOException {
	// Rounds the address down to its 4096-byte page and matches the start of a maps line; for
	// example 0x7f0012345678 gives "7f0012345000-".
	String page = Long.toHexString(address - address % 4096) + "-";
	for (String line : Files.readAllLines(Paths.get("/proc/self/maps")))
	    if (line.startsWith(page) && line.endsWith("/mem"))
		return true;
	return false;
    }
}
