/*
 * Starts a realtime thread released every 100 ms with a 10 ms cost, which prints the elapsed time
 * at each of its five releases. A one-shot timer prints once, 250 ms after start. Both times come
 * from one shared start instant. main waits only for the worker.
 */
import javax.realtime.AsyncEventHandler;
import javax.realtime.Clock;
import javax.realtime.OneShotTimer;
import javax.realtime.PeriodicParameters;
import javax.realtime.PriorityParameters;
import javax.realtime.PriorityScheduler;
import javax.realtime.RealtimeThread;
import javax.realtime.RelativeTime;

/**
 * A realtime thread released every 100 ms for five periods, and a one-shot timer that fires once
 * 250 ms after the start.
 */
public class Periodic {
    public static void main(String[] args) throws InterruptedException {
	// Captured once and read by both anonymous runnables, so every printed time is an offset from
	// the same instant.
	final long start = System.currentTimeMillis();
	PeriodicParameters release = new PeriodicParameters(Clock.getRealtimeClock().getTime(),
		new RelativeTime(100, 0), new RelativeTime(10, 0), null, null, null);
	RealtimeThread worker = new RealtimeThread(new PriorityParameters(PriorityScheduler.instance().getNormPriority()),
		release, null, null, null, new Runnable() {
		    public void run() {
			for (int i = 1; i <= 5; i++) {
			    boolean onTime = RealtimeThread.currentRealtimeThread().waitForNextPeriod();
			    // Integer division and then multiplication round down to tens, so 203 ms prints as
			    // 200. A false result from waitForNextPeriod adds the missed-deadline note.
			    System.out.println("release " + i + " at " + (System.currentTimeMillis() - start) / 10 * 10
				    + " ms" + (onTime ? "" : " (deadline missed)"));
			}
		    }
		});
	OneShotTimer timer = new OneShotTimer(new RelativeTime(250, 0), new AsyncEventHandler(new Runnable() {
	    public void run() {
		System.out.println("timer fired at " + (System.currentTimeMillis() - start) / 10 * 10 + " ms");
	    }
	}));
	worker.start();
	timer.start();
	// Only the worker is joined. Timer.start runs the timer on a daemon thread, which does not
	// keep the program alive.
	worker.join();
    }
}
