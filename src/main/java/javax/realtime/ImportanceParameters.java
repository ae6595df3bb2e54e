package javax.realtime;

/**
 * A priority with an importance that orders schedulables of the same priority.
 */
public class ImportanceParameters extends PriorityParameters {
    private int importance;

    public ImportanceParameters(int priority, int importance) {
	super(priority);
	this.importance = importance;
    }

    public int getImportance() {
	return importance;
    }
}
