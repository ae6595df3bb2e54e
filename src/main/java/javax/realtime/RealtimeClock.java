/*
 * A clock that reads wall time from System.currentTimeMillis and reports a resolution of 1 ms.
 */
package javax.realtime;

class RealtimeClock extends Clock
{
    private int nanos;
    private long millis = 0;

    public RealtimeClock()
    {
	nanos = 0;
    }

    public RelativeTime getResolution()
    {
	return new RelativeTime(1, 0);
    }

    public void getTime(AbsoluteTime time)
    {
	if(time==null) return;

		// The millisecond count is scaled to nanoseconds and split back, so currentnanos always
		// comes out 0.
		long totalnanos = System.currentTimeMillis()*1000000;
		long currentmillis = totalnanos/1000000;
		int currentnanos = (int) (totalnanos - currentmillis * 1000000);

	time.set(currentmillis, currentnanos);
    }

    public void setResolution(RelativeTime resolution)
    {
    }
}
