package javax.realtime;

/**
 * Monitor control by priority inheritance.
 */
public class PriorityInheritance extends MonitorControl {
    public PriorityInheritance() {
    }
}
