/*
 * Scoped area sized once at construction to the larger of the initial and maximum sizes, set up
 * through initScoped; the SizeEstimator constructors forward their estimates.
 */
package javax.realtime;

public
class LTMemory extends ScopedMemory {

    long initialSize;

    long maximumSize;

    public 
    LTMemory(long initialSizeInBytes, long maxSizeInBytes) {
	this(initialSizeInBytes, maxSizeInBytes, null);
    }

    public 
    LTMemory(long initialSizeInBytes, long maxSizeInBytes, Runnable logic) {
	super(initialSizeInBytes, logic);
	if (initialSizeInBytes > maxSizeInBytes) {
	    System.out.println("LTMemory - initial size is greater than maximum " +
		    "size. Ignoring maximum size.");
	}
	// For an initial size of 1024 and a maximum of 512, the message is printed and the inherited
	// memorySize, initialSize and maximumSize all become 1024.
	memorySize = maxSizeInBytes > initialSizeInBytes ? maxSizeInBytes : initialSizeInBytes;
	initialSize = initialSizeInBytes;
	maximumSize = memorySize;
	initScoped(memorySize);
    }

    public
    LTMemory(SizeEstimator initial, SizeEstimator maximum) {
	this(initial.getEstimate(), maximum.getEstimate());
    }

    public
    LTMemory(SizeEstimator initial, SizeEstimator maximum, Runnable logic) {
	this(initial.getEstimate(), maximum.getEstimate(), logic);
    }

    public long 
    getMaximumSize() { return maximumSize; }

    public String 
    toString() {
	    // Prefixes the ScopedMemory description with "(LTMemory) ".
	    return new String("(LTMemory) " + super.toString());
	    }
}
