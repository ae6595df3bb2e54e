package javax.realtime;

/**
 * A scheduler: its feasibility analysis and how it releases schedulables.
 */
public abstract class Scheduler {

    public static Scheduler getDefaultScheduler() {
	return PriorityScheduler.instance();
    }

    protected abstract boolean addToFeasibility(Schedulable schedulable);

    protected abstract boolean removeFromFeasibility(Schedulable schedulable);

    public abstract boolean isFeasible();

    public abstract boolean changeIfFeasible(Schedulable schedulable, ReleaseParameters release,
	    MemoryParameters memory);

    public abstract String getPolicyName();

    public abstract void fireSchedulable(Schedulable schedulable);

    /**
     * Takes the schedulable out of the feasibility set, installs the new parameters and adds it
     * again. When the set is no longer feasible the old parameters are put back and false is
     * returned.
     */
    public synchronized boolean setIfFeasible(Schedulable schedulable, ReleaseParameters release,
	    MemoryParameters memory, ProcessingGroupParameters group) {
	ReleaseParameters oldRelease = schedulable.getReleaseParameters();
	MemoryParameters oldMemory = schedulable.getMemoryParameters();
	ProcessingGroupParameters oldGroup = schedulable.getProcessingGroupParameters();
	removeFromFeasibility(schedulable);
	install(schedulable, release, memory, group);
	addToFeasibility(schedulable);
	if (isFeasible())
	    return true;
	removeFromFeasibility(schedulable);
	install(schedulable, oldRelease, oldMemory, oldGroup);
	addToFeasibility(schedulable);
	return false;
    }

    /**
     * Only changed parameters are set, so the parameters' lists of bound schedulables keep their
     * order while PeriodicParameters.setIfFeasible walks them.
     */
    private static void install(Schedulable schedulable, ReleaseParameters release, MemoryParameters memory,
	    ProcessingGroupParameters group) {
	if (release != schedulable.getReleaseParameters())
	    schedulable.setReleaseParameters(release);
	if (memory != schedulable.getMemoryParameters())
	    schedulable.setMemoryParameters(memory);
	if (group != schedulable.getProcessingGroupParameters())
	    schedulable.setProcessingGroupParameters(group);
    }

    /**
     * A scheduler that keeps no set of its own has nobody in it.
     */
    boolean inFeasibility(Schedulable schedulable) {
	return false;
    }
}
