/*
 * Abstract type whose subclasses report their preemption latency as a RelativeTime.
 */
package javax.realtime;

public
abstract class GarbageCollector {
	public abstract RelativeTime
    getPreemptionLatency();
}
