package javax.realtime;

/**
 * Release parameters with a start time and a fixed period; the cost, deadline and handler fields
 * come from ReleaseParameters.
 */
public class PeriodicParameters extends ReleaseParameters {

	/**
 	 * Contains the time at which the first release occurs
  	*/

	protected HighResolutionTime start;

	/**
	  * Contains the length ot time between successive periodic schedulable object release
   	*/

	protected RelativeTime period;




	/**
	  * Creates new period parameters.
	  * @param start the time at which this schedule object is made schedulable
	  * @param period the periodic times of the schedulable objects
          * @param cost the cpu time per invocation
          * @param deadline the relative deadline , non-provision means deadine equals period
          * @param overrunHandler the handler to be fired in the event of a cost overrun;
          * @param missHandler the handler to be fired in the event of a deadline miss
	 */

	public PeriodicParameters(HighResolutionTime start,
				  RelativeTime period,
				  RelativeTime cost,
				  RelativeTime deadline,
				  AsyncEventHandler overrunHandler,
				  AsyncEventHandler missHandler){
		
		// A null start stays null: a thread then counts its periods from its own construction.
		this.start = start;
		this.period = period;
		this.cost = cost;
		// A null deadline takes the period object itself, not a copy, so both fields refer to the
		// same RelativeTime.
		if(deadline==null)
			this.deadline = period;
		else
			this.deadline = deadline;
		this.overrunHandler = overrunHandler;
		this.missHandler = missHandler;
	}


	/**
 	 * Sets this the period, cost, deadline if it.
	 * it is able to maintain the feasibility of the schedulabler
	 * which it is associated.
	 *@param period the new value of period
	 *@param cost the new value of cost
	 *@param deadline the new value of deadline
         *@return true if the new values were feasible, false otherwise
	*/

	public boolean setIfFeasible(RelativeTime period,
				     RelativeTime cost,
			             RelativeTime deadline){

	
		// The new values are applied first and each schedulable in schedSet is asked to accept
		// them. The first refusal restores the old period, cost and deadline, resubmits them to
		// the refusing schedulable and every one visited before it, and returns false.
		boolean retval=true;
		RelativeTime oldPeriod = getPeriod();
		RelativeTime oldCost = getCost();
		RelativeTime oldDeadline = getDeadline();
		Schedulable s;

		/* temporarily set the parameters to the new value */
		setPeriod(period);
		setCost(cost);
		setDeadline(deadline);

		// The Scheduler class object is the lock, so feasibility checks made here do not
		// interleave with others that lock it. The class is loaded on first use and cached in
		// schedulerClass.
		synchronized(schedulerClass != null ? schedulerClass : (schedulerClass = classForName("javax.realtime.Scheduler"))){
			for(int i=0; i<schedSet.size(); i++){
				s = (Schedulable)schedSet.elementAt(i);
				if(s.setReleaseParametersIfFeasible(this)==false){
					/* Parameters are not feasible - revert to the old values */
					setPeriod(oldPeriod);
					setCost(oldCost);
					setDeadline(oldDeadline);
					/* Also we have to modify all the other changed releaseParameters
					 * which are in the same schedulable set as this one */
					for(; i>=0; i--){
						s=(Schedulable)schedSet.elementAt(i);
						s.setReleaseParametersIfFeasible(this);
					}
					retval=false;
					break;
				}
			}
		}
		return retval;
	}

	/**
 	 * Gets the start time.
	 * @return start returns the start field by reference.
	*/

	public HighResolutionTime getStart(){
		// The stored object is returned, so changes made to it change these parameters.
		return start;
	}

	/**
	  * Sets the start field.
	  * @param start the new starting field of the period.
	*/

	public void setStart(HighResolutionTime start){
		this.start = start;
	}

	/**
 	 * Gets the period field of the parameters.
 	*/

	public RelativeTime getPeriod(){
		return period;
	}


	/**
	  * Sets the period field of the parameters.
	  * @param p the new period value.
	*/

	public void setPeriod(RelativeTime p){
		period = p;
	}

	static Class schedulerClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
