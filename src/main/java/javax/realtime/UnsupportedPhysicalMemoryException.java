package javax.realtime;

/**
 * Checked exception of the physical and raw memory classes; it only carries an optional message.
 */
public class UnsupportedPhysicalMemoryException extends Exception {
    public UnsupportedPhysicalMemoryException() {
	super();
    }

    public UnsupportedPhysicalMemoryException(String description) {
	super(description);
    }
}
