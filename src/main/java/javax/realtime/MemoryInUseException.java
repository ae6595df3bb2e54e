package javax.realtime;

/**
  * Thrown when a physical memory range to be mapped is already being used
  * by another physical memory area.
*/
public class MemoryInUseException extends java.lang.RuntimeException{

	/**
	 * Unchecked, so listing it in throws clauses is documentation only.
	 */
	public MemoryInUseException(){
		super();
	}
	
	public MemoryInUseException(String s){
		super(s);
	}
}
