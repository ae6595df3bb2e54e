/*
 * Checked exception whose two constructors pass an optional description to Exception.
 */
package javax.realtime;

public class InaccessibleAreaException extends Exception {
    public InaccessibleAreaException() {
    	super();
    }

    public InaccessibleAreaException(String description) {
    	super(description);
    }
}
