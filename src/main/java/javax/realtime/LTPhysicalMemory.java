package javax.realtime;

/**
 LTPhysicalMemory is a memory area which will be allocated at real physical memory address.
 This is a scoped memory area and there is no garbage collection.It will be provided either with
 the physical memory range or a size of physical memory range. The second option may not
 always work, as the Physical Memory Manager will be expected to provide out an memory area
 of the requester's size or more. If the size is not as per this requirement specification no guarantees
 can be provided about the predictability of  access time for the allocation of the memory area.
 */

public class LTPhysicalMemory extends ScopedMemory {
	/**
	 * Address returned by PhysicalMemoryManager.create; it is registered with the runtime and
	 * later passed to PhysicalMemoryManager.free.
	 */
	private long virtualAddress;
	/**
	 * Zero when the constructor takes no base, so the manager chose where the range lies.
	 */
	private long base;
	/**
	 * Byte size as registered and as later freed; in the SizeEstimator constructors it is the
	 * value of getEstimate().
	 */
	private long size;

	/**
	  * Creates a physical memory scope allocated by physical memory manager.
	  * Can throw many exceptions (including SecurityErrorException &amp; others).
	  *
	  * @param type the type of physical memory requested.
	  * @param size the size of physical memory requested.
	  * @throws SecurityException if User is unauthorized to
	  * create memory of said type and size
	  * @throws SizeOutOfBoundsException if any illegal
	  * size is given as input
	  * @throws UnsupportedPhysicalMemoryException if the
	  * particular memory type requested doesn't exist
	  * @throws MemoryTypeConflictException if the memory
	  * space requested is already taken.
	*/
	public LTPhysicalMemory(Object type, long size)
               throws SecurityException, 
		SizeOutOfBoundsException, 
		UnsupportedPhysicalMemoryException, 
		MemoryTypeConflictException{

		// The superclass is built before the manager is asked for memory, so if create throws,
		// nothing is registered and no address is held.
		super(size);
		// Any of the declared exceptions from create ends construction here, before the area is
		// registered.
		virtualAddress=PhysicalMemoryManager.create(type, size);
		this.size=size;
		base=0; 
		// Runs only after virtualAddress and size are set, because it passes both; this class is a
		// ScopedMemory, so registerMemoryArea takes its scoped branch and passes type 3.
		registerMemoryArea(virtualAddress, this.size);
	}

  	/**
 	 * Creates a new physical memory range at base using the physical memory manager.
	 * Can throw many exceptions including SecurityException and others).
	 *
	 * @param type the type of physical memory requested.
	 * @param base the starting address of the memory area.
	 * @param size the size of physical memory requested.
	 *
	 * @throws SecurityException if User is unauthorized to
	 * create memory of said type and size
	 * @throws SizeOutOfBoundsException if any illegal
	 * size is given as input
          * @throws OffsetOutOfBoundsException if the offset
	  * given is not within bounds.
	 * @throws UnsupportedPhysicalMemoryException if the
	 * particular memory type requested doesn't exist
          * @throws MemoryTypeConflictException if the memory
	  * space requested is already taken.
	 * @throws MemoryInUseException if the physical memory
	 * range to be mapped at base is already being used by a
	 * physical memory range.
  	*/

  	public LTPhysicalMemory(Object type, long base, long size)
            	throws SecurityException, 
	     	SizeOutOfBoundsException, 
	     	OffsetOutOfBoundsException, 
	     	UnsupportedPhysicalMemoryException, 
	     	MemoryTypeConflictException,
     		MemoryInUseException{

			super(size);
			// Same order as the size-only form, but the manager is asked for the range starting at
			// base, which adds the offset and in-use failures.
			virtualAddress=PhysicalMemoryManager.create(type, base, size);
			this.size=size;
			this.base=base;
			registerMemoryArea(virtualAddress, this.size);
	}

	/**
 	 * Creates a physical memory scope allocated by physical memory manager.
	 * Can throw many exceptions including SecurityException and others).
	 *
	 * @param type the type of physical memory requested.
	 * @param size the size of physical memory requested.
	 *
	 * @throws SecurityException if User is unauthorized to
	 * create memory of said type and size
	 * @throws SizeOutOfBoundsException if any illegal
	 * size is given as input
	 * @throws UnsupportedPhysicalMemoryException if the
	 * particular memory type requested doesn't exist
 	 *@throws MemoryTypeConflictException if the memory
	 * space requested is already taken.
 	*/

	public LTPhysicalMemory(Object type, SizeEstimator size)
			throws SecurityException, 
			SizeOutOfBoundsException, 
			UnsupportedPhysicalMemoryException, 
			MemoryTypeConflictException{

			super(size);
			// The estimator's value is taken here for the mapping and again below for the stored
			// size.
			virtualAddress=PhysicalMemoryManager.create(type, size.getEstimate());
			this.base=0;
			this.size=size.getEstimate();
			registerMemoryArea(virtualAddress, this.size);
	}

 	/**
 	 * Creates a new physical memory area at base using the physical memory manager.
 	 * Can throw many exceptions including SecurityException and others).
	 *
  	 * @param type the type of physical memory requested.
	 * @param base the starting address of the memory area.
	 * @param size the size of physical memory requested.
	 *
	 * @throws SecurityException if User is unauthorized to
	 * create memory of said type and size
	 * @throws SizeOutOfBoundsException if any illegal
	 * size is given as input
	 * @throws OffsetOutOfBoundsException if the offset
	 * given is not within bounds.
  	 * @throws UnsupportedPhysicalMemoryException if the
  	 * particular memory type requested doesn't exist
	 * @throws MemoryTypeConflictException if the memory
	 * space requested is already taken.
	 * @throws MemoryInUseException if the physical memory
	 * range to be mapped at base is already being used by a
 	 * physical memory area.
 	*/

	public LTPhysicalMemory(Object type, long base, SizeEstimator size)
                    throws SecurityException, 
		SizeOutOfBoundsException, 
		OffsetOutOfBoundsException, 
		UnsupportedPhysicalMemoryException, 
		MemoryTypeConflictException,
		MemoryInUseException{
		
		super(size);
		virtualAddress=PhysicalMemoryManager.create(type, base, size.getEstimate());
		this.size=size.getEstimate();
		this.base=base;
		registerMemoryArea(virtualAddress, this.size);
	}

	/**
	 * Creates a physical memory scope allocated by physical memory manager.
	 * Can throw many exceptions including SecurityException and others).
	 * Takes a runnable as an argument.
	 *
     	 * @param type the type of physical memory requested.
	 * @param size the size of physical memory requested.
	 * @param logic the runnable on which object enter() is
	 * eventually invoked.
	 *
	 * @throws SecurityException if User is unauthorized to
	 * create memory of said type and size
	 * @throws SizeOutOfBoundsException if any illegal
	 * size is given as input
     	 * @throws UnsupportedPhysicalMemoryException if
	 * the particular memory type requested doesn't exist
     	 * @throws MemoryTypeConflictException if the memory
   	 * space requested is already taken.
   	*/
     
   	public LTPhysicalMemory(Object type, long size, Runnable logic)
                    throws SecurityException, 
		SizeOutOfBoundsException, 
		UnsupportedPhysicalMemoryException, 
		MemoryTypeConflictException{

		// logic goes to the superclass constructor; MemoryArea.enter() with no argument runs the
		// attached Runnable.
		super(size, logic);
		virtualAddress=PhysicalMemoryManager.create(type, size);
		this.size=size;
		base=0;
		registerMemoryArea(virtualAddress, this.size);
   	}
   
 	/**
	 * Creates a new physical memory area at base using the
	 * physical memory manager. Can throw many exceptions
	 * including SecurityException and others).
	 * Takes in a runnable on which object enter() is
	 * eventually invoked.
	 *
	 * @param type the type of physical memory requested.
	 * @param base the starting address of the memory area.
	 * @param size the size of physical memory requested.
	 * @param logic the runnable.
	 *
	 * @throws SecurityException if User is unauthorized to
	 * create memory of said type and size
	 * @throws SizeOutOfBoundsException if any illegal
	 * size is given as input
     	 * @throws OffsetOutOfBoundsException if the offset
   	 * given is not within bounds.
     	 * @throws UnsupportedPhysicalMemoryException if the
	 * particular memory type requested doesn't exist
     	 * @throws MemoryTypeConflictException if the memory
	 * space requested is already taken.
     	 * @throws MemoryInUseException if the physical
	 * memory range to be mapped at base is already
 	 * being used by a physical memory area.
   	*/
     
   	public LTPhysicalMemory(Object type, long base, long size, Runnable logic)
                   throws SecurityException, 
	 	SizeOutOfBoundsException, 
	 	OffsetOutOfBoundsException, 
	 	UnsupportedPhysicalMemoryException, 
	 	MemoryTypeConflictException,
	 	MemoryInUseException{

		// Same as the base-and-size form without logic, with the Runnable handed to the
		// superclass.
		super(size, logic);
		virtualAddress=PhysicalMemoryManager.create(type, base, size);
		this.base=base;
		this.size=size;
		registerMemoryArea(virtualAddress, this.size);
   	}
   
   	/**
	  * Creates a physical memory area allocated by physical
	  * memory manager. Can throw many exceptions including
          * SecurityException and others).
	  * 
          * @param type the type of physical memory requested
	  * @param size the size of physical memory requested.
          * @param logic the runnable.
	  * @throws SecurityException if User is
	  * unauthorized to create memory of said type and size
	  * @throws SizeOutOfBoundsException if any illegal size is given as input
     	  * @throws UnsupportedPhysicalMemoryException if the particular
 	  * memory type requested doesn't exist
	  * @throws MemoryTypeConflictException if the memory space
          * requested is already taken.
   	*/

   	public LTPhysicalMemory(Object type, SizeEstimator size, Runnable logic)
		throws SecurityException,
		SizeOutOfBoundsException, 
		UnsupportedPhysicalMemoryException, 
		MemoryTypeConflictException{
			
		super(size, logic);
		virtualAddress=PhysicalMemoryManager.create(type, size.getEstimate());
		this.size=size.getEstimate();
		base=0;
		registerMemoryArea(virtualAddress, this.size);
   	}
	
	/** 
	  * Creates a physical memory area at base using the physical
          * memory manager. Can throw many exceptions of types 
	  * SecurityException and others).
	  * @param type the type of physical memory requested.
	  * @param base the starting address of the memory area.
          * @param size the size of physical memory requested.
          * @param logic the runnable.
	  *
	  * @throws SecurityException if User is unauthorized to
	  * create memory of said type and size
	  * @throws SizeOutOfBoundsException if any illegal size is given as
 	  * input
	  * @throws OffsetOutOfBoundsException if the offset given is not
 	  * within bounds.
     	  * @throws UnsupportedPhysicalMemoryException if the particular
	  * memory type requested doesn't exist
     	  * @throws MemoryTypeConflictException if the memory space permit
	  * request is already taken.
 	  * @throws MemoryInUseException if the physical memory range to
	  * be mapped at base is already being used by a physical memory area.
   	*/

   	public LTPhysicalMemory(Object type, long base, SizeEstimator size, Runnable logic)
                      throws SecurityException, 
		SizeOutOfBoundsException, 
		OffsetOutOfBoundsException, 
		UnsupportedPhysicalMemoryException, 
		MemoryTypeConflictException,
		MemoryInUseException{
	
		super(size, logic);
		virtualAddress=PhysicalMemoryManager.create(type, base, size.getEstimate());
		this.size=size.getEstimate();
		this.base=base;
		registerMemoryArea(virtualAddress, this.size);
   	}

   	/** 
	  * Returns String
	  */
   	public String toString(){
		// The text is the superclass text prefixed with "(LTPhysicalMemory) ".
		return new String("(LTPhysicalMemory) "+super.toString());
   	}
	/**
	 * Overrides MemoryArea.finalize without calling it, so MemoryArea's native freeMemory is not
	 * run for this class; the range is returned through PhysicalMemoryManager.free instead.
	 */
	protected void finalize(){
		runAllFinalizers();
		 // Finalizers of objects in the area run first, because those objects live in this range;
		 // freeing first would leave them in released memory.
		 PhysicalMemoryManager.free(virtualAddress, size);
	}
}
