package javax.realtime;

import java.util.Vector;

/**
 * It includes object caller programming memory allocation -related parameters such as low allocation rate. This class is linked to the classes which make memory allocation i.e. NHRT and RT.
 * They have settable and gettable parameters with feasibility checks.
 * @see RealtimeThread
 * @see NoHeapRealtimeThread
 */

public class MemoryParameters{
	/**
	 * Both maxima start unlimited at NO_MAX, and allocationRate starts at -1.
	 */
	private long maxMemoryArea=NO_MAX;

		/**
		Contains total allocation allowed for the ImmortalMemory
		*/
	private long maxImmortal=NO_MAX;

		/**
		  * Contains total rate of allocation allowed for the MemoryArea
		 */
	private long allocationRate=-1;
	
		/**
		 *
		 *Non-restriction constant belonging to maxMemoryArea and maxImmortal
		*/
	public static final long NO_MAX = -1;


		/**
		 *Used internally to traverse which threads have associated with MemoryParameters
		*/
	private Vector associatedThreads=null;
		/**
		 *
		 *Used internally. Threads are traversed and change in parameters are
		 *checked for invalidity i.e. too low parameter not allowed of
		 *scoped memories and Immortal Memory.
		 * Low values allowed for HeapMemory
		*/
	private RealtimeThread traverser;


/**
		  * constructor to create a memoryParameters class.
		  * @param maxMemoryArea total memory allocation allowed for MemoryArea class.(may be as low as 0).
		  * @param maxImmortal maximum allocation allowed in the immortal memory by current thread is grrater than new maxImmortal value.
		  * @exception IllegalArgumentException can be too low value of the parameters.
		*/

	public MemoryParameters(long maxMemoryArea, long maxImmortal)
				throws IllegalArgumentException{
		// No range check is made, so IllegalArgumentException is not thrown by the code shown
		// here.
		this.maxMemoryArea=maxMemoryArea;
		this.maxImmortal=maxImmortal;
		try {
			// The thread list is allocated in ImmortalMemory, so it outlives any scope the
			// constructor runs in. The Vector class is looked up once and cached in vectorClass.
			// If this fails, the stack trace is printed and associatedThreads stays null, so
			// setMaxImmortal, setMaxMemoryArea and the associate methods then throw
			// NullPointerException.
			associatedThreads = (Vector)ImmortalMemory.instance().newInstance(vectorClass != null ? vectorClass : (vectorClass = classForName("java.util.Vector")));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

		/**
		  * Constructor
		  * @param maxMemoryArea total memory allocation allowed for MemoryArea class.(may be as low as 0).
		  * @param maxImmortal maximum Immortal allocation in absolute terms.
		  * @exception IllegalArgumentException can throw
		 */

	public MemoryParameters(long maxMemoryArea,
							long maxImmortal,
							long allocationRate) throws IllegalArgumentException{
	
			this(maxMemoryArea, maxImmortal);
			// The rate is set after the two-argument constructor has stored both maxima and built
			// the thread list.
			this.allocationRate=allocationRate;
	}

		/**
			Gets he allocation rate of the memory.
		*/
	public long getAllocationRate(){
		return allocationRate;
	}

	
		/**
		 * Gets the allocation allowed for immortal memory
		 */
	public long getMaxImmortal(){
		return maxImmortal;
	}

		/**
		Gets allocation allowed for memory
		*/
	public long getMaxMemoryArea(){
		return maxMemoryArea;
	}

		/**
		Set allocation rate.
		*/
	public void setAllocationRate(long allocationRate){
		this.allocationRate=allocationRate;
	}


		/**
		  * Setting the maximum Immortal memory parameter if it requires
		  * less allocation than the previous allocation then it checks each thread
		  * that has inhibits execution and accept change only if all are not less than
		  * maxImmortal size required.
		  * Can be called by anyone with NO_MAX value.
		  * @param maximum maximum Immortal Memory allocation terms.
		  * @return false if an associated thread has already allocated more than maximum
		*/
	public boolean setMaxImmortal(long maximum)
		{
			// The first associated thread whose immortalAllocated exceeds the new maximum rejects
			// the change and leaves maxImmortal unchanged. For example, a thread that has
			// allocated 4096 bytes makes a call with 2048 return false.
			int size = associatedThreads.size();

		// Testing whether the new value is consistent with the memory which is already allocated
		// And in case it is not then false is returned.
				
			for(int i=0;i<size; i++) {
				traverser=(RealtimeThread)associatedThreads.elementAt(i);

				if(maximum != NO_MAX && traverser.immortalAllocated > maximum )
					return false;
			}

		// No check need to be done for the Heap Memory
		// Cause, there is no MaxHeap memory parameter for a MemoryUsage class
			maxImmortal = maximum;
			return true;
	}

		/**
		  * Setting the maximum memory parameter if it requires
		  * less allocation than the previous allocation then it checks each thread
		  * that has inhibits execution and accept change only if all are not less than
		  * maxMemArea size required.
		  * Can be called by anyone with NO_MAX value.
		  * @param maximum maximum memory allocation terms.
		  * @return false if an associated thread has already allocated more than maximum
		*/
	
	public boolean setMaxMemoryArea(long maximum)
		{
			// Same rule as setMaxImmortal, using each thread's memAreaAllocated.
			int size = associatedThreads.size();

		// Testing whether the new value is consistent with the memory which is already allocated
		// And in case it is not then false is returned.

		for(int i=0;i<size; i++) {
			traverser=(RealtimeThread)associatedThreads.elementAt(i);
			if(maximum != NO_MAX && traverser.memAreaAllocated > maximum )
				return false;
		}
		maxMemoryArea = maximum;
		return true;
	}

		/**
		  * Set the allocation rate to be allowed if feasible based threads that it inhibits execution.
		  * Always reports the change as not feasible.
		  *@param allocationRate Maximum amount of allocation for MemoryParameters
		  *@return false
		 */
	public boolean setAllocationRateIfFeasible(int allocationRate)
		{
			// Always false, and allocationRate is left unchanged.
			return false;
		}

		/**
		Associates a RealtimeThread with the Memoryparameters
		*/
	void associateThread(RealtimeThread t)
		{
			// The contains check keeps each thread in the list once, so a single remove drops it.
			if(! associatedThreads.contains(t))
				associatedThreads.add(t);
		}

		/**
		Removes the given thread from the threads associated to the MemoryParameters
		*/
	void deassociateThread(RealtimeThread t)
		{
			// Removing a thread that is not associated has no effect.
			associatedThreads.remove(t);
		}

	static Class vectorClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException e) {
			// A missing class is turned into NoClassDefFoundError, so callers need no checked
			// handler.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
