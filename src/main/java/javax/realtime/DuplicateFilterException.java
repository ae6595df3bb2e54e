/*
 * Checked exception whose two constructors pass an optional message to Exception.
 */
package javax.realtime;

public class DuplicateFilterException extends Exception {
     public DuplicateFilterException() {
	super();
    }
    public DuplicateFilterException(String s) {
	super(s);
    }
}
