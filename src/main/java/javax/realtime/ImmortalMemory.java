/*
 * Singleton immortal area of 2*1024*1024 bytes, created by native initImmortal during class
 * initialization and returned by instance().
 */
package javax.realtime;

public final class ImmortalMemory extends MemoryArea {
    private static final int MEM_SIZE = 2*1024*1024;

    public static ImmortalMemory
    instance() { return immortal; }

    private ImmortalMemory() {
	super(MEM_SIZE);
    }
    
    private static native ImmortalMemory initImmortal(long size);

    private static ImmortalMemory immortal = initImmortal(MEM_SIZE);
}
