/*
 * Static holder for system-wide state: a fixed little-endian byte order, the shared collector and
 * security manager, and lock limits backed by native code.
 */
package javax.realtime;

public final class RealtimeSystem
{
  public static final byte BIG_ENDIAN = 1;
  public static final byte LITTLE_ENDIAN = 0;

  public static final byte BYTE_ORDER = LITTLE_ENDIAN;

  private static native void setMaximumConcurrentLocks0(int numLocks);
  private static native int getMaximumConcurrentLocks0();
  private static native int getConcurrentLocksUsed0();
  
  /**
   * Both objects are created once when the class loads and are shared by all callers;
   * setSecurityManager replaces rs as given, null included.
   */
  private static GarbageCollector gc = new MarkAndSweepCollector();
  private static RealtimeSecurity rs = new RealtimeSecurity();

  public static GarbageCollector currentGC()
  {
    return gc;
  }

  public static int getConcurrentLocksUsed()
  {
    return getConcurrentLocksUsed0();
  }

  public static int getMaximumConcurrentLocks()
  {
    return getMaximumConcurrentLocks0();
  }

  public static RealtimeSecurity getSecurityManager()
  {
    return rs;
  }

  public static void setMaximumConcurrentLocks(int numLocks)
  {
		setMaximumConcurrentLocks0(numLocks);
  }

	public static void setMaximumConcurrentLocks(int number, boolean hard)
	{
		// Only a hard limit above zero reaches native code; any other call does nothing.
		if((hard == true) && (number > 0))
			setMaximumConcurrentLocks0(number);

		return;
	}
	
  public static void setSecurityManager(RealtimeSecurity manager)
  {
    rs = manager;
  }
}
