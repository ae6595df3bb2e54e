/*
 * Contract for a Runnable that a Scheduler manages through four kinds of parameter objects:
 * release, memory, scheduling and processing group. Each kind has a getter, a setter and an
 * IfFeasible setter, and the setIfFeasible overloads take several kinds at once. All of these
 * report their outcome as a boolean. addToFeasibility, addIfFeasible and removeFromFeasibility
 * also return booleans, and both setScheduler forms may throw IllegalThreadStateException.
 */
package javax.realtime;

public interface Schedulable extends Runnable
{
    public boolean addToFeasibility();
	public boolean addIfFeasible();
    public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory);
	public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory, ProcessingGroupParameters processingGroup);
	public boolean setIfFeasible(ReleaseParameters release, ProcessingGroupParameters processingGroup);
    public MemoryParameters getMemoryParameters();
    public ReleaseParameters getReleaseParameters();
    public Scheduler getScheduler();
    public SchedulingParameters getSchedulingParameters();
	public ProcessingGroupParameters getProcessingGroupParameters();
    public boolean removeFromFeasibility();
    public void setMemoryParameters(MemoryParameters memory);
    public void setReleaseParameters(ReleaseParameters release);
	public void setProcessingGroupParameters(ProcessingGroupParameters processingGroup);
    public void setScheduler(Scheduler scheduler) throws IllegalThreadStateException;
    /**
     * Takes the scheduler and all four parameter objects in one call.
     */
    public void setScheduler(
	Scheduler scheduler, SchedulingParameters scheduling,
	ReleaseParameters release, MemoryParameters memory,
	ProcessingGroupParameters processingGroup)
	throws IllegalThreadStateException;
    public void setSchedulingParameters(SchedulingParameters scheduling);
	public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters processingGroup);
	public boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling);
	public boolean setReleaseParametersIfFeasible(ReleaseParameters release);
	public boolean setMemoryParametersIfFeasible(MemoryParameters memory);
}
