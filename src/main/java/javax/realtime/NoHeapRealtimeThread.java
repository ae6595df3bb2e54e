/*
 * A realtime thread kept off the heap: every constructor chains into the six-argument one, which
 * lets the superclass build the thread and then rejects a memory area that is null or not scoped
 * or immortal. start refuses with MemoryAccessError if the thread, or any non-null parameter
 * object it holds, lives in heap memory, and only then calls the superclass start.
 */
package javax.realtime;

/**
  * This class is a subclass of RealtimeThread.
*/

public class NoHeapRealtimeThread extends RealtimeThread {

	public NoHeapRealtimeThread(SchedulingParameters sp, MemoryArea ma)
		throws IllegalArgumentException{
			
		this(sp, null, ma);
	}
	
	public NoHeapRealtimeThread(SchedulingParameters sp, ReleaseParameters rp, MemoryArea ma)
				throws IllegalArgumentException{
	
		this(sp, rp, null, ma, null, null);
	}

	public NoHeapRealtimeThread(SchedulingParameters sp,
			ReleaseParameters rp,
			MemoryParameters mp,
			MemoryArea ma,
			ProcessingGroupParameters g,
			Runnable logic)
				throws IllegalArgumentException{
		
		super(sp, rp, mp, ma, g, logic);
		// The superclass constructor has already run when this throws.
		if(ma != null && (ma instanceof ScopedMemory || ma instanceof ImmortalMemory || ma instanceof ImmortalPhysicalMemory))
			return;
		else
			throw new IllegalArgumentException("Illegal Memory Area Passed");
	}

	public void start(){
		Object param=null;
 		HeapMemory heap=HeapMemory.instance();

		if(heap.equals(MemoryArea.getMemoryArea(this)))
			throw new MemoryAccessError("Tried starting an NHRT which was allocated in heap");

		// The assignment inside each test reuses param; a null getter result skips that check.
		if((  param= getMemoryParameters()   )!= null && heap.equals(MemoryArea.getMemoryArea(param)))
			throw new MemoryAccessError("Tried starting an NHRT with MemoryParameters allocated on heap");

		if((  param= getProcessingGroupParameters()   )!= null && heap.equals(MemoryArea.getMemoryArea(param)))
			throw new MemoryAccessError("Tried starting an NHRT with ProcessingGroupParameters allocated on heap");

		if((  param= getReleaseParameters()   )!= null && heap.equals(MemoryArea.getMemoryArea(param)))
			throw new MemoryAccessError("Tried starting an NHRT with ReleaseParameters allocated on heap");

		if((  param= getSchedulingParameters()   )!= null && heap.equals(MemoryArea.getMemoryArea(param)))
			throw new MemoryAccessError("Tried starting an NHRT with SchedulingParameters allocated on heap");

		super.start();
	}
}
