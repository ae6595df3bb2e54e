package javax.realtime;

import java.util.Vector;

/**
 * The default fixed-priority scheduler. Its feasibility set is feasible while the summed
 * utilisation cost/period of its members is at most 1.
 */
public class PriorityScheduler extends Scheduler {
    private static PriorityScheduler theScheduler = new PriorityScheduler();
    private Vector feasibilitySet = new Vector();

    protected PriorityScheduler() {
    }

    public static PriorityScheduler instance() {
	return theScheduler;
    }

    /**
     * The lowest realtime priority, mapped to native priority 1 by RealtimeThread.
     */
    public int getMinPriority() {
	return 11;
    }

    /**
     * The top of DMScheduler's band of periodic priorities.
     */
    public int getMaxPriority() {
	return 266;
    }

    public int getNormPriority() {
	return (getMinPriority() + getMaxPriority()) / 2;
    }

    public String getPolicyName() {
	return "Fixed Priority";
    }

    protected synchronized boolean addToFeasibility(Schedulable schedulable) {
	if (!feasibilitySet.contains(schedulable))
	    feasibilitySet.add(schedulable);
	return isFeasible();
    }

    protected synchronized boolean removeFromFeasibility(Schedulable schedulable) {
	return feasibilitySet.remove(schedulable);
    }

    synchronized boolean inFeasibility(Schedulable schedulable) {
	return feasibilitySet.contains(schedulable);
    }

    public synchronized boolean isFeasible() {
	double utilisation = 0;
	for (int i = 0; i < feasibilitySet.size(); i++)
	    utilisation += utilisation((Schedulable) feasibilitySet.elementAt(i));
	return utilisation <= 1.0;
    }

    /**
     * The period comes from periodic parameters, then the group, then the sporadic minimum
     * interarrival, as in RealtimeThread; the cost from the release parameters, else the group. A
     * member without either counts 0.
     */
    private static double utilisation(Schedulable s) {
	ReleaseParameters rp = s.getReleaseParameters();
	ProcessingGroupParameters gp = s.getProcessingGroupParameters();
	RelativeTime cost = rp != null ? rp.getCost() : null;
	RelativeTime period = null;
	if (rp instanceof PeriodicParameters)
	    period = ((PeriodicParameters) rp).getPeriod();
	else if (gp != null)
	    period = gp.getPeriod();
	else if (rp instanceof SporadicParameters)
	    period = ((SporadicParameters) rp).getMinimumInterarrival();
	if (cost == null && gp != null)
	    cost = gp.getCost();
	if (cost == null || period == null || nanos(period) == 0)
	    return 0;
	return (double) nanos(cost) / nanos(period);
    }

    private static long nanos(RelativeTime t) {
	return t.getMilliseconds() * 1000000L + t.getNanoseconds();
    }

    public synchronized boolean changeIfFeasible(Schedulable schedulable, ReleaseParameters release,
	    MemoryParameters memory) {
	return setIfFeasible(schedulable, release, memory, schedulable.getProcessingGroupParameters());
    }

    public void fireSchedulable(Schedulable schedulable) {
	if (schedulable instanceof RealtimeThread)
	    ((RealtimeThread) schedulable).start();
	else if (schedulable instanceof AsyncEventHandler)
	    ((AsyncEventHandler) schedulable).handle();
    }
}
