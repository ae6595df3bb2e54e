package javax.realtime;

/**
 * The interruption that RealtimeThread.interrupt posts. No doInterruptible is offered here, so none
 * is ever in process.
 */
public class AsynchronouslyInterruptedException extends InterruptedException {
    private static AsynchronouslyInterruptedException generic = new AsynchronouslyInterruptedException();
    private boolean enabled = true;
    private boolean doInterruptibleInProcess = false;

    public AsynchronouslyInterruptedException() {
    }

    public static AsynchronouslyInterruptedException getGeneric() {
	return generic;
    }

    public boolean isEnabled() {
	return enabled;
    }

    boolean isDoInterruptibleInProcess() {
	return doInterruptibleInProcess;
    }
}
