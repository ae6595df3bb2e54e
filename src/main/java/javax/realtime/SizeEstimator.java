package javax.realtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Adds up the memory that a number of objects of some classes need.
 */
public final class SizeEstimator {
    private static final int HEADER = 16;
    private long estimate = 0;

    public long getEstimate() {
	return estimate;
    }

    /**
     * Adds number times the instance size of c: a header and its instance fields, rounded up to
     * eight bytes.
     */
    public void reserve(Class c, int number) {
	long size = HEADER;
	for (Class k = c; k != null; k = k.getSuperclass()) {
	    Field[] fields = k.getDeclaredFields();
	    for (int i = 0; i < fields.length; i++) {
		if (!Modifier.isStatic(fields[i].getModifiers()))
		    size += fieldSize(fields[i].getType());
	    }
	}
	estimate += number * ((size + 7) / 8 * 8);
    }

    private static int fieldSize(Class type) {
	if (type == long.class || type == double.class)
	    return 8;
	if (type == int.class || type == float.class)
	    return 4;
	if (type == short.class || type == char.class)
	    return 2;
	if (type == byte.class || type == boolean.class)
	    return 1;
	return 8;
    }
}
