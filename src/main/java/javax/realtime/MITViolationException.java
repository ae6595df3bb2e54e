package javax.realtime;

/**
  *An application will generate a MITViolationException whenever it
  * attempts to release an SchedulableObject too early when *
  * MinimumInterarrivalTime is enforced.
  */
public class MITViolationException extends java.lang.Exception{
	/**
	 * A checked exception, so every caller must catch or declare it.
	 */
	public MITViolationException(){
		super();
	}

	public MITViolationException(String description){
		super(description);
	}
}
