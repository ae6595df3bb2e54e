package javax.realtime;

public class RealtimeThread extends Thread implements Schedulable {

    private boolean blockOnWaitForNextPeriod = false;
    int RTPriority = 0;
    Scheduler scheduler;

    SchedulingParameters scheduling = null;
    ReleaseParameters releaseParameters = null;
    MemoryParameters memoryParameters = null;
    /**
     * By default this is the creating thread's current area. The full constructor replaces it with
     * its area argument, even when that argument is null.
     */
    MemoryArea memoryArea = getCurrentMemoryArea();
    ProcessingGroupParameters groupParameters = null;
    Runnable logic = null;
    private boolean pending = false;
    private long startOfPeriodMicros = 0;
    private int initialMemoryAreaIndex = 0;

    int immortalAllocated = 0;
    int memAreaAllocated = 0;
    int heapAllocated = 0;
    long startTime = 0;

    /**
     * Sleeps until an absolute time in microseconds.
     */
    private native void sleepMicrosUntil0(long micros, int threadNum); // used
                                                                       // for
                                                                       // periodic
                                                                       // timer
    private native int waitForNextPeriod0(long micros);

    private native boolean canChangeScheduler0();

    private native void setNativeRealtimePriority(int priority);

    private native long startNextPeriodMicros0();

    private static native void yield0();

    private void setRTPriority(int priority) {
	RTPriority = priority;
    }

    private int getRTPriority() {
	return RTPriority;
    }

    // implementations returns the period in relative time for
    // waiting on the next periodic interval....
    private long getPeriodMillis() {
	// Periodic release parameters come first, then the group, then the sporadic minimum
	// interarrival. Anything else, or an exception, gives 0.
	try {
	    if (releaseParameters instanceof PeriodicParameters)
		return ((PeriodicParameters) releaseParameters).period.getMilliseconds();
	    else if (groupParameters != null)
		return groupParameters.getPeriod().getMilliseconds();
	    else if (releaseParameters instanceof SporadicParameters)
		return ((SporadicParameters) releaseParameters).getMinimumInterarrival().getMilliseconds();
	    else
		return 0;
	} catch (java.lang.Exception e) {
	}
	return 0;
    }

    private long getPeriodNanos() {
	try {
	    if (releaseParameters instanceof PeriodicParameters)
		return ((PeriodicParameters) releaseParameters).period.getNanoseconds();
	    else if (groupParameters != null)
		return groupParameters.getPeriod().getNanoseconds();
	    else if (releaseParameters instanceof SporadicParameters)
		return ((SporadicParameters) releaseParameters).getMinimumInterarrival().getNanoseconds();

	    else
		return 0;
	} catch (java.lang.Exception e) {
	}
	return 0;
    }

    private AbsoluteTime absoluteStart = null;

    /**
     * A relative start is turned into now plus the offset once and then cached, so later calls
     * return the same instant. getStartNanos shares the same cache.
     */
    private long getStartMillis() {
	try {
	    if (releaseParameters instanceof PeriodicParameters) {
		PeriodicParameters pp = (PeriodicParameters) releaseParameters;
		if (pp.start instanceof RelativeTime) {
		    if (absoluteStart == null) {
			absoluteStart = new AbsoluteTime(new java.util.Date(System.currentTimeMillis()));
			absoluteStart = ((RelativeTime) pp.start).absolute(null, absoluteStart);
		    }
		} else
		    absoluteStart = (AbsoluteTime) pp.start;
		return absoluteStart.getMilliseconds();
	    } else if (groupParameters != null) {

		HighResolutionTime ht = groupParameters.getStart();
		if (ht instanceof RelativeTime) {
		    if (absoluteStart == null) {
			absoluteStart = new AbsoluteTime(new java.util.Date(System.currentTimeMillis()));
			absoluteStart = ht.absolute(null, absoluteStart);
		    }
		} else
		    absoluteStart = (AbsoluteTime) ht;

		return absoluteStart.getMilliseconds();
	    } else
		return 0;
	} catch (java.lang.Exception e) {
	    e.printStackTrace();
	}
	return 0;
    }

    private int getStartNanos() {
	try {
	    if (releaseParameters instanceof PeriodicParameters) {
		PeriodicParameters pp = (PeriodicParameters) releaseParameters;
		if (pp.start instanceof RelativeTime) {
		    if (absoluteStart == null) {
			absoluteStart = new AbsoluteTime(new java.util.Date(System.currentTimeMillis()));
			absoluteStart = ((RelativeTime) pp.start).absolute(null, absoluteStart);
		    }
		} else
		    absoluteStart = (AbsoluteTime) pp.start;
		return absoluteStart.getNanoseconds();
	    } else if (groupParameters != null) {
		HighResolutionTime ht = groupParameters.getStart();
		if (ht instanceof RelativeTime) {
		    if (absoluteStart == null) {
			absoluteStart = new AbsoluteTime(new java.util.Date(System.currentTimeMillis()));
			absoluteStart = ht.absolute(null, absoluteStart);
		    }
		} else
		    absoluteStart = (AbsoluteTime) ht;
		return absoluteStart.getNanoseconds();
	    } else
		return 0;
	} catch (java.lang.Exception e) {
	    e.printStackTrace();
	}
	return 0;
    }

    public RealtimeThread() {
	super();
	SchedulingParameters sp;
	at = new AbsoluteTime();
	scheduling = null;
	try {
	    // This copies the creating thread's parameters into a new object, because parameters are
	    // bound to each thread. A non-realtime creator makes currentRealtimeThread throw, which
	    // leads to the normal priority.
	    sp = currentRealtimeThread().getSchedulingParameters();
	    if (sp instanceof ImportanceParameters)
		sp = new ImportanceParameters(((ImportanceParameters) sp).getPriority(),
			((ImportanceParameters) sp).getImportance());
	    else
		sp = new PriorityParameters(((PriorityParameters) sp).getPriority());
	} catch (Exception e) {
	    sp = new PriorityParameters(PriorityScheduler.instance().getNormPriority());
	}
	setSchedulingParameters(sp);
	scheduler = Scheduler.getDefaultScheduler();
	startTime = System.currentTimeMillis();
	arrival = new Object();
	// Locking on arrival uses priority inheritance.
	MonitorControl.setMonitorControl(arrival, new PriorityInheritance());
    }

    public RealtimeThread(SchedulingParameters scheduling) {
	super();
	SchedulingParameters sp;
	at = new AbsoluteTime();
	this.scheduler = Scheduler.getDefaultScheduler();
	setSchedulingParameters(scheduling);

	if (scheduling == null) {
	    try {
		sp = currentRealtimeThread().getSchedulingParameters();
		if (sp instanceof ImportanceParameters)
		    sp = new ImportanceParameters(((ImportanceParameters) sp).getPriority(),
			    ((ImportanceParameters) sp).getImportance());
		else
		    sp = new PriorityParameters(((PriorityParameters) sp).getPriority());
	    } catch (Exception e) {
		sp = new PriorityParameters(PriorityScheduler.instance().getNormPriority());
	    }
	    setSchedulingParameters(sp);
	}
	arrival = new Object();
	MonitorControl.setMonitorControl(arrival, new PriorityInheritance());
	startTime = System.currentTimeMillis();
    }

    public RealtimeThread(SchedulingParameters scheduling, ReleaseParameters release) {
	super();
	SchedulingParameters sp;
	at = new AbsoluteTime();
	this.scheduler = Scheduler.getDefaultScheduler();
	setSchedulingParameters(scheduling);
	if (scheduling == null) {
	    try {
		sp = currentRealtimeThread().getSchedulingParameters();
		if (sp instanceof ImportanceParameters)
		    sp = new ImportanceParameters(((ImportanceParameters) sp).getPriority(),
			    ((ImportanceParameters) sp).getImportance());
		else
		    sp = new PriorityParameters(((PriorityParameters) sp).getPriority());
	    } catch (Exception e) {
		sp = new PriorityParameters(PriorityScheduler.instance().getNormPriority());
	    }
	    setSchedulingParameters(sp);
	}
	setReleaseParameters(release);
	arrival = new Object();
	MonitorControl.setMonitorControl(arrival, new PriorityInheritance());
	if (release != null && release instanceof PeriodicParameters
		&& ((PeriodicParameters) release).getStart() != null) {
	    // This converts to microseconds: 5 ms plus 250000 ns gives 5000 + 250 = 5250 µs. A relative
	    // start counts from now.
	    startOfPeriodMicros = getStartMillis() * 1000;
	    startOfPeriodMicros += getStartNanos() / 1000;
	} else {
	    // Without a periodic start, periods are counted from the time of construction.
	    startOfPeriodMicros = System.currentTimeMillis() * 1000;
	}
	startTime = System.currentTimeMillis();
    }

    public RealtimeThread(SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory,
	    MemoryArea area, ProcessingGroupParameters group, Runnable logic) {
	super(logic);
	SchedulingParameters sp;
	at = new AbsoluteTime();
	this.scheduler = Scheduler.getDefaultScheduler();
	setSchedulingParameters(scheduling);
	if (scheduling == null) {
	    try {
		sp = currentRealtimeThread().getSchedulingParameters();
		if (sp instanceof ImportanceParameters)
		    sp = new ImportanceParameters(((ImportanceParameters) sp).getPriority(),
			    ((ImportanceParameters) sp).getImportance());
		else
		    sp = new PriorityParameters(((PriorityParameters) sp).getPriority());
	    } catch (Exception e) {
		sp = new PriorityParameters(PriorityScheduler.instance().getNormPriority());
	    }
	    setSchedulingParameters(sp);
	}
	setReleaseParameters(release);
	setMemoryParameters(memory);
	arrival = new Object();
	MonitorControl.setMonitorControl(arrival, new PriorityInheritance());
	if (release != null && release instanceof PeriodicParameters
		&& ((PeriodicParameters) release).getStart() != null) {
	    startOfPeriodMicros = getStartMillis() * 1000;
	    startOfPeriodMicros += getStartNanos() / 1000;
	} else if (group != null && group.getStart() != null) {
	    AbsoluteTime start = group.getStart().absolute(null, null);
	    startOfPeriodMicros = start.getMilliseconds() * 1000;
	    startOfPeriodMicros += start.getNanoseconds() / 1000;
	} else {
	    startOfPeriodMicros = System.currentTimeMillis() * 1000;
	}
	if (memoryParameters != null) {
	    memoryParameters.associateThread(this);
	}
	this.memoryArea = area;
	this.groupParameters = group;
	this.logic = logic;
	startTime = System.currentTimeMillis();
    }

    public boolean addToFeasibility() {
	return scheduler.addToFeasibility(this);
    }

    /**
     * Throws ClassCastException when called from a thread that is not a RealtimeThread.
     */
    public static RealtimeThread currentRealtimeThread() throws ClassCastException {
	if (!(Thread.currentThread() instanceof RealtimeThread)) {
	    throw new ClassCastException();
	}
	return (RealtimeThread) Thread.currentThread();
    }

    private int descheduleBlockings = 0;
    private AbsoluteTime at;

    public synchronized void deschedulePeriodic() {
	if (getReleaseParameters() == null || (!(getReleaseParameters() instanceof PeriodicParameters))) {
	    return;
	}
	blockOnWaitForNextPeriod = true;
	descheduleBlockings++;
    }

    public MemoryArea getMemoryArea() {
	return memoryArea;
    }

    public MemoryParameters getMemoryParameters() {
	return memoryParameters;
    }

    public ProcessingGroupParameters getProcessingGroupParameters() {
	return groupParameters;
    }

    public ReleaseParameters getReleaseParameters() {
	return releaseParameters;
    }

    public Scheduler getScheduler() {
	return scheduler;
    }

    public SchedulingParameters getSchedulingParameters() {
	return scheduling;
    }

    public synchronized void interrupt() {
	// check for do interruptible ...
	AsynchronouslyInterruptedException genericAIE = AsynchronouslyInterruptedException.getGeneric();
	// Outside a doInterruptible the AIE is posted and the thread is interrupted at once. Inside
	// one this happens only if the AIE is enabled; otherwise the interrupt is kept as pending.
	if (!genericAIE.isDoInterruptibleInProcess()) {
	    postAIE(genericAIE);
	    super.interrupt();
	    return;
	}
	if (genericAIE.isEnabled()) {
	    postAIE(genericAIE);
	    super.interrupt();
	} else {
	    pending = true;
	}
    }

    public boolean removeFromFeasibility() {
	// Returns true when there is no scheduler.
	if (scheduler != null) {
	    return scheduler.removeFromFeasibility(this);
	}
	return true;
    }

    public synchronized void schedulePeriodic() {
	if ((getReleaseParameters() == null) || (!(getReleaseParameters() instanceof PeriodicParameters))) {
	    return;
	}
	blockOnWaitForNextPeriod = false;
	// Each call cancels one deschedulePeriodic call or one skipped period counted by
	// waitForNextPeriod.
	descheduleBlockings--;
	notifyAll();
	return;
    }

    /**
     * This throws while the thread is in its scheduler's feasibility set. The old parameters are
     * unbound before the new ones are bound.
     */
    public void setMemoryParameters(MemoryParameters parameters) throws IllegalThreadStateException {
	if (scheduler != null) {
	    if (scheduler.inFeasibility(this)) {
		throw new IllegalThreadStateException();
	    }
	}
	if (memoryParameters != null) {
	    memoryParameters.deassociateThread(this);
	}
	memoryParameters = parameters;
	if (memoryParameters != null) {
	    memoryParameters.associateThread(this);
	}
    }

    public void setProcessingGroupParameters(ProcessingGroupParameters parameters) {
	if (scheduler != null) {
	    if (scheduler.inFeasibility(this)) {
		throw new IllegalThreadStateException();
	    }
	}
	if (groupParameters != null) {
	    groupParameters.unbind(this);
	}
	groupParameters = parameters;
	if (groupParameters != null) {
	    groupParameters.bind(this);
	}

    }

    private long getSkippedPeriods() {
	// Both parts are in microseconds. A period of 10 ms plus 500000 ns gives 10000 + 500 = 10500
	// µs.
	long periodMicros = (getPeriodMillis() * 1000 + getPeriodNanos() / 1000);
	long uElapsed = System.currentTimeMillis() * 1000 - startOfPeriodMicros;
	// Counts the whole periods since startOfPeriodMicros. With a start at 1000000 µs, now at
	// 1025000 µs and a period of 10000 µs, this is floor(25000 / 10000) = 2.
	return (long) Math.floor((double) uElapsed / periodMicros);
    }

    private void resetStartOfPeriod() {
	long periodMicros = (getPeriodMillis() * 1000 + getPeriodNanos() / 1000);

	long numberOfPeriodsToAdd = getSkippedPeriods();
	// One more than the skipped count so that the new start lies after now. With 2 skipped, the
	// start moves 3 periods, from 1000000 to 1030000, the next boundary. Before the start the
	// count is negative, and the start, the first release, stays.
	numberOfPeriodsToAdd++;
	startOfPeriodMicros += Math.max(0, numberOfPeriodsToAdd) * periodMicros;
    }

    public void setReleaseParameters(ReleaseParameters parameters) throws IllegalThreadStateException {
	if (scheduler != null) {
	    if (scheduler.inFeasibility(this)) {
		throw new IllegalThreadStateException();
	    }
	}
	if (releaseParameters != null) {
	    releaseParameters.unbind(this);
	}
	this.releaseParameters = parameters;
	if (releaseParameters != null) {
	    releaseParameters.bind(this);
	}
	// New periodic parameters clear the miss count, restart the deadline timer and realign the
	// period start to the next boundary after now.
	if (parameters instanceof PeriodicParameters) {
	    missedDeadlineCounter = 0;
	    resetDeadlineTimer();
	    resetStartOfPeriod();
	}
    }

    /**
     * The thread leaves the old scheduler's feasibility set first, because the setters below throw
     * while it is in that set. It is only added again after the new scheduler is assigned.
     */
    public void setScheduler(Scheduler scheduler, SchedulingParameters scheduling, ReleaseParameters release,
	    MemoryParameters memoryParameters, ProcessingGroupParameters processingGroup)
	    throws IllegalThreadStateException {
	// remove this thread from the current scheduler's feasibility set ...
	if (this.scheduler != null) {
	    synchronized (this.scheduler) {
		this.scheduler.removeFromFeasibility(this);
	    }
	}
	this.setSchedulingParameters(scheduling);
	this.setReleaseParameters(release);
	this.setMemoryParameters(memoryParameters);
	this.setProcessingGroupParameters(processingGroup);
	this.scheduler = scheduler;
	addToFeasibility();
    }

    public void setScheduler(Scheduler scheduler) throws IllegalThreadStateException {
	if (isAlive() && !canChangeScheduler0())
	    throw new IllegalThreadStateException();
	this.scheduler = scheduler;
    }

    public void setSchedulingParameters(SchedulingParameters scheduling) throws IllegalThreadStateException {
	if (isAlive() && !canChangeScheduler0())
	    throw new IllegalThreadStateException();
	// Null keeps the current parameters. The constructors rely on this before they fall back to
	// inherited parameters.
	if (scheduling == null)
	    return;

	// Both casts need a PriorityParameters; ImportanceParameters extends it, and any other
	// SchedulingParameters type throws ClassCastException here.
	if (this.scheduling != null) {
	    ((PriorityParameters) this.scheduling).unbind(this);
	}

	this.scheduling = scheduling;
	if (this.scheduling != null) {
	    ((PriorityParameters) this.scheduling).bind(this);
	}
	if (scheduling instanceof PriorityParameters) {
	    PriorityParameters p = (PriorityParameters) scheduling;
	    // This maps the scheduler's lowest priority to 1. With a minimum of 11, priority 11 gives
	    // 1 and priority 20 gives 10. A negative result leaves RTPriority unchanged.
	    int rtPriority = p.getPriority() - PriorityScheduler.instance().getMinPriority() + 1;
	    if (rtPriority >= 0)
		RTPriority = rtPriority;
	    if (isAlive())
		setNativeRealtimePriority(rtPriority);
	}
    }

    private RelativeTime rt = new RelativeTime();

    public static void sleep(Clock clock, HighResolutionTime time) throws InterruptedException {
	RealtimeThread crt = null;
	try {
	    crt = RealtimeThread.currentRealtimeThread();
	} catch (Exception e) {
	}
	// The current time is read into the thread's reusable AbsoluteTime so that an absolute wake-up
	// can be turned into a relative wait. Waiting on the thread's own monitor means that a
	// notifyAll on it, as schedulePeriodic does, also ends the sleep early. A plain thread uses
	// times and a monitor of its own.
	AbsoluteTime at = crt != null ? crt.at : new AbsoluteTime();
	Object lock = crt != null ? crt : new Object();
	clock.getTime(at);
	long millis;
	int nanos;
	if (time instanceof AbsoluteTime) {
	    // check for AbsoluteTime and convert to RelativeTime
	    RelativeTime rt = ((AbsoluteTime) time).subtract(at, crt != null ? crt.rt : null);
	    millis = rt.getMilliseconds();
	    nanos = rt.getNanoseconds();
	} else {
	    millis = time.getMilliseconds();
	    nanos = time.getNanoseconds();
	}
	// A time that has come, zero or negative, returns at once; Object.wait would take zero as
	// forever.
	synchronized (lock) {
	    if (millis > 0 || (millis == 0 && nanos > 0))
		lock.wait(millis, nanos);
	}
    }

    public static void sleep(HighResolutionTime time) throws InterruptedException {
	RealtimeThread.sleep(Clock.getRealtimeClock(), time);
    }

    /**
     * This is the absolute deadline of the current period in microseconds: the period start plus
     * the relative deadline.
     */
    private long currentDeadlineMicros() {
	return startOfPeriodMicros + releaseParameters.getDeadline().getMilliseconds() * 1000
		+ releaseParameters.getDeadline().getNanoseconds() / 1000;
    }

    public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory,
	    ProcessingGroupParameters group) {
	// Returns false when there is no scheduler.
	if (scheduler != null)
	    return scheduler.setIfFeasible(this, release, memory, group);
	return false;
    }

    public boolean setIfFeasible(ReleaseParameters release, ProcessingGroupParameters group) {
	return setIfFeasible(release, memoryParameters, group);
    }

    private boolean setIfFeasible(ProcessingGroupParameters group) {
	return setIfFeasible(releaseParameters, memoryParameters, group);

    }

    public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory) {
	return setIfFeasible(release, memory, groupParameters);
    }

    private boolean setIfFeasible(ReleaseParameters release) {
	return setIfFeasible(release, memoryParameters, groupParameters);
    }

    private boolean setIfFeasible(MemoryParameters memory) {
	return setIfFeasible(releaseParameters, memory, groupParameters);
    }

    public boolean addIfFeasible() {
	if (scheduler != null) {
	    synchronized (scheduler) {
		// The thread is added first and the whole set is tested, and it is removed again on
		// failure. Holding the scheduler's lock keeps the add, test and rollback together for
		// other code that locks the same scheduler.
		scheduler.addToFeasibility(this);
		if (scheduler.isFeasible()) {
		    return true;
		} else {
		    scheduler.removeFromFeasibility(this);
		    return false;
		}
	    }
	}
	return false;
    }

    private static class DeadlineMissPeriodicTimer extends PeriodicTimer {
	public RelativeTime period;
	private boolean firstTime;
	private AbsoluteTime starting;
	private final RealtimeThread outer;

	public DeadlineMissPeriodicTimer(RealtimeThread outer, HighResolutionTime start, RelativeTime interval,
		AsyncEventHandler handler) {
	    super(start, interval, handler);
	    this.outer = outer;
	    firstTime = true;
	    starting = start.absolute(Clock.getRealtimeClock(), starting);
	}

	public void fire() {
	    if (firstTime) {
		setInterval(period);
		firstTime = false;
	    }
	    super.fire();
	}
    }

    private DeadlineMissPeriodicTimer deadlineTimer = null;

    /**
     * The VM also calls this when the thread ends, however its logic is given: a thread that has
     * ended misses no deadline.
     */
    private void stopDeadlineTimer() {
	if (deadlineTimer != null) {
	    deadlineTimer.disable();
	    deadlineTimer = null;
	}
    }

    private void resetDeadlineTimer() {
	// Only a live thread has a timer. Before start nothing is created.
	if (isAlive()) {
	    stopDeadlineTimer();
	}
	if (getReleaseParameters() != null) {
	    AsyncEventHandler hdlr = getReleaseParameters().getDeadlineMissHandler();
	    if (hdlr != null) {
		if (isAlive())
		    startDeadlineTimer();
	    }
	}
    }

    private void startDeadlineTimer() {
	if (getReleaseParameters() != null) {
	    AsyncEventHandler hdlr = getReleaseParameters().getDeadlineMissHandler();
	    if (hdlr != null) {
		// A periodic thread's timer first fires at the deadline of its own period: the period start
		// plus the deadline, moved on by whole periods until it is not yet past; it then repeats
		// every period. A start at 0 ms, a deadline of 4 ms and a period of 10 ms, with the timer
		// started at 5 ms, fire at 14, 24 and 34 ms. Any other thread's timer starts one deadline
		// after now.
		HighResolutionTime first;
		if (getReleaseParameters() instanceof PeriodicParameters) {
		    long periodMicros = getPeriodMillis() * 1000 + getPeriodNanos() / 1000;
		    long deadlineMicros = currentDeadlineMicros();
		    long late = System.currentTimeMillis() * 1000 - deadlineMicros;
		    if (late >= 0)
			deadlineMicros += (late / periodMicros + 1) * periodMicros;
		    first = new AbsoluteTime(deadlineMicros / 1000, (int) (deadlineMicros % 1000) * 1000);
		} else
		    first = new RelativeTime(getReleaseParameters().getDeadline().getMilliseconds(),
			    getReleaseParameters().getDeadline().getNanoseconds());
		deadlineTimer = new DeadlineMissPeriodicTimer(this, first, new RelativeTime(getPeriodMillis(),
			(int) getPeriodNanos()), hdlr);
		deadlineTimer.period = new RelativeTime(getPeriodMillis(), (int) getPeriodNanos());
		deadlineTimer.start();
		deadlineTimer.enable();
		// This blocks until the timer reports that it has started, so that waitForNextPeriod does
		// not run before the timer is active.
		synchronized (deadlineTimer) {
		    if (!deadlineTimer.started) {
			try {
			    deadlineTimer.wait();
			} catch (Exception e) {
			}
		    }
		}
	    }
	}
    }

    private int missedDeadlineCounter = 0;
    private Object arrival;

    private void updateDeadlineMissedCounter() {
	long skippedPeriods = getSkippedPeriods();
	missedDeadlineCounter += skippedPeriods;
	// This is the deadline of the period now running: start plus skipped periods plus the relative
	// deadline. If it has already passed, the running period also counts as a miss.
	long nextDeadline = startOfPeriodMicros + skippedPeriods * (getPeriodMillis() * 1000
		+ getPeriodNanos() / 1000) + releaseParameters.getDeadline().getMilliseconds() * 1000
		+ releaseParameters.getDeadline().getNanoseconds() / 1000;
	long nowMicros = System.currentTimeMillis() * 1000;
	if (nextDeadline <= nowMicros) {
	    missedDeadlineCounter++;
	}

    }

    public boolean waitForNextPeriod() throws IllegalThreadStateException {
	long currentMicros;
	boolean retValue = true;
	if (releaseParameters == null || !(releaseParameters instanceof PeriodicParameters)) {
	    throw new IllegalThreadStateException("RealtimeThread not periodic");
	}

	currentMicros = System.currentTimeMillis() * 1000;
	// The deadline timer is off while the outcome is decided. Every path that reaches sleep or
	// returns enables it again.
	if (deadlineTimer != null) {
	    deadlineTimer.disable();
	}
	// This compares against the deadline of the period that is just ending, measured from
	// startOfPeriodMicros.
	if (currentMicros > currentDeadlineMicros()) {
	    // the thread completed after its deadline
	    try {
		AsyncEventHandler hdlr = getReleaseParameters().getDeadlineMissHandler();
		if (hdlr != null) {
		    synchronized (this) {
			long uElapsed = (currentMicros - startOfPeriodMicros);

			long skippedPeriods = getSkippedPeriods();
			// Besides whole periods, this adds one miss when a deadline length fits in the rest of
			// the elapsed time, since a period holds one deadline. With a period of 10000 µs, a
			// deadline of 4000 µs and 25000 µs elapsed, that is 2 periods plus
			// min(1, floor(5000 / 4000)) = 1, so 3. Each one adds to descheduleBlockings, so the
			// wait loop below blocks until schedulePeriodic has been called that many times.
			skippedPeriods += Math.min(1, Math.floor((uElapsed - (double) skippedPeriods
				* (getPeriodMillis() * 1000 + getPeriodNanos() / 1000))
				/ (releaseParameters.getDeadline().getMilliseconds() * 1000 + releaseParameters
					.getDeadline().getNanoseconds() / 1000)));

			descheduleBlockings += skippedPeriods;
			if (skippedPeriods > 0) {

			    retValue = false;
			} else
			    retValue = true;
		    }
		} else {
		    updateDeadlineMissedCounter();
		    resetStartOfPeriod();

		    // updateDeadlineMissedCounter counted the late period that this call reports by
		    // returning false, so one miss is taken off here.
		    missedDeadlineCounter--;
		    if (deadlineTimer != null)
			deadlineTimer.enable();
		    return false;
		}
	    } catch (java.lang.Exception e) {
		e.printStackTrace();
	    }

	} else if (missedDeadlineCounter > 0) {

	    // consume a deadline miss that was counted earlier
	    missedDeadlineCounter--;
	    if (deadlineTimer != null)
		deadlineTimer.enable();
	    return false;

	}

	synchronized (this) {
	    // This waits while deschedulePeriodic calls, or skipped periods, are not yet cancelled by
	    // schedulePeriodic, which decrements the count and calls notifyAll.
	    while (descheduleBlockings > 0) {
		try {
		    if (deadlineTimer != null)
			deadlineTimer.enable();

		    wait();
		} catch (Exception e) {
		}
	    }
	}
	// reset just before sleeping on counter to keep as accurate as possible
	resetStartOfPeriod();

	// Only a thread whose name is a decimal number passes that number; any other name passes -1.
	int tnum = -1;
	try {
	    tnum = Integer.parseInt(getName());
	} catch (Exception e) {
	}
	// blocking call
	sleepMicrosUntil0(startOfPeriodMicros, tnum);
	if (deadlineTimer != null)
	    deadlineTimer.enable();
	return retValue;
    }

    private long previousArrival = 0;
    private int arrivalCount = 0;

    /**
     * The assigned area is pushed only when it is not already on top. Scoped areas are reference
     * counted while the area's lock is held.
     */
    void enterMemoryArea() {
	if (memoryArea != null) {
	    int depth = getMemoryAreaStackDepth();
	    MemoryArea area = getOuterMemoryArea(depth - 1);
	    if (!memoryArea.equals(area)) {
		synchronized (memoryArea) {
		    pushMemoryArea(memoryArea);
		    if (memoryArea instanceof ScopedMemory) {
			((ScopedMemory) memoryArea).incrementReferenceCount();
		    }
		}
	    }
	}
    }

    void exitMemoryArea() {
	MemoryArea popped = getCurrentMemoryArea();
	// This pops every area, not just one, and decrements scoped counts, until the current area is
	// null.
	do {
	    synchronized (popped) {
		if (popped instanceof ScopedMemory) {
		    ScopedMemory sm = (ScopedMemory) popped;
		    sm.decrementReferenceCount();
		}
		popMemoryArea();
		popped = getCurrentMemoryArea();
	    }
	} while (popped != null);
    }

    /**
     * The counters include the bytes of the request being checked; a refused request is taken back
     * out of them. The rate is integer bytes per millisecond before it becomes a float: 2500 bytes
     * over 1000 ms gives 2, and less than a millisecond counts as one.
     */
    private synchronized boolean allowAllocation(MemoryArea memArea, int numBytes) {
	int heap = heapAllocated, immortal = immortalAllocated, area = memAreaAllocated;
	if (countAllocation(memArea, numBytes))
	    return true;
	heapAllocated = heap;
	immortalAllocated = immortal;
	memAreaAllocated = area;
	return false;
    }

    private boolean countAllocation(MemoryArea memArea, int numBytes) {
	long limit;
	boolean result = false;

	// sufficient to return true quickly if memoryParameters are NULL
	if (memoryParameters == null)
	    return true;

	// Determine if allocated is being done in Heap
	if (memArea == null || memArea instanceof HeapMemory) {
	    // If is of heap based memory
	    // increment amount heap allocated for
	    // this particular realtime thread
	    heapAllocated += numBytes;
	}

	// Determine if allocated if being done in Immortal
	if (memArea instanceof ImmortalMemory || memArea instanceof ImmortalPhysicalMemory) {
	    // If is of immortal based memory
	    // increment amount of immortal mem allocated
	    // for this particular realtime thread
	    immortalAllocated += numBytes;
	}

	// Determine if allocated in MemoryArea for this Realtime Thread
	if (memArea != null && memArea.equals(memoryArea)) {
	    // If is of same memory area to which this realtime thread is assigned
	    // increment amount allocated for this particular realtime thread
	    memAreaAllocated += numBytes;
	}

	// Get allocation limit rate for this realtime threads memory parameters
	if ((limit = memoryParameters.getAllocationRate()) >= 0) {
	    // If allocation limit is 0 or greater
	    // calculate expected allocation rate

	    // determine current time stamp
	    long currentTime = System.currentTimeMillis();

	    // calculate expected allocation using (expected bytes allocated)/(elapsed time)
	    float expectedAllocRate = heapAllocated / Math.max(1, currentTime - startTime);

	    // Now compare expected allocation against limit
	    if (expectedAllocRate > limit) {
		// prevent this allocation by returning false
		// it is out of limit
		return false;
	    }

	} // may fall out of block if allocation rate is negative

	// Get maximum immortal memory from this realtime threads
	// associated memory parameters
	if ((limit = memoryParameters.getMaxImmortal()) >= 0) {
	    // If returned limit is greater than equal to zero
	    // compare currently allocated immortal memory
	    // against respective limit
	    if (immortalAllocated > limit) {
		// prevent this allocation by returning false
		// it is out of limit
		return false;
	    }
	} // may fall out of block if immortal memory limit is negative

	// Get maximum allocated amount in memory area associated
	// with this realtime thread
	if ((limit = memoryParameters.getMaxMemoryArea()) >= 0) {
	    // If returned limit is greater than equal to zero
	    // compare currently allocated memory area memory
	    // against respective limit
	    if (memAreaAllocated > limit) {
		// prevent this allocation by returning false
		// it is out of limit
		return false;
	    }
	} // may fall out of block if memory area limit is negative

	// All checks have passed so allow allocation to continue
	return true;
    }

    void setPendingFalse() {
	this.pending = false;
    }

    boolean getPending() {
	return this.pending;
    }

    /**
     * When the native lookup finds nothing, the thread's assigned area is returned.
     */
    static MemoryArea getOuterMemoryArea(MemoryArea area) {
	Thread current = Thread.currentThread();
	MemoryArea outer = null;
	if (current instanceof RealtimeThread) {
	    outer = ((RealtimeThread) current).getOuterMemoryArea0(area);
	}
	if (outer == null && current instanceof RealtimeThread) {
	    return ((RealtimeThread) current).memoryArea;
	}
	return outer;
    }

    public static MemoryArea getCurrentMemoryArea() {
	return getCurrentMemoryArea0();
    }

    private static native MemoryArea getCurrentMemoryArea0();

    public void start() {
	// If the thread object lives in scoped memory, every scoped area on the creator's stack gains
	// a reference, and these are taken back if start fails; the failure is then thrown on. With
	// depth 3, the initial index is 2 when the assigned area is on top and 3 otherwise.
	MemoryArea area = MemoryArea.getMemoryArea(this);
	int depth = 0;
	MemoryArea[] stack = null;
	if (area instanceof ScopedMemory) {
	    depth = getMemoryAreaStackDepth();
	    stack = new MemoryArea[depth];
	    getMemoryAreaStack(stack);
	    for (int i = 0; i < depth; i++) {
		if (stack[i] instanceof ScopedMemory) {
		    ((ScopedMemory) stack[i]).incrementReferenceCount();
		}
	    }
	}
	try {
	    if ((memoryArea instanceof ScopedMemory) && (stack != null) && (memoryArea == stack[depth - 1])) {
		initialMemoryAreaIndex = depth - 1;
	    } else {
		initialMemoryAreaIndex = depth;
	    }
	    // The deadline timer of a miss handler given before start is in place before the thread
	    // runs, so that its first waitForNextPeriod disables it like every later one. A thread that
	    // was started before gets none, as this start fails.
	    if (getState() == State.NEW)
		startDeadlineTimer();
	    super.start();
	} catch (Throwable t) {
	    if (area instanceof ScopedMemory && stack != null) {
		for (int i = 0; i < depth; i++) {
		    if (stack[i] instanceof ScopedMemory) {
			((ScopedMemory) stack[i]).decrementReferenceCount();

		    }
		}
	    }
	    throw t;
	}
    }

    public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters groupParameters) {
	if (groupParameters == null)
	    return false;
	return setIfFeasible(groupParameters);
    }

    public boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling) {
	if (scheduling == null)
	    return false;

	if (scheduler == null)
	    return false;

	// On failure the previous parameters are restored and the thread is put back into the
	// feasibility set.
	synchronized (scheduler) {
	    SchedulingParameters oldScheduling = this.scheduling;
	    removeFromFeasibility();
	    setSchedulingParameters(scheduling);
	    if (!addIfFeasible()) {
		setSchedulingParameters(oldScheduling);
		addToFeasibility();
		return false;
	    }
	}
	return true;

    }

    public boolean setReleaseParametersIfFeasible(ReleaseParameters release) {
	if (release == null)
	    return false;
	return setIfFeasible(release);
    }

    public boolean setMemoryParametersIfFeasible(MemoryParameters memParam) {
	if (memParam == null)
	    return false;
	return setIfFeasible(memParam);
    }

    static int getMemoryAreaStackSize() {
	return getMemoryAreaStackDepth0();
    }

    public static int getMemoryAreaStackDepth() {
	return getMemoryAreaStackDepth0();
    }

    public static MemoryArea getOuterMemoryArea(int index) {
	// Returns null for a negative index or when the caller is not a RealtimeThread.
	if (index < 0) {
	    return null;
	} else {
	    try {
		currentRealtimeThread();
		return getOuterMemoryArea1(index);
	    } catch (ClassCastException ce) {
		return null;
	    }
	}
    }

    /**
     * Returns -1 when the caller is not a RealtimeThread.
     */
    public static int getInitialMemoryAreaIndex() {
	try {
	    RealtimeThread currentThread = currentRealtimeThread();
	    return currentThread.getInitialMemoryAreaIndexInternal();
	} catch (ClassCastException ce) {
	    return -1;
	}
    }

    int getInitialMemoryAreaIndexInternal() {
	return initialMemoryAreaIndex;
    }

    private static native int getMemoryAreaStackDepth0();

    private static native MemoryArea getOuterMemoryArea1(int index);

    static native void getMemoryAreaStack(MemoryArea[] stack);

    native void pushMemoryArea(MemoryArea area);

    native MemoryArea popMemoryArea();

    native MemoryArea getOuterMemoryArea0(MemoryArea area);

    native void postAIE(AsynchronouslyInterruptedException aie);
}
