/*
 * Gives bounds-checked typed reads and writes over a block of memory obtained through
 * PhysicalMemoryManager. Each accessor checks offset and length against size via standardChecks or
 * arrayChecks, then hands virtAddress + offset to a native method. virtAddress is -1 while nothing
 * is mapped, and that marker is what the checks test; mapped decides whether map may run.
 * Constructors map at once, so map only proceeds after unmap; unmap releases the block and
 * finalize calls unmap.
 */
package javax.realtime;

public class RawMemoryAccess
{
    /**
     * -1 marks the unmapped state that standardChecks rejects; otherwise it holds the address from
     * PhysicalMemoryManager.create or map0.
     */
    long virtAddress = -1;
	/**
	 * Set to 0 by the size-only constructor; map() with no arguments reuses base and size.
	 */
	long base;
	long size;

	/**
	 * Set true by the constructors and map, false by unmap; map returns -1 while it is true.
	 */
	boolean mapped;

	/**
	 * Widths in bytes, passed as datatypeSize to the bounds checks.
	 */
	private static int SIZEOF_BYTE = 1;
	private static int SIZEOF_SHORT = 2;
	private static int SIZEOF_INT = 4;
	private static int SIZEOF_LONG = 8;
	
	public RawMemoryAccess(Object type, long base, long size)
		 throws SecurityException, OffsetOutOfBoundsException,
			 SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
				MemoryTypeConflictException
	 {
		this.base = base;
		this.size = size;
		virtAddress = PhysicalMemoryManager.create(type, base, size);
		
		mapped = true;
	 }

	public RawMemoryAccess(Object type, long size)
		 throws SecurityException, OffsetOutOfBoundsException,
			 SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
				 MemoryTypeConflictException
	 {
		this.base = 0;
		this.size = size;
		
		virtAddress = PhysicalMemoryManager.create(type, size);

		mapped = true;
	 }

	public byte getByte(long offset)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		// Offsets count bytes from the start of the mapped block; the check requires the whole
		// value to lie inside it.
		standardChecks(offset, SIZEOF_BYTE);
		return getByte0(virtAddress + offset);
	 }
	
	public void getBytes(long offset, byte[] bytes, int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		// Example: reading 10 bytes into bytes[2..11] needs bytes.length >= 12 and offset + 10 <=
		// size. A null array throws NullPointerException at bytes.length, before any check.
		arrayChecks(offset, SIZEOF_BYTE, bytes.length, low, number);
		getBytes0(virtAddress + offset, bytes, low, number);
	 }
	 
	public int getInt(long offset) throws OffsetOutOfBoundsException,
				SizeOutOfBoundsException
	 {
		standardChecks(offset, SIZEOF_INT);
		return getInt0(virtAddress + offset);
	 }

	public void getInts(long offset, int[] ints, int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		// The span checked is 4 * number bytes, so 3 ints at offset 4 need size >= 16.
		arrayChecks(offset, SIZEOF_INT, ints.length, low, number);
		getInts0(virtAddress + offset, ints, low, number);	
	 }

	public long getLong(long offset)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	{
		// With size 16, offset 8 passes (8 + 8 = 16) but offset 9 fails (9 + 8 = 17).
		standardChecks(offset, SIZEOF_LONG);
		return getLong0(virtAddress + offset);
	}

	public void getLongs(long offset, long[] longs, int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	{
		arrayChecks(offset, SIZEOF_LONG, longs.length, low, number);
		getLongs0(virtAddress + offset, longs, low, number);	
	}

	public short getShort(long offset)
		throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	{
		standardChecks(offset, SIZEOF_SHORT);
		return getShort0(virtAddress + offset);
	}

	public void getShorts(long offset, short[] shorts, int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		arrayChecks(offset, SIZEOF_SHORT, shorts.length, low, number);
		getShorts0(virtAddress + offset, shorts, low, number);			
	 }

	public void setByte(long offset, byte value)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		standardChecks(offset, SIZEOF_BYTE);
		setByte0(virtAddress + offset, value);
	 }
	 
	public void setBytes(long offset, byte[] bytes, int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		arrayChecks(offset, SIZEOF_BYTE, bytes.length, low, number);
		setBytes0(virtAddress + offset, bytes, low, number);
	 }

	public void setInt(long offset, int value)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {

		standardChecks(offset, SIZEOF_INT);
		setInt0(virtAddress + offset, value);
	 }

	public void setInts(long offset, int[] ints, int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		arrayChecks(offset, SIZEOF_INT, ints.length, low, number);
		setInts0(virtAddress + offset, ints, low, number);
	 }

	public void setLong(long offset, long value)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	{
		standardChecks(offset, SIZEOF_LONG);
		setLong0(virtAddress + offset, value);
	}

	public void setLongs(long offset, long[] longs, int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	{
		arrayChecks(offset, SIZEOF_LONG, longs.length, low, number);
		setLongs0(virtAddress + offset, longs, low, number);
	}

	public void setShort(long offset, short value)
		throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	{
		standardChecks(offset, SIZEOF_SHORT);
		setShort0(virtAddress + offset, value);
	}

	public void setShorts(long offset, short[] shorts, int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		arrayChecks(offset, SIZEOF_SHORT, shorts.length, low, number);
		setShorts0(virtAddress + offset, shorts, low, number);
	 }

	/**
	 * Returns -1 when nothing is mapped.
	 */
	public long getMappedAddress()
	 {
		return virtAddress;
	 }

  public long map()
   {
	// Reuses the base and size stored at construction.
	return map(this.base, this.size);
   }

	public long map(long base)
	 {
	return map(base, this.size);
	 }

	public long map(long base, long size)
	 {
		try
		 {
			// The constructors already set mapped, so this returns -1 unless unmap ran first.
			if(mapped == true) return -1; //physical memory space was already mapped to this object
			virtAddress = map0(base, size);
			// The manager is told of the new address only after map0 succeeds, and mapped is set
			// only after both calls return.
			PhysicalMemoryManager.mapped(base, size, virtAddress);
			mapped = true;
			return virtAddress;
		 } catch(OffsetOutOfBoundsException obe)
		 {
			// Each of the three exceptions is printed and turned into a -1 return, so callers must
			// test for -1 instead of catching.
			obe.printStackTrace();
		 } catch(SizeOutOfBoundsException sbe)
		 {
			sbe.printStackTrace();
		 } catch(UnsupportedPhysicalMemoryException uspe)
		 {
			uspe.printStackTrace();
		 }
		// -1 serves as both the failure value and the unmapped marker.
		return -1;
	 }
	
	public void unmap()
	 {
		// Memory is freed only while mapped, but the fields are cleared either way, so a second
		// unmap does not free again.
		if(mapped == true)
	 		PhysicalMemoryManager.free(virtAddress, size);
		mapped = false;
		virtAddress = -1;
	 }
	
	protected void finalize()
	 {
		// Ties release of the block to garbage collection; an earlier explicit unmap makes this
		// call free nothing.
		unmap();
	 }

	/**
	 * Precondition for every single access and for arrayChecks: a mapping must exist, 0 <= offset
	 * < size, and offset + datatypeSize <= size. Both failures raise OffsetOutOfBoundsException.
	 */
	protected void standardChecks(long offset, int datatypeSize)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
		//Check 1: check virtual address -- if == -1, then no mapping was done
		if(virtAddress == -1) throw new OffsetOutOfBoundsException("No memory mapping was done! (I know I should throw another exception)");
		
		//Check 2: check if offset + datatype size <= size
		if(offset >= size || offset < 0 || (offset + datatypeSize) > size)
			throw new OffsetOutOfBoundsException("Offset passed is greater than memory size or less than 0");
	 }

	protected void arrayChecks(long offset, int datatypeSize, int arrayLength,
				 int low, int number)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	 {
 		// The window low..low+number-1 must fit in the array; for example, low 2 and number 3 need
 		// a length of at least 5.
 		if((number + low) > arrayLength)
 			throw new OffsetOutOfBoundsException("Array passed is not big enough");
		
		if(low < 0 || number < 0)
			throw new OffsetOutOfBoundsException("The starting position (low) or 'number' is negative");

		// The whole run is checked as one access of datatypeSize * number bytes; even number 0
		// still requires offset < size.
		standardChecks(offset, (datatypeSize * number));
	 }

	private native long map0(long base, long size)
		 throws OffsetOutOfBoundsException, SizeOutOfBoundsException,
			 UnsupportedPhysicalMemoryException;
	private native void unmap0();
		
	/**
	 * The native accessors receive absolute addresses that the public wrappers have already
	 * bounds-checked.
	 */
	private native byte getByte0(long address);
	private native void setByte0(long address, byte value);

	private native int getInt0(long address);
	private native void setInt0(long address, int value);
	
	private native long getLong0(long address);
	private native void setLong0(long address, long value);
	
	private native short getShort0(long address);
	private native void setShort0(long address, short value);
	
	private native void getBytes0(long address, byte[] bytes, int low, int number);
	private native void setBytes0(long address, byte[] bytes, int low, int number);
	
	private native void getInts0(long address, int[] ints, int low, int number);
	private native void setInts0(long address, int[] ints, int low, int number);

	private native void getLongs0(long address, long[] longs, int low, int number);
	private native void setLongs0(long address, long[] longs, int low, int number);
	
	private native void getShorts0(long address, short[] shorts, int low, int number);
	private native void setShorts0(long address, short[] shorts, int low, int number);
}
