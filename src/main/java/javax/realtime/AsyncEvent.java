package javax.realtime;

import java.util.Vector;

/**
 * An event that, when fired, releases every handler added to it.
 */
public class AsyncEvent {
    private Vector handlers = new Vector();

    public AsyncEvent() {
    }

    public synchronized void addHandler(AsyncEventHandler handler) {
	if (handler != null && !handlers.contains(handler))
	    handlers.add(handler);
    }

    /**
     * Replaces all handlers with this one; null leaves none.
     */
    public synchronized void setHandler(AsyncEventHandler handler) {
	handlers.clear();
	addHandler(handler);
    }

    public synchronized void removeHandler(AsyncEventHandler handler) {
	handlers.remove(handler);
    }

    public void fire() {
	Object[] current;
	synchronized (this) {
	    current = handlers.toArray();
	}
	for (int i = 0; i < current.length; i++)
	    ((AsyncEventHandler) current[i]).handle();
    }
}
