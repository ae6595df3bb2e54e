/*
 * Maps a physical memory region and exposes it as an immortal memory area. Each constructor passes
 * the size to MemoryArea and gets a virtual address from PhysicalMemoryManager.create for the
 * given type and size, at a base when one is given. It then records base and size, and only after
 * that registers the address and size through registerMemoryArea. Constructors that take a
 * SizeEstimator use its getEstimate() result as the size. On finalization the area's finalizers
 * run, and the same address and size go back to PhysicalMemoryManager.free.
 */
package javax.realtime;

public
class ImmortalPhysicalMemory extends MemoryArea {

    /**
     * Zero for the constructors that take no base.
     */
    private long base = 0;

    /**
     * Byte length of the mapping; finalize passes it to free, so it has to equal what create
     * received.
     */
    private long size = 0;

    /**
     * Address returned by create; registration and free both use it.
     */
    private long virtualAddress = 0;

    public ImmortalPhysicalMemory(Object type, long size)
    throws SecurityException, SizeOutOfBoundsException,
            UnsupportedPhysicalMemoryException, MemoryTypeConflictException {
        super(size);
        this.virtualAddress = PhysicalMemoryManager.create(type, size);
        this.base = 0;
        this.size = size;
        // Registration follows create because it needs the address that create returned.
        registerMemoryArea(this.virtualAddress, size);
    }

    public ImmortalPhysicalMemory(Object type, long base, long size)
    throws SecurityException, SizeOutOfBoundsException,
            OffsetOutOfBoundsException, UnsupportedPhysicalMemoryException,
            MemoryTypeConflictException, MemoryInUseException {
        super(size);
        this.virtualAddress = PhysicalMemoryManager.create(type, base, size);
        this.base = base;
        this.size = size;
        registerMemoryArea(this.virtualAddress, size);
    }

    public ImmortalPhysicalMemory(Object type, SizeEstimator size)
    throws SecurityException, SizeOutOfBoundsException,
            UnsupportedPhysicalMemoryException, MemoryTypeConflictException {
        super(size);
        this.virtualAddress = PhysicalMemoryManager.create(type,
                size.getEstimate());
        this.base = 0;
        this.size = size.getEstimate();
        registerMemoryArea(this.virtualAddress, this.size);
    }

    public ImmortalPhysicalMemory(Object type, long base, SizeEstimator size)
    throws SecurityException, SizeOutOfBoundsException,
            OffsetOutOfBoundsException, UnsupportedPhysicalMemoryException,
            MemoryTypeConflictException, MemoryInUseException {
        super(size);
        this.virtualAddress = PhysicalMemoryManager.create(type, base,
                size.getEstimate());
        this.base = base;
        this.size = size.getEstimate();
        registerMemoryArea(this.virtualAddress, this.size);
    }

    public ImmortalPhysicalMemory(Object type, long size, Runnable logic)
    throws SecurityException, SizeOutOfBoundsException,
            UnsupportedPhysicalMemoryException, MemoryTypeConflictException {
        // The Runnable variants hand logic to the MemoryArea constructor; the mapping steps are
        // the same.
        super(size, logic);
        this.virtualAddress = PhysicalMemoryManager.create(type, size);
        this.base = 0;
        this.size = size;
        registerMemoryArea(this.virtualAddress, size);
    }

    public ImmortalPhysicalMemory(Object type, long base, long size,
            Runnable logic) throws SecurityException,
            SizeOutOfBoundsException, OffsetOutOfBoundsException,
            UnsupportedPhysicalMemoryException, MemoryTypeConflictException,
            MemoryInUseException {
        super(size, logic);
        this.virtualAddress = PhysicalMemoryManager.create(type, base, size);
        this.base = base;
        this.size = size;
        registerMemoryArea(this.virtualAddress, size);
    }

    public ImmortalPhysicalMemory(Object type, SizeEstimator size,
            Runnable logic) throws SecurityException,
            SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
            MemoryTypeConflictException {
        // These estimator variants pass the estimate as a long to super instead of the estimator
        // itself.
        super(size.getEstimate(), logic);
        this.virtualAddress = PhysicalMemoryManager.create(type,
                size.getEstimate());
        this.base = 0;
        this.size = size.getEstimate();
        registerMemoryArea(this.virtualAddress, this.size);
    }

    public ImmortalPhysicalMemory(Object type, long base, SizeEstimator size,
            Runnable logic) throws SecurityException,
            SizeOutOfBoundsException, OffsetOutOfBoundsException,
            UnsupportedPhysicalMemoryException, MemoryTypeConflictException,
            MemoryInUseException {
        super(size.getEstimate(), logic);
        this.virtualAddress = PhysicalMemoryManager.create(type, base,
                size.getEstimate());
        this.base = base;
        this.size = size.getEstimate();
        registerMemoryArea(this.virtualAddress, this.size);
    }

    protected void finalize() {
        // The finalizers run before free, so they act while the region is still mapped.
        runAllFinalizers();
        PhysicalMemoryManager.free(this.virtualAddress, this.size);
    }
}
