package javax.realtime;

/**
  * This class represents the generality of mark and sweep garbage
  * collection algorithm related information.
*/

public class MarkAndSweepCollector extends GarbageCollector {



   /**
     * Get the preemption latency of the mark-and-sweep collector garbage
      * collector.
     *
     * @return the preemption latency.
     *
    */

    public RelativeTime getPreemptionLatency(){
		// The native value becomes the milliseconds of the RelativeTime, with zero nanoseconds.
		return new RelativeTime(getPreemptionLatency0(),0);
    }

	private native int getPreemptionLatency0();

}
