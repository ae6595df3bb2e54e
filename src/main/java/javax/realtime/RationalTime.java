/*
 * A relative interval paired with a positive frequency, freq. The interarrival methods divide the
 * interval's nanosecond total by freq and split the quotient back into millisecond and nanosecond
 * parts. They either add the result to a caller's AbsoluteTime or return it as a RelativeTime.
 * absolute adds the interval to a clock reading, using the realtime clock when none is given, and
 * relative goes through absolute and back. Methods taking a destination fill and return it when it
 * is non-null, and otherwise allocate.
 */
package javax.realtime;

public class RationalTime extends RelativeTime
{

    /**
     * Kept above zero by every constructor and by setFrequency, so the divisions by freq cannot
     * divide by zero.
     */
    int freq;

    public RationalTime(int freq)
    {
	// Defaults to a one-second interval: 1000 ms and 0 ns.
	this(freq, 1000, 0);
    }

    public RationalTime(int freq, long millis, int nanos) throws IllegalArgumentException
    {
	super(millis, nanos);
	if((freq <= 0) || (millis < 0) || (nanos < 0) || (millis == 0 && nanos == 0))
	    throw new IllegalArgumentException("Frequency or Interval is -ve");
	this.freq = freq;
    }

    public RationalTime(int freq, RelativeTime interval) 
	throws IllegalArgumentException
    {
	// Only the frequency is validated here; the interval is taken as given from the RelativeTime.
	super(interval);
	if(freq <= 0)
	    throw new IllegalArgumentException("Frequency is -ve");
	this.freq = freq;
    }

    public AbsoluteTime absolute(Clock clock, AbsoluteTime destination)
    {
	// A null clock falls back to the realtime clock.
	if(clock == null) clock = Clock.getRealtimeClock();
	AbsoluteTime at = clock.getTime();
	if(destination != null)
	{
	    // The sum is written into the caller's object and that same object is returned, so nothing
	    // new is allocated.
	    destination.set(milliseconds + at.getMilliseconds(),
			    nanoseconds + at.getNanoseconds());
	    return destination;
	}
	return new AbsoluteTime(milliseconds + at.getMilliseconds(),
				nanoseconds + at.getNanoseconds());
    }

    public AbsoluteTime absolute(Clock clock)
    {
	return absolute(clock, null);
    }

    public void addInterarrivalTo(AbsoluteTime destination)
    {
	// Worked example: 1000 ms, 0 ns, freq 3 gives 1,000,000,000 ns / 3 = 333,333,333 ns, with
	// integer division dropping the remainder. That is 333 ms and 333,333 ns, which is added to
	// destination; a null destination changes nothing.
	long totalnano = milliseconds * 1000000 + nanoseconds;
	long intinnano = totalnano/freq;
	long intmillipart = intinnano/1000000;
	// The subtraction keeps only the sub-millisecond remainder, which is below 1,000,000, so the
	// int cast keeps the value.
	int intnanopart = (int) (intinnano - intmillipart * 1000000);
	if(destination != null)
	    destination.add(intmillipart, intnanopart);
    }

    public int getFrequency()
    {
	return freq;
    }

    /**
     * Same division as addInterarrivalTo, but the result is stored in dest when given, or returned
     * as a new object.
     */
    public RelativeTime getInterarrivalTime(RelativeTime dest)
    {
	long totalnano = milliseconds * 1000000 + nanoseconds;
	long intinnano = totalnano/freq;
	long intmillipart = intinnano/1000000;
	int intnanopart = (int) (intinnano - intmillipart * 1000000);
	if(dest!=null)
	{
	    dest.set(intmillipart, intnanopart);
	    return dest;
	}
	return new RelativeTime(intmillipart, intnanopart);
    }

    public RelativeTime getInterarrivalTime()
    {
	long totalnano = milliseconds * 1000000 + nanoseconds;
	long intinnano = totalnano/freq;
	long intmillipart = intinnano/1000000;
	int intnanopart = (int) (intinnano - intmillipart * 1000000);
	return new RelativeTime(intmillipart, intnanopart);
    }

    public void set(long millis, int nanos) 
	throws IllegalArgumentException
    {
	// Same interval rule as the constructor: both parts are non-negative and not both zero; freq
	// is left unchanged.
	if(millis < 0 || nanos < 0 || (millis == 0 && nanos == 0 ))
	    throw new IllegalArgumentException("Interval is less than zero");
	milliseconds = millis;
	nanoseconds = nanos;
    }

    public void setFrequency(int freq) 
	throws ArithmeticException
    {
	// Unlike the constructors, a bad frequency here raises ArithmeticException rather than
	// IllegalArgumentException.
	if(freq <= 0)
	    throw new ArithmeticException("Frequency is -ve");
	this.freq = freq;
    }

    public RelativeTime relative(Clock clock)
    {
	if(clock == null) clock = Clock.getRealtimeClock();
	AbsoluteTime at = null;
	// Adds the interval to the clock's current time, then converts that absolute time back to a
	// relative one against the same clock.
	at = absolute(clock, at);
	return at.relative(clock);
    }

    public RelativeTime relative(Clock clock, RelativeTime destination)
    {
	if(clock == null) clock = Clock.getRealtimeClock();
	// The result is computed into a new object and then copied, so destination is only written
	// once at the end.
	RelativeTime rt = relative(clock);
	if(destination!=null)
	{
	    destination.set(rt);
	    return destination;
	}
	return rt;
    }
}
