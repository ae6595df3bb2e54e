package javax.realtime;

/**
 * Checked exception of the physical and raw memory classes; it only carries an optional message.
 */
public class SizeOutOfBoundsException extends Exception {
    public SizeOutOfBoundsException() {
	super();
    }

    public SizeOutOfBoundsException(String description) {
	super(description);
    }
}
