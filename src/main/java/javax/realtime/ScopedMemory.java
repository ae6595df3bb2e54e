package javax.realtime;

/**
 * A memory area whose objects live while some thread is inside it. It counts the threads that
 * have entered it; when the count falls to zero its objects are finalized and its memory is
 * reclaimed.
 */
public abstract class ScopedMemory extends MemoryArea {
    private int referenceCount = 0;

    public ScopedMemory(long size) {
	super(size);
    }

    public ScopedMemory(long size, Runnable logic) {
	super(size, logic);
    }

    public ScopedMemory(SizeEstimator size) {
	super(size);
    }

    public ScopedMemory(SizeEstimator size, Runnable logic) {
	super(size, logic);
    }

    /**
     * Registers this scope with the VM.
     */
    void initScoped(long size) {
	registerMemoryArea(0, size);
    }

    public void enter(Runnable logic) {
	incrementReferenceCount();
	try {
	    super.enter(logic);
	} finally {
	    decrementReferenceCount();
	}
    }

    synchronized void incrementReferenceCount() {
	referenceCount++;
    }

    synchronized void decrementReferenceCount() {
	if (--referenceCount == 0)
	    runAllFinalizers();
    }
}
