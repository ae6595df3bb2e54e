/*
 * Singleton heap area produced by native initHeap; the constructor passes 4*1024*1024 bytes, but
 * the usage figures come from Runtime free and total memory.
 */
package javax.realtime;

public final class HeapMemory extends MemoryArea {
    private static HeapMemory heap = initHeap();

    private HeapMemory() {
	super(4194304L);
    }

    public static HeapMemory 
    instance() { return heap; }

    public long 
    memoryRemaining() { 
	return Runtime.getRuntime().freeMemory(); 
    }

    public long 
    memoryConsumed() {
	return Runtime.getRuntime().totalMemory() - 
	       Runtime.getRuntime().freeMemory();
    }

    private static native HeapMemory initHeap();
}
