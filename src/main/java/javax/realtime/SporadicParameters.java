package javax.realtime;

/**
 * Release parameters of a schedulable released at most once per minimum interarrival time.
 */
public class SporadicParameters extends ReleaseParameters {
    private RelativeTime minimumInterarrival;

    /**
     * A null deadline is the minimum interarrival time.
     */
    public SporadicParameters(RelativeTime minimumInterarrival, RelativeTime cost, RelativeTime deadline,
	    AsyncEventHandler overrunHandler, AsyncEventHandler missHandler) {
	this.minimumInterarrival = minimumInterarrival;
	this.cost = cost;
	this.deadline = deadline == null ? minimumInterarrival : deadline;
	this.overrunHandler = overrunHandler;
	this.missHandler = missHandler;
    }

    public RelativeTime getMinimumInterarrival() {
	return minimumInterarrival;
    }
}
