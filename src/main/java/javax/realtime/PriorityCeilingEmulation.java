package javax.realtime;

/**
 * Monitor control by priority ceiling emulation.
 */
public class PriorityCeilingEmulation extends MonitorControl {
    private int ceiling;

    public PriorityCeilingEmulation(int ceiling) {
	this.ceiling = ceiling;
    }

    public int getDefaultCeiling() {
	return ceiling;
    }
}
