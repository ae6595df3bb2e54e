package javax.realtime;

/**
 * Checked exception of the physical and raw memory classes; it only carries an optional message.
 */
public class OffsetOutOfBoundsException extends Exception {
    public OffsetOutOfBoundsException() {
	super();
    }

    public OffsetOutOfBoundsException(String description) {
	super(description);
    }
}
