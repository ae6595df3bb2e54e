/*
 * Holds a priority and a list of bound schedulables without duplicates. Unbinding an absent
 * schedulable changes nothing.
 */
package javax.realtime;

import java.util.Vector;

/**
 * A priority, and the schedulables that use it.
 */
public class PriorityParameters extends SchedulingParameters {
    private int priority;
    Vector schedSet = new Vector();

    public PriorityParameters(int priority) {
	this.priority = priority;
    }

    public int getPriority() {
	return priority;
    }

    void bind(Schedulable s) {
	if (!schedSet.contains(s))
	    schedSet.add(s);
    }

    void unbind(Schedulable s) {
	schedSet.remove(s);
    }
}
