package javax.realtime;

/**
 * Thrown when code would reach memory that its thread may not use, such as a no-heap thread
 * whose objects live on the heap.
 */
public class MemoryAccessError extends Error {
    public MemoryAccessError() {
	super();
    }

    public MemoryAccessError(String description) {
	super(description);
    }
}
