package javax.realtime;

import java.util.Vector;

/**
 * A period, cost and deadline shared by a group of schedulables.
 */
public class ProcessingGroupParameters {
    private HighResolutionTime start;
    private RelativeTime period;
    private RelativeTime cost;
    private RelativeTime deadline;
    private AsyncEventHandler missHandler;
    private Vector schedSet = new Vector();

    /**
     * As in PeriodicParameters, a null start stays null, so a thread counts its periods from its own
     * construction, and a null deadline is the period.
     */
    public ProcessingGroupParameters(HighResolutionTime start, RelativeTime period, RelativeTime cost,
	    RelativeTime deadline, AsyncEventHandler overrunHandler, AsyncEventHandler missHandler) {
	this.start = start;
	this.period = period;
	this.cost = cost;
	this.deadline = deadline == null ? period : deadline;
	this.missHandler = missHandler;
    }

    public HighResolutionTime getStart() {
	return start;
    }

    public RelativeTime getPeriod() {
	return period;
    }

    public RelativeTime getCost() {
	return cost;
    }

    public RelativeTime getDeadline() {
	return deadline;
    }

    public AsyncEventHandler getDeadlineMissHandler() {
	return missHandler;
    }

    void bind(Schedulable s) {
	if (!schedSet.contains(s))
	    schedSet.add(s);
    }

    void unbind(Schedulable s) {
	schedSet.remove(s);
    }
}
