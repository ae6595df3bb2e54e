package javax.realtime;

/**
  * This is an exception that is thrown by LTPhysicalMemory when a physical memory space is requested and the permitted memory space in configuration data cannot be satisfied.
*/

public class MemoryTypeConflictException extends java.lang.Exception{
	/**
	 * A checked exception; the LTPhysicalMemory constructors declare it.
	 */
	public MemoryTypeConflictException(){
		super();
	}

	public MemoryTypeConflictException(String s){
		super(s);
	}
}
