/*
 * Subclass constructors such as SporadicParameters fill the protected cost, deadline and handler
 * fields directly. schedSet records bound schedulables, each at most once.
 */
package javax.realtime;

import java.util.Vector;

/**
 * Cost, deadline and handlers shared by the kinds of release, and the schedulables bound to them.
 */
public class ReleaseParameters {
    protected RelativeTime cost;
    protected RelativeTime deadline;
    protected AsyncEventHandler overrunHandler;
    protected AsyncEventHandler missHandler;
    Vector schedSet = new Vector();

    protected ReleaseParameters() {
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

    /**
     * Only stores the value. No bound schedulable or scheduler is told of the change.
     */
    public void setCost(RelativeTime cost) {
	this.cost = cost;
    }

    public void setDeadline(RelativeTime deadline) {
	this.deadline = deadline;
    }

    void bind(Schedulable s) {
	if (!schedSet.contains(s))
	    schedSet.add(s);
    }

    /**
     * Removing a schedulable that was never bound leaves the list unchanged.
     */
    void unbind(Schedulable s) {
	schedSet.remove(s);
    }
}
