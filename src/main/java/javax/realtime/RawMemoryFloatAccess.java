/*
 * Adds float and double accessors to RawMemoryAccess, using the inherited mapping, virtAddress and
 * bounds checks. Each method checks first and then passes virtAddress + offset to a native method,
 * the same pattern as the integer accessors. Mapping and release are left entirely to the
 * superclass.
 */
package javax.realtime;

public class RawMemoryFloatAccess extends RawMemoryAccess
{

	/**
	 * Widths in bytes, 4 and 8, passed as datatypeSize to the inherited checks.
	 */
	private final int SIZEOF_FLOAT = 4;
	private final int SIZEOF_DOUBLE = 8;

	public RawMemoryFloatAccess(Object type, long size)
		 throws SecurityException, OffsetOutOfBoundsException,
			 SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
			 MemoryTypeConflictException
	 {
		 // The superclass constructor does the mapping, so the object is mapped on return.
		 super(type, size);
	 }

	public RawMemoryFloatAccess(Object type, long base, long size)
		 throws SecurityException, OffsetOutOfBoundsException,
			 SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
			 MemoryTypeConflictException
	 {
		 super(type, base, size);
	 }

	public double getDouble(long offset)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		 // With size 16, a double at offset 8 fits, while offset 12 fails because 12 + 8 > 16.
		 standardChecks(offset, SIZEOF_DOUBLE); //OffsetOutOfBoundsException here
		 return getDouble0(virtAddress + offset);
	 }

	public void getDoubles(long offset, double[] doubles, int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		// Two doubles need 16 bytes from offset, and low + number must not exceed doubles.length.
		arrayChecks(offset, SIZEOF_DOUBLE, doubles.length, low, number);
		getDoubles0(virtAddress + offset, doubles, low, number);
	 }

	public float getFloat(long offset)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		standardChecks(offset, SIZEOF_FLOAT); //OffsetOutOfBoundsException here
		return getFloat0(virtAddress + offset);
	 }

	public void getFloats(long offset, float[] floats, int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		// Float runs are checked as 4 * number bytes.
		arrayChecks(offset, SIZEOF_FLOAT, floats.length, low, number);
		getFloats0(virtAddress + offset, floats, low, number);
	 }

	public void setFloat(long offset, float value)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		standardChecks(offset, SIZEOF_FLOAT); //OffsetOutOfBoundsException here
		setFloat0(virtAddress + offset, value);
	 }

	public void setFloats(long offset, float[] floats, int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		arrayChecks(offset, SIZEOF_FLOAT, floats.length, low, number);
		setFloats0(virtAddress + offset, floats, low, number);	
	 }

	public void setDouble(long offset, double value)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		standardChecks(offset, SIZEOF_DOUBLE); //OffsetOutOfBoundsException here
		setDouble0(virtAddress + offset, value);
	 }

	public void setDoubles(long offset, double[] doubles, int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		arrayChecks(offset, SIZEOF_DOUBLE, doubles.length, low, number);
		setDoubles0(virtAddress + offset, doubles, low, number);	
	 }

	protected void finalize()
	 {
		// Delegates so that the superclass unmap still runs at collection.
		super.finalize();
	 } 
	
	/**
	 * These natives receive absolute addresses already checked by the public methods.
	 */
	private native double getDouble0(long address);
	private native void setDouble0(long address, double value);

	private native float getFloat0(long address);
	private native void setFloat0(long address, float value);

	private native void getDoubles0(long address, double[] doubles, int low, int number);
	private native void setDoubles0(long address, double[] doubles, int low, int number);

	private native void getFloats0(long address, float[] floats, int low, int number);
	private native void setFloats0(long address, float[] floats, int low, int number);
}
