/*
 * Shares one RealtimeClock; getTime() allocates a new AbsoluteTime and fills it through the
 * abstract getTime(AbsoluteTime).
 */
package javax.realtime;

abstract public
class Clock {
    private static RealtimeClock rtc = new RealtimeClock();

    public static Clock 
    getRealtimeClock() {
	return rtc;
    }

    abstract public RelativeTime
    getResolution();
  
    public AbsoluteTime
    getTime() {
	AbsoluteTime abt = new AbsoluteTime();
	getTime(abt);
	return abt;
    }

    abstract public void
    getTime(AbsoluteTime time);

    abstract public void
    setResolution(RelativeTime resolution);
}
