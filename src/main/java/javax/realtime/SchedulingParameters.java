package javax.realtime;

/**
 * Base of the parameters that a scheduler reads to order schedulables.
 */
public abstract class SchedulingParameters {
}
