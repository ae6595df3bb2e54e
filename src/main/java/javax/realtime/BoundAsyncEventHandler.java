/*
 * Keeps one daemon thread, started in the constructor, for the handler's whole life; because
 * handle() is overridden, HandlerThread is not replaced. handle() raises the count and notifies,
 * and runHandler waits until the count is at least 1, runs the logic once, decrements, and
 * repeats, so three queued fires give three runs.
 */
package javax.realtime;

public
abstract class BoundAsyncEventHandler extends AsyncEventHandler {
    
    public
    BoundAsyncEventHandler() {
	super();
	HandlerThread.setDaemon(true);
	HandlerThread.start();
    }

    public 
    BoundAsyncEventHandler(SchedulingParameters scheduling, 
			  ReleaseParameters release,
			  MemoryParameters memory,
			  MemoryArea area, 
			  ProcessingGroupParameters group,
			  boolean nonheap,
			  Runnable logic) {
	super(scheduling, 
	      release,
	      memory,
	      area, 
	      group,
	      nonheap,
	      logic);
	HandlerThread.setDaemon(true);
	HandlerThread.start();
    }

    protected synchronized void 
    handle() {
	getAndIncrementPendingFireCount();	
	notify(); 
    }

    void
    runHandler() {
	while(blockIfNotReady()) {
	    handleAsyncEvent();
	    getAndDecrementPendingFireCount();
	}
    }

    private synchronized boolean
    blockIfNotReady() {
	
	boolean ready = false;
	
	while (!ready) {
	    
	    synchronized (countLock) {
		if (fireCount < 1) {
		    ready = false;
		} else {
		    ready = true;
		}
	    }
	    if (!ready) {
		try {
		    // countLock is already released here, so wait gives up only the monitor on this and
		    // lets handle() increment and notify; exceptions are ignored and the count is checked
		    // again.
		    wait();
		} catch (Exception e) { }
	    }
	}
	return true;
    }
}
