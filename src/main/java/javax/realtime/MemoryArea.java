package javax.realtime;

import java.lang.reflect.Constructor;

/**
 MemoryArea represents a region of memory. Each object in the real-time JVM is allocated and associated with a MemoryArea. Threads can and do use the memory region corresponding to MemoryArea for allocation. Every new RealtimeThread has an initial MemoryArea which is implicit to the RealtimeThread. In case of NHRT, it is HeapMemory or ImmortalMemory. In case of RT, it is HeapMemory or ImmortalMemory or a Scoped memory. There are NoHeapScoped Threads created as well. There is no garbage collection. The number of MemoryArea for a RealtimeThread is arbitrary. Reference cannot be made to an object with its enclosing scope or child scope.
 */

public abstract class MemoryArea{

		/**
		  *Holds the memory size of the respective memory type.
		 */
	long memorySize;

		/**
		  * Holds the runnable object that has to be run in the respective memory area.
		 */
	Runnable attachedRunnable=null;

		/**
		  * constructor used only by ImmortalMemory, HeapMemory and ImmortalPhysicalMemory
		 */
	protected MemoryArea(long sizeInBytes){
		memorySize=sizeInBytes;
	}
	
	protected MemoryArea(SizeEstimator size){
		// The estimate is read once here; later changes to the estimator do not change this area's
		// size.
		this(size.getEstimate());
	}

		/**
		  * constructor
                  * provided an alias for running, but their memory
		 * usage is charged to the memory area for which they were requested
		 */

	protected MemoryArea(long sizeInBytes, Runnable logic){
		memorySize=sizeInBytes;
		// A null logic is stored as is; enter() with no argument then throws
		// IllegalArgumentException.
		attachedRunnable=logic;
	}

	protected MemoryArea(SizeEstimator size, Runnable logic){
		this(size.getEstimate(), logic);
	}


		/**
		 * If MemoryArea is associated with a Runnable object which was set during object
		 * construction, then the run( ) method of that Runnable is entered. The Storgae consumed by the execution of the run method is like any temporary Scoped memory.
		 *@throws IllegalArgumentException if the MemoryArea did not have a Runnable attached at construction
		*/

	public void enter(){
		// Only an area built with a Runnable can be entered without one.
		if(attachedRunnable != null){
			enter(attachedRunnable);
			return;
		}
		throw new IllegalArgumentException("MemoryArea did not have a Runnable attached");
	}

		/**
		 * The run( ) method of the Runnable object is entered. The storage consumed by the
		 * execution of the run( ) method is like any temporary scoped memory.
		 * Diverse MemoryAreas can be entered recursively.
		 *@throws IllegalStateException if the current thread is not a RealtimeThread
		*/

	public void enter(Runnable logic){
		RealtimeThread currentThread=null;
		try
		{
			// A ClassCastException here means the caller is not a RealtimeThread; it is reported
			// as IllegalStateException.
			currentThread = RealtimeThread.currentRealtimeThread();
		}
		catch(ClassCastException e)
		{
			throw new IllegalStateException("MemoryArea.enter() should be called from a RealtimeThread");
		}			

		// Push and pop take this area's lock so they cannot interleave with another thread's push
		// or pop on the same area; logic.run() is outside the lock, so several threads can be
		// inside at once.
		synchronized(this){
			currentThread.pushMemoryArea(this);
		}
		// The push happens before the try, so a failed push is never popped; once pushed, the
		// finally pops even when run throws, keeping the thread's area stack balanced.
		try{
			// A null logic throws NullPointerException here, after the push; the finally still
			// pops.
			logic.run();
		}
		finally{
			synchronized(this){
				currentThread.popMemoryArea();
			}
		}
	}


		/**
		 * Provides MemoryArea instance associated with the Object.
		 * Returns the MemoryArea instance.
		 * Helps in the determination of storage available associated with an object.
		 *@param object Obj whose MemoryArea needs to be found.
		 *Returns the MemoryArea instance.
		*/

	public static MemoryArea getMemoryArea(Object object){
		return getMemoryAreaForObject(object);
	}

		/**
		 * Provides the amount of memory used for the object allocation in MemoryArea instance.Returns
		 * the amount of memory consumed in the memory area. Not necessarily constant time and
		 * Depends on the memory manager
		*/

	public long memoryConsumed(){
		return getMemoryConsumed0();
	}

		/**
		 * Provides the amount of memory remaining for the object allocation in MemoryArea instance.
		 * Returns the amount of memory remaining in the memory area. Not necessarily constant time
		 * Depends on the memory manager
		*/

	 public long memoryRemaining(){
		 return getMemoryRemaining0();
	 }

		/**
		  * Creates an array of given number of elements from type class
		 *provided for the MemoryArea instance. The MemoryArea's size should
        	 *be relevant. Reflection APIs are supported.
		 *@param clazz type of object of type class for which MemoryArea instance is reqd.
		 *@param number number of objects of type 'class' to be created.
		*/

	 public synchronized Object newArray(Class clazz, int number)
					throws java.lang.IllegalAccessException,
					java.lang.InstantiationException{


		return newArray0(clazz, number);

	 }

		/**
		  * Creates an object from type-class provided for the MemoryArea instance.
		 *The MemoryArea's size should be relevant.
		 *For any getMemoryArea( ) call on this object returns this MemoryArea instance.
		 *Reflection APIs are supported.
		 *@param clazz type of object for which the MemoryArea instance is reqd.
		*/

	 public synchronized Object newInstance(Class clazz)
					throws java.lang.IllegalAccessException,
					java.lang.InstantiationException{


		 return newInstance0(clazz);

		}

	 public synchronized Object newInstance(Constructor constructor, Object[] args)
					throws java.lang.IllegalAccessException,
					java.lang.InstantiationException{

		 return newInstance1(constructor, args);

		}

		/**
		  * Provides the size of the MemoryArea instance for which this is called.
		*/

	 public long size(){
		 return memorySize;
	 }

		/**
		  * The run( ) method of the Runnable is executed in target MemoryArea instance.
		 *The storage consumed by the execution of the run( ) method is like the temporary Scoped Memory.
		 *That is, it is not charged to the representative MemoryArea. Diverse MemoryAreas can
		 * be entered recursively. However, it cannot be called from HeapMemory context by the NHRT.
		 * @param logic Runnable object on which method is invoked is executed in this MemoryArea
		 * @throws InaccessibleAreaException if the target memoryArea is in an inactive scope and
		 * neither a direct nor an indirect outer scope.
		*/

	public void executeInArea(Runnable logic)
		 throws InaccessibleAreaException{

		 executeInArea0(logic);

	 }


	/** 
	  * Runs the finalizers of the objects allocated in this memory area.
	 */
	native void runAllFinalizers();

		/**
		  Returns the memoryArea in which the current thread is running. Based on current scope stack of ATS.
		*/
	native MemoryArea getCurrentMemoryArea();

		/** 
		   Sets the current MemoryArea based on the stackInfo params (MemAreaStack).
		*/
	native void setCurrentMemoryArea(MemoryArea area);

		/**
		  Creates a memoryAreaInfo struct resides in the native world which can give us
		  all the required details like memory_header_count and memory_size.
		*/
	void registerMemoryArea(long virtualBase, long size){
		// Type codes passed to the native side are 1 for heap, 2 for either immortal kind and 3
		// for scoped. HeapMemory is tested first, so a class matching more than one test gets the
		// earliest code. Any other area is only printed and never registered.
		if(this instanceof HeapMemory)
			registerMemoryArea0(virtualBase,size,1);
		else if((this instanceof ImmortalMemory) || (this instanceof ImmortalPhysicalMemory))
			registerMemoryArea0(virtualBase,size,2);
		else if(this instanceof ScopedMemory)
			registerMemoryArea0(virtualBase,size,3);
		else
			System.out.println("Trying to register an unknown memory area "+this);
	}
		
	native void registerMemoryArea0(long virtualBase, long size, int type);
			
	/**
		Returns the memory area in which the object is allocated.
	*/
	static native MemoryArea getMemoryAreaForObject(Object object);

		/**
		  * Creates a new instance of the class in this memory area.
		  */
	private native Object newInstance0(Class clazz);

		/** 
		  * NewInstance using a constructor provided in allocation memory.
		 */
	private native Object newInstance1(Constructor client, Object[] parameter);

		/**
		  * This provides a array of the type to the specified MemoryArea
		  * implementation.
		*/

	private native Object newArray0(Class clazz, int number);

		/**
		 * This invokes the run method associated with the parameter Runnable logic.
		*/
	private native void executeInArea0(Runnable logic);

		/**
		 * This gives out the amount of memory consumed till that point of time.
		*/
	private native long getMemoryConsumed0();

		/**
		  * This gives out the amount of memory remaining till that point of time.
		  */
	private native long getMemoryRemaining0();

	/**
	 * This frees the memory allocated to the memory area.
	*/
	private native void freeMemory();

	/**
	 * Finalizers of objects allocated in this area run before its memory is freed, since those
	 * objects live in it.
	 */
	protected void finalize() throws Throwable{
		super.finalize();
		runAllFinalizers();
		freeMemory();
	}
}
