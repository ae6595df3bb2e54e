package com.obdeto;

import javax.realtime.ImmortalMemory;
import javax.realtime.MemoryArea;
import javax.realtime.MemoryParameters;
import javax.realtime.NoHeapRealtimeThread;
import javax.realtime.PriorityParameters;
import javax.realtime.PriorityScheduler;
import javax.realtime.ProcessingGroupParameters;
import javax.realtime.ReleaseParameters;
import javax.realtime.SchedulingParameters;

public final class Dispatcher {
	
	private static volatile boolean started = false;
	private static Object startLock = new Object();
	private static int dispPID = -1;
	private static Object dispPIDlock = new Object();

	private static NoHeapRealtimeThread DispThread = null;

	public synchronized static void 
	startDispatcher()
	throws IllegalDispatcherStateException
	{
		// Defaults: maximum priority, immortal memory, and no release, memory or group parameters.
		startDispatcher(new PriorityParameters(PriorityScheduler.instance().getMaxPriority()), null, null, ImmortalMemory.instance(), null);
		
	}
	public synchronized static void 
	startDispatcher(SchedulingParameters scheduling, 
					ReleaseParameters release,
		 			MemoryParameters memory, 
		 			MemoryArea area, 
		 			ProcessingGroupParameters group) 
		throws IllegalDispatcherStateException {
		
		// The started flag is tested and set under startLock, so a second start throws.
		synchronized (startLock) {
			if (started) 
				throw new IllegalDispatcherStateException();
			else 
				started = true;
		}
		
		DispThread = 
			new NoHeapRealtimeThread(scheduling, release, memory, area, group, null) {
				public void run() {
 					runDispatcher();
					// Cleared when the native dispatcher loop returns, which allows a later start.
					started = false;
				}
			};		
		// A daemon thread, so the dispatcher does not keep the VM alive.
		DispThread.setDaemon(true);
		DispThread.start();
	}
    
    private static native void runDispatcher();
    
    private static void killDispatcher() {
    	System.out.print("killing dispatcher\n");
    }
    public static boolean
    isStarted () 
    {
        return started;
    }
    
    /** 
     * Returns the OS pid of the dispatcher process.  If the pid
     * is not yet known, this method waits until it is set.
     * @return pid of Dispatcher
     * @throws IllegalDispatcherStateException if the Dispatcher is not started.
     * @throws InterruptedException if the thread is interrupted 
     * while blocked.
     */	
    public static int getPID() 
    	throws IllegalDispatcherStateException, InterruptedException {
    	
    	if (!started)
    		throw new IllegalDispatcherStateException();
    		
    	synchronized (dispPIDlock) {
    		// The pid is unknown until native code calls setPID. Until then the caller blocks
    		// here.
    		while (dispPID < 0) {
    			dispPIDlock.wait();
    		}
    	}

    	return dispPID;
    }
    
    /**
     * Called by native code to set the PID.
     */
    private static void 
    setPID(int PID) {
 		
 		synchronized (dispPIDlock) {
 			dispPID = PID;
 			// Wakes every thread blocked in getPID.
 			dispPIDlock.notifyAll();
 		}
    }
}
