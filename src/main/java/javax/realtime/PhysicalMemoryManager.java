package javax.realtime;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps ranges of physical memory for the physical memory areas and raw memory access, through the
 * filter registered for each type of memory.
 */
public final class PhysicalMemoryManager {
    private static Hashtable filters = new Hashtable();
    /**
     * The ranges in use, each as { physical base, size, virtual address }.
     */
    private static Vector inUse = new Vector();

    private PhysicalMemoryManager() {
    }

    public static synchronized void registerFilter(Object type, PhysicalMemoryTypeFilter filter)
	    throws DuplicateFilterException {
	RealtimeSystem.getSecurityManager().checkSetFilter();
	if (filters.containsKey(type))
	    throw new DuplicateFilterException("A filter is already registered for " + type);
	filters.put(type, filter);
    }

    /**
     * Maps size bytes of the type's memory where its filter places base, and returns the virtual
     * address.
     */
    static synchronized long create(Object type, long base, long size) throws SecurityException,
	    SizeOutOfBoundsException, OffsetOutOfBoundsException, UnsupportedPhysicalMemoryException,
	    MemoryInUseException {
	RealtimeSystem.getSecurityManager().checkAccessPhysical();
	RealtimeSystem.getSecurityManager().checkAccessPhysicalRange(base, size);
	if (base < 0)
	    throw new OffsetOutOfBoundsException("Negative base " + base);
	PhysicalMemoryTypeFilter filter = filterFor(type);
	long physical = filter.find(base, size);
	if (physical == -1)
	    throw new SizeOutOfBoundsException("No " + size + " bytes of " + type);
	if (overlap(physical, size) != null)
	    throw new MemoryInUseException("Range at " + physical + " is in use");
	return map(filter, physical, size);
    }

    /**
     * Maps size bytes at the first free place that the type's filter accepts.
     */
    static synchronized long create(Object type, long size) throws SecurityException,
	    SizeOutOfBoundsException, UnsupportedPhysicalMemoryException {
	RealtimeSystem.getSecurityManager().checkAccessPhysical();
	PhysicalMemoryTypeFilter filter = filterFor(type);
	long physical = filter.find(0, size);
	long[] used;
	while (physical != -1 && (used = overlap(physical, size)) != null) {
	    long next = used[0] + used[1];
	    physical = filter.find(next, size) == next ? next : -1;
	}
	if (physical == -1)
	    throw new SizeOutOfBoundsException("No free " + size + " bytes of " + type);
	RealtimeSystem.getSecurityManager().checkAccessPhysicalRange(physical, size);
	return map(filter, physical, size);
    }

    /**
     * Records a range that RawMemoryAccess.map mapped itself, so that free releases it.
     */
    static synchronized void mapped(long base, long size, long address) {
	inUse.add(new long[] { base, size, address });
    }

    /**
     * Unmaps a range that create returned or mapped recorded; an address not in use is ignored.
     */
    static synchronized void free(long address, long size) {
	for (int i = 0; i < inUse.size(); i++) {
	    long[] range = (long[]) inUse.elementAt(i);
	    if (range[2] == address) {
		inUse.removeElementAt(i);
		unmap0(address, range[1]);
		return;
	    }
	}
    }

    private static PhysicalMemoryTypeFilter filterFor(Object type) throws UnsupportedPhysicalMemoryException {
	PhysicalMemoryTypeFilter filter = type == null ? null : (PhysicalMemoryTypeFilter) filters.get(type);
	if (filter == null)
	    throw new UnsupportedPhysicalMemoryException("No filter for " + type);
	return filter;
    }

    private static long[] overlap(long base, long size) {
	for (int i = 0; i < inUse.size(); i++) {
	    long[] range = (long[]) inUse.elementAt(i);
	    if (base < range[0] + range[1] && range[0] < base + size)
		return range;
	}
	return null;
    }

    private static long map(PhysicalMemoryTypeFilter filter, long base, long size) {
	long address = map0(base, size, filter.getVMAttributes(), filter.getVMFlags());
	filter.initialize(base, address, size);
	inUse.add(new long[] { base, size, address });
	return address;
    }

    private static native long map0(long base, long size, int protection, int flags);

    private static native void unmap0(long address, long size);
}
