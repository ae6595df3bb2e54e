package javax.realtime;

/**
 * An event fired by the passing of time. start() runs the subclass's Init() in a daemon thread that
 * holds waitLock, so Init can wait on it and reschedule can wake it.
 */
public abstract class Timer extends AsyncEvent {
    protected HighResolutionTime time;
    protected Clock clock;
    AbsoluteTime at;
    volatile boolean isEnabled = false;
    volatile boolean rescheduled = false;
    final Object waitLock = new Object();
    /**
     * Set, and the timer notified, once the timer's thread runs.
     */
    boolean started = false;

    /**
     * A null clock is the realtime clock.
     */
    protected Timer(HighResolutionTime time, Clock clock, AsyncEventHandler handler) {
	this.time = time;
	this.clock = clock == null ? Clock.getRealtimeClock() : clock;
	addHandler(handler);
    }

    public void start() {
	isEnabled = true;
	Thread thread = new Thread() {
	    public void run() {
		synchronized (waitLock) {
		    synchronized (Timer.this) {
			started = true;
			Timer.this.notifyAll();
		    }
		    Init();
		}
	    }
	};
	thread.setDaemon(true);
	thread.start();
    }

    /**
     * Wakes Init when it waits in awaitEnable; a timer that is already firing is not woken.
     */
    public void enable() {
	isEnabled = true;
	if (idle)
	    synchronized (waitLock) {
		if (idle)
		    waitLock.notifyAll();
	    }
    }

    /**
     * Set while Init waits in awaitEnable.
     */
    private volatile boolean idle = false;

    /**
     * Called by Init, holding waitLock, before it fires: while the timer is disabled this waits on
     * waitLock, busy on no processor, until enable() or reschedule() wakes it.
     */
    void awaitEnable() {
	idle = true;
	try {
	    if (!isEnabled)
		waitLock.wait();
	} catch (InterruptedException e) {
	}
	idle = false;
    }

    public void disable() {
	isEnabled = false;
    }

    public void reschedule(HighResolutionTime time) {
	synchronized (waitLock) {
	    this.time = time;
	    rescheduled = true;
	    waitLock.notifyAll();
	}
    }

    protected abstract void Init();
}
