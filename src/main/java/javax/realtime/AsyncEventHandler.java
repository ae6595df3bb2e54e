/*
 * Runs a handler's logic on realtime threads whenever an event fires, and counts fires so that a
 * burst is not lost. handle() raises fireCount, and only when the count was zero does it build a
 * fresh RealtimeThread or NoHeapRealtimeThread from the stored parameter fields and start it. That
 * thread calls run(), whose runHandler() loop calls handleAsyncEvent() once per pending fire until
 * the count drains. The getters read from HandlerThread, the latest thread. The setters update
 * both that thread and the fields, so the next thread that handle() builds gets the same settings.
 */
package javax.realtime;

public
class AsyncEventHandler implements Schedulable {

    /**
     * Guards fireCount in the counter methods, which also hold the monitor on this;
     * BoundAsyncEventHandler reads fireCount under it too.
     */
    Object countLock = new Object();

    /**
     * Fires not yet handled; zero means no thread is draining them, and handle() uses that to
     * decide whether to start one.
     */
    int fireCount = 0;

    /**
     * A constructor builds this thread but does not start it here, so it answers the getters and
     * setters until handle() replaces it; a Java thread can be started only once, so each burst
     * needs a new one.
     */
    RealtimeThread HandlerThread;

    /**
     * Makes handle() build NoHeapRealtimeThread; set only when a constructor accepts the non-heap
     * request.
     */
    private boolean nonheap = false;

    /**
     * These five fields go to every thread that handle() creates; any that are null are passed on
     * as null.
     */
    private SchedulingParameters scheduling = null;

    private ReleaseParameters release = null;

    private MemoryParameters memory = null;

    private MemoryArea area = null;

    private ProcessingGroupParameters group = null;

    /**
     * Run by handleAsyncEvent; when it is null, nothing runs unless a subclass overrides that
     * method.
     */
    private Runnable logic = null;

    public 
    AsyncEventHandler() {
	try{
	    // If currentRealtimeThread rejects the caller with ClassCastException, the catch builds a
	    // thread with all null parameters and the fields keep their null defaults.
	    RealtimeThread currt = 
		RealtimeThread.currentRealtimeThread();
	    // Each parameter is copied into its field inside the argument list, so the fields and the
	    // thread start from the creator's values; passing this as the Runnable makes the thread
	    // enter run().
	    HandlerThread = new 
		    RealtimeThread(scheduling = currt.getSchedulingParameters(),
			    release = currt.getReleaseParameters(),
			    memory = currt.getMemoryParameters(),
			    area = currt.getMemoryArea(),
			    group = currt.getProcessingGroupParameters(),
			    this);
	}catch(ClassCastException e) {
	   HandlerThread = new
	       RealtimeThread(null, null, null, null, null, this); 
	}
    }

    public 
    AsyncEventHandler(Runnable logic) {
	this.logic = logic;
	try{
	    RealtimeThread currt = 
		RealtimeThread.currentRealtimeThread();

	    HandlerThread = new 
		    RealtimeThread(scheduling = currt.getSchedulingParameters(),
			    release = currt.getReleaseParameters(),
			    memory = currt.getMemoryParameters(),
			    area = currt.getMemoryArea(),
			    group = currt.getProcessingGroupParameters(),
			    this);
	}catch(ClassCastException e) {
	   HandlerThread = new
	       RealtimeThread(null, null, null, null, null, this); 
	}
    }

    public 
    AsyncEventHandler(SchedulingParameters scheduling, 
	    ReleaseParameters release,
	    MemoryParameters memory,
	    MemoryArea area, 
	    ProcessingGroupParameters group,
	    Runnable logic) {
	
	this.scheduling = scheduling;
	this.release = release;
	this.memory = memory;
	this.area = area;
	this.group = group;
	this.logic = logic;
	HandlerThread = new RealtimeThread(scheduling, 
	    release,
	    memory,
	    area,
	    group,
	    this);
    }

    public 
    AsyncEventHandler(boolean nonheap) {
       // A non-heap handler needs a realtime creator that is a NoHeapRealtimeThread or runs in
       // scoped or immortal memory; any other caller gets IllegalArgumentException.
       if(nonheap) {
	    Thread currentThread = Thread.currentThread();

	    if (!(currentThread instanceof RealtimeThread)) {
		throw new IllegalArgumentException();
	    }
	    RealtimeThread currRTThread = 
		    (RealtimeThread)Thread.currentThread();
	    
	    // threads creating nonheap handlers have to be in an non-heap context
	    if (!(currRTThread instanceof NoHeapRealtimeThread) &&
		    !(currRTThread.getMemoryArea() instanceof ScopedMemory) &&
		    !(currRTThread.getMemoryArea() instanceof ImmortalMemory)) {
		throw new IllegalArgumentException();
	    }
	    this.nonheap = nonheap;
	    // Only scheduling and area come from the creator; release, memory and group stay null, so
	    // threads built later by handle() get null for them.
	    scheduling = currRTThread.getSchedulingParameters();
	    area = currRTThread.getMemoryArea();

	    //create nonheap thread
	    HandlerThread = new NoHeapRealtimeThread(scheduling, area);
	}
	else
	    HandlerThread = new RealtimeThread();
    }

    public 
    AsyncEventHandler(boolean nonheap, Runnable logic) {
	this.logic = logic;
       if(nonheap) {
	    Thread currentThread = Thread.currentThread();

	    if (!(currentThread instanceof RealtimeThread)) {
		throw new IllegalArgumentException();
	    }
	    RealtimeThread currRTThread = 
		    (RealtimeThread)Thread.currentThread();
	    
	    // threads creating nonheap handlers have to be in an non-heap context
	    if (!(currRTThread instanceof NoHeapRealtimeThread) &&
		    !(currRTThread.getMemoryArea() instanceof ScopedMemory) &&
		    !(currRTThread.getMemoryArea() instanceof ImmortalMemory)) {
		throw new IllegalArgumentException();
	    }
	    this.nonheap = nonheap;
	    scheduling = currRTThread.getSchedulingParameters();
	    area = currRTThread.getMemoryArea();

	    //create nonheap thread
	    HandlerThread = new NoHeapRealtimeThread(scheduling, area);
	}
	else
	    HandlerThread = new RealtimeThread();
    }

    public 
    AsyncEventHandler(SchedulingParameters scheduling, 
	    ReleaseParameters release,
	    MemoryParameters memory,
	    MemoryArea area, 
	    ProcessingGroupParameters group,
	    boolean nonheap,
	    Runnable logic) {
	
	this.scheduling = scheduling;
	this.release = release;
	this.memory = memory;
	this.area = area;
	this.group = group;
	this.logic = logic;

	// The non-heap request is honored only for scoped or immortal areas; nonheap true with a heap
	// area builds a plain RealtimeThread without an exception, and this.nonheap stays false, so
	// handle() keeps using plain threads.
	if(nonheap && ((area instanceof ScopedMemory ) || (area instanceof ImmortalMemory ))){
	    this.nonheap = nonheap;
	    HandlerThread = new NoHeapRealtimeThread(scheduling, 
		release,
		memory,
		area,
		group,
		this);
	}
	else
	    HandlerThread = new RealtimeThread(scheduling, 
		release,
		memory,
		area,
		group,
		this);
    }

    public void 
    handleAsyncEvent() {
	if (logic != null)
	    logic.run();
    }

    void
    handle() {
	// Fires A, B and C arriving together see the returns 0, 1 and 2, so only A starts a thread,
	// and that thread then runs the logic three times.
	if (getAndIncrementPendingFireCount() == 0) {
	    // create a realtime thread to run this
	    // make sure fire count is decremented when handler is done
	    // if non-zero, start another
	    if(nonheap)
		HandlerThread = new 
		    NoHeapRealtimeThread(
			scheduling, 
			release, 
			memory, 
			area,
			group,
			this);
	    else
		HandlerThread = new 
		    RealtimeThread(scheduling, 
			release, 
			memory, 
			area,
			group,
			this);
	    // setDaemon must come before start, and a non-daemon thread keeps the VM running until the
	    // pending fires are handled.
	    HandlerThread.setDaemon(false);
	    HandlerThread.start();
	}
    }

    protected final synchronized int 
    getPendingFireCount(){
	return fireCount;    
    }

    /**
     * Used by runHandler when the handler throws, so that it drops every pending fire and the next
     * fire starts a new thread.
     */
    protected final synchronized int 
    getAndClearPendingFireCount(){
	synchronized (countLock) {
	    int count = fireCount;
	    fireCount = 0;
	    return count;
	}
    }

    protected synchronized int 
    getAndDecrementPendingFireCount() {
	// Only decrements a positive count, so at 0 it returns 0 and changes nothing; the returned
	// value is the count before the decrement.
	synchronized (countLock) {
	    int count = fireCount;

	    if (fireCount > 0) {
		fireCount--;
	    }
  
	    return count;
	}
    }

    protected synchronized int 
    getAndIncrementPendingFireCount() {
	synchronized (countLock) {
	    // Returns the previous count, so 0 tells handle() that this fire opens a new burst.
	    int count = fireCount;
	    fireCount++;
	    return count;
	}
    }

    public final void 
    run(){
	// Entry point for HandlerThread; subclasses change the behavior by overriding runHandler.
	runHandler(); 	
    }

    void
    runHandler() {
	try {
	    // Runs once per pending fire. With a count of 3, the checks return 3, 2, 1, so the handler
	    // runs three times and stops at 0. A fire after that starts the next thread, and its count
	    // stays.
	    do {
		handleAsyncEvent();
	    } while (getAndDecrementPendingFireCount() > 1);
	}
	catch (Throwable t) {
	    getAndClearPendingFireCount();
	    // Rethrowing ends this thread with the original throwable.
	    throw t;
	}
    }

    public MemoryArea
    getMemoryArea() {
	return HandlerThread.getMemoryArea();
	    }

    public boolean
    addToFeasibility() {return HandlerThread.addToFeasibility();}

    public boolean
    addIfFeasible() {return HandlerThread.addIfFeasible();}

    public boolean
    setIfFeasible(ReleaseParameters release, MemoryParameters memory){
	// The fields change only when the thread accepts the values, so a false result leaves the
	// stored parameters as they were.
	if(HandlerThread.setIfFeasible(release, memory)) {
	    this.release = release;
	    this.memory = memory;
	    return true;
	}
	else
	    return false;
    }

    public boolean
    setIfFeasible(ReleaseParameters release,
	    MemoryParameters memory,
	    ProcessingGroupParameters group){
	if(HandlerThread.setIfFeasible(release, memory, group)) {
	    this.release = release;
	    this.memory = memory;
	    this.group = group;
	    return true;
	}
	else
	    return false;
    }

    /**
     * @param release the new release paramters of the code to be executed
     * @return returns true if the change was feasible, false otherwise 
     */
    public boolean
    setReleaseParametersIfFeasible(ReleaseParameters release) {
	if(HandlerThread.setReleaseParametersIfFeasible(release)) {
	this.release = release;
	    return true;
	} else
	    return false;
    }

    public boolean
    setProcessingGroupParametersIfFeasible(ProcessingGroupParameters group) {
	if(HandlerThread.setProcessingGroupParametersIfFeasible(group))
	{
	    this.group = group;
	    return true;
	} else
	    return false;
    }

    public boolean
    setIfFeasible(ReleaseParameters release, ProcessingGroupParameters group){
	if(HandlerThread.setIfFeasible(release, group)) {
	    this.release = release;
	    this.group = group;
	    return true;
	}
	else
	    return false;
    }

    /**
     * @param memory the new memory paramters of the code to be executed
     * @return returns true if the change was feasible, false otherwise 
     */
    public boolean
    setMemoryParametersIfFeasible(MemoryParameters memory) {
	if (HandlerThread.setMemoryParametersIfFeasible(memory)) {
	    this.memory = memory;
	    return true;
	}
	return false;
    }

    public MemoryParameters
    getMemoryParameters(){return HandlerThread.getMemoryParameters();}

    public ReleaseParameters
    getReleaseParameters(){return HandlerThread.getReleaseParameters();}

    public Scheduler
    getScheduler(){return HandlerThread.getScheduler();}

    public SchedulingParameters
    getSchedulingParameters(){return HandlerThread.getSchedulingParameters();}

    public ProcessingGroupParameters
    getProcessingGroupParameters(){
	return HandlerThread.getProcessingGroupParameters();
    }

    public boolean
    removeFromFeasibility(){return HandlerThread.removeFromFeasibility();}

    public void
    setMemoryParameters(MemoryParameters memory){
	// The field is updated as well so the next thread built in handle() keeps this setting.
	HandlerThread.setMemoryParameters(memory);
	this.memory = memory;
    }

    public void
    setReleaseParameters(ReleaseParameters release){
	HandlerThread.setReleaseParameters(release);
	this.release = release;
    }

    public void
    setScheduler(Scheduler scheduler) throws IllegalThreadStateException{
	HandlerThread.setScheduler(scheduler);
    }

    public void 
    setScheduler(Scheduler scheduler,
	    SchedulingParameters scheduling,
	    ReleaseParameters release,
	    MemoryParameters memoryParameters,
	    ProcessingGroupParameters processingGroup) 
	throws IllegalThreadStateException{
	    HandlerThread.setScheduler(scheduler,
		    scheduling,
		    release,
		    memoryParameters,
		    processingGroup);
	    this.scheduling = scheduling;
	    this.release = release;
	    this.memory = memoryParameters;
	    this.group = processingGroup;
	}

    public void
    setSchedulingParameters(SchedulingParameters scheduling){
	HandlerThread.setSchedulingParameters(scheduling);
	this.scheduling = scheduling;
    }

    public void 
    setProcessingGroupParameters(ProcessingGroupParameters group) {
	HandlerThread.setProcessingGroupParameters(group);
	this.group = group;
    }

    public boolean
    setSchedulingParametersIfFeasible(SchedulingParameters sched) {
	// A null request, or a thread with no scheduler, returns false at once without touching
	// feasibility.
	if (sched == null)
	    return false;
	if(HandlerThread.getScheduler() == null)
	    return false;
	// Locking the scheduler object stops the remove, change and re-add from interleaving with
	// other code that synchronizes on it.
	synchronized(HandlerThread.getScheduler()){
	    SchedulingParameters oldScheduling = getSchedulingParameters();
	    // The handler leaves the feasibility set first, so addIfFeasible judges only the new
	    // parameters.
	    removeFromFeasibility();
	    setSchedulingParameters(sched);
	    if(addIfFeasible()){
		return true;
	    }
	    else{
		// On rejection the old parameters are restored and re-added with addToFeasibility, whose
		// result is not checked.
		setSchedulingParameters(oldScheduling);
		addToFeasibility();
		return false;
	    }
	}
    }
}
