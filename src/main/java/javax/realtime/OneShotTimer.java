package javax.realtime;

/**
  * OneShotTimer is a type of Timer which expires either at once only. It extends
  * Timer and implements only the Init method.Nothing much to add.  
 */

public class OneShotTimer extends Timer {

/**
  * Creates a OneShotTimer with start and AsyncEventHandler.
  * If start is null, the current time of the realtime clock is used.
  * @param start HighResolutionTime specifies when the event will be fired.
  * @param handler AsyncEventHandler specifies the handler to be fired.
 */
public OneShotTimer(HighResolutionTime start, AsyncEventHandler handler)
{
	super(start, null, handler);
	// A null start leaves time null, so it is set to the realtime clock's current time and Init
	// finds the timer already due.
	if (time == null) 
		time = Clock.getRealtimeClock().getTime();
}

/** 
  * OneShotTimer to be created from start, clock and AsyncEventHandler.
  * It replaces the default clock, if start has a time.
  * @param start HighResolutionTime specifies when the event will be fired.
  * @param clock Clock which the timer uses
  * @param handler AsyncEntHandler which specifies the handler to be fired.
*/

public OneShotTimer(HighResolutionTime start, Clock clock, AsyncEventHandler handler)
{
	super(start, clock, handler);
	if (time == null) 
		time = Clock.getRealtimeClock().getTime();
}

/**
  * Interprets the value of time from the HighResolution argument.
  * Throws waiting mechanism till timer expires.
  * Implements protected Init method from Timer
 */
protected void Init(){
	do{
		awaitEnable();
		// The absolute fire time is recomputed on each pass, so a rescheduled time takes effect on
		// the next loop.
		at = time.absolute(clock, at);
		AbsoluteTime now = clock.getTime();
		RelativeTime rt = at.subtract(now);
		long milli = rt.getMilliseconds();
		int nano = rt.getNanoseconds();
		// A negative component, or zero in both, means the fire time has been reached or passed.
		if ((milli < 0) || (nano < 0) || ((milli == 0) && (nano == 0))) {
			if (isEnabled)
				break;
		}else {
			if (isEnabled){
				try{
					waitLock.wait(milli, nano);
					// When the wait ends with rescheduled set, the flag is cleared and the time
					// recomputed instead of firing.
					if (rescheduled) {
						rescheduled = false;
						continue;
				}
			}catch(Exception e) { 
				e.printStackTrace(); 
			}
			// A timer disabled at its fire time does not fire, and waits to be enabled again. A
			// wait that ends early, by a wake-up or an exception that is only printed, waits again.
			if (!isEnabled || clock.getTime().compareTo(at) < 0)
				continue;
			fire();
			return;
		}
	}
}
while (true);
	fire();
}
}
