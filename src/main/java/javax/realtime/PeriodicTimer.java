package javax.realtime;

/** 
  * PeriodTimer extends Timer and provides specialized operations applicable to a timer that will be repeatedly released at regular intervals.
  * The timer implements a time-line formed out of a repeating series of periodic firing interval. The first interval begins at time 'start' and ends at time start+interval.
 */

public class PeriodicTimer extends Timer {
	/**
	  * Contains the Relative Time Interval 
	 */
	private RelativeTime interval;

	/**
	  * Contains Interarrival time in ms.
	 */
	private long inter_milli;

	/**
	  * Contains Interarrival time in ns.
	 */
	private int inter_nano;

	/**
	  *Contruct a new timer with its fire time, interval period and handler.
	  * @param start HighResolutionTime time at which the timer first expires.
	  * @param interval RelativeTime period of the timer.
	  * @param handler AsyncEventHandler to be fired when timer expires
	*/
	public PeriodicTimer(HighResolutionTime start, RelativeTime interval, AsyncEventHandler handler) {
		super(start, null, handler);
		// With a null start, the first firing time is the timer clock's current time.
		if (start == null) 
			time = clock.getTime();
		this.interval = interval;

		// The interval is split into milliseconds and nanoseconds once, because fire() waits with
		// these values. A null interval throws NullPointerException here.
		RelativeTime rt = interval.getInterarrivalTime(null);
		inter_milli = rt.getMilliseconds();
		inter_nano = rt.getNanoseconds();
	}

/**
  *Constructs a PeriodicTimer with a specific start
  * @param start HighResolutionTime start time of the timer
  * @param interval RelativeTime period of the timer
  * @param clock Clock to be used for this timer
  * @param handler the AsyncEventHandler to be fired when the timer expires
*/

public PeriodicTimer(HighResolutionTime start, RelativeTime interval, Clock clock, AsyncEventHandler handler) {
	super(start, clock, handler);
	if (start == null) 
		time = clock.getTime();
	this.interval = interval;

	RelativeTime rt = interval.getInterarrivalTime(null);
	inter_milli = rt.getMilliseconds();
	inter_nano = rt.getNanoseconds();
}

/**
  * Returns PeriodicParameters built from the start time and interval of this timer,
  * with zero cost and the interval as deadline.
 */

public ReleaseParameters createReleaseParameters(){
	// The result has zero cost and uses the interval as both period and deadline.
	return new PeriodicParameters(time, interval, new RelativeTime(0, 0), interval, null, null);
}

/** 
  * Fires the handler repeatedly, waiting one interval between firings.
  */

public void fire() {
	// This loop never returns. A disabled timer still waits each interval and only skips the
	// handler, so the fire() call at the end of Init never returns either.
	do{
		if (isEnabled) super.fire();
		try {
			waitLock.wait(inter_milli, inter_nano);
		} catch (Exception e) { 
			e.printStackTrace(); 
		}
	}while(true);
}

/**
  * Calculates the time of its next firing.
*/
public AbsoluteTime getFireTime() {
	// The result is the start time plus one interval, with no count of periods already elapsed.
	// For example, a start of 1000 ms and an interval of 200 ms give 1200 ms.
	AbsoluteTime at = time.absolute(clock, null);
	return at.add(interval.getInterarrivalTime(null));
}

/**
  * Returns the Period.
 */
public RelativeTime getInterval() {
	return interval;
}


/**
  * Sets the period of the timer.
 */

public void setInterval(RelativeTime interval) {
	synchronized (waitLock) {
		this.interval = interval;
		// The cached milliseconds and nanoseconds change with the interval, so fire() uses the new
		// period from its next wait.
		RelativeTime rt = interval.getInterarrivalTime(null);
		inter_milli = rt.getMilliseconds();
		inter_nano = rt.getNanoseconds();
	}
}
/**
  * Runs and calculates all fields of the HighResolutionTime
  * by provding start, clock, and the interval of the Timer.
  * Calculates milli/nanosecs till next interval occurs.
 */

protected void Init(){
	do{
		awaitEnable();
		// Same due-time loop as OneShotTimer.Init, except that firing here enters the periodic
		// loop in fire().
		at = time.absolute(clock, at);
		AbsoluteTime now = clock.getTime();
		RelativeTime rt = at.subtract(now);
		long milli = rt.getMilliseconds();
		int nano = rt.getNanoseconds();
	
	if ((milli < 0) || (nano < 0) || ((milli == 0) && (nano == 0))) {
		if (isEnabled) 
			break;
	}
	else {
		if (isEnabled) {
			try {
				waitLock.wait(milli, nano);
				if (rescheduled) {
					rescheduled = false;
					continue;
				}
			}
			catch (Exception e) { 
				e.printStackTrace(); 
			}
			// A wait that ends early waits again.
			if (clock.getTime().compareTo(at) < 0)
				continue;
			fire();
			return;
		}
	}
   } while (true);
     fire();
   }
}
