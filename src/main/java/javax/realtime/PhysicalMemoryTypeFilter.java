package javax.realtime;

/**
 * Knows where one type of physical memory lies and how it is mapped.
 */
public interface PhysicalMemoryTypeFilter {
    /**
     * Where a range of size bytes wanted at base lies, or -1 when it cannot be had.
     */
    long find(long base, long size);

    long vFind(long base, long size);

    void initialize(long base, long vBase, long size);

    boolean isRemovable();

    boolean contains(long base, long size);

    void onRemoval(long base, long size, AsyncEventHandler aeh);

    void onInsertion(long base, long size, AsyncEventHandler aeh);

    boolean isPresent(long base, long size);

    /**
     * Protection of the mapping, as mmap takes it.
     */
    int getVMAttributes();

    /**
     * Flags of the mapping, as mmap takes them.
     */
    int getVMFlags();
}
