package javax.realtime;

/**
  * MonitorControl represent synchronization related part of object
  * associated with the monitor. It includes default monitor control,
  * as well as for its associated object. Any kind of priority inversion
  * may result, if these settings are not met at the Java level. But, priority
  * inversion must be catered at specification level.
  * There are several methods to change demographic properties of monitors,
  * like monitor priority value etc. Additionally, there are methods to calculate all
  * these properties.
*/

public abstract class MonitorControl {
	/**
	 * Policy codes passed to the native setters: a PriorityCeilingEmulation maps to PCP and any
	 * other control maps to PI.
	 */
	static final int PI = 1;
	static final int PCP = 2;
	static MonitorControl defaultMonitorControl = null;
	
	static native int setMonitorControl0(Object o, int policy, int ceiling);
	static native void setMonitorControl1(int policy, int ceiling);

	static native Object getMonitorControl0(Object o);
	static native Object getMonitorControl1();

	public static
	MonitorControl getMonitorControl(Object monitor){
		// A null from the native lookup means the object has no control of its own, so the default
		// is returned.
		MonitorControl control = (MonitorControl)getMonitorControl0(monitor);
		if(control == null)
			return getMonitorControl();
		return control;
	}

	/**
	  * This provides default monitor control for the object.
	  * Default ceiling is the highest priority and Priority Inversion is the default control.
	 */
	public static
	MonitorControl getMonitorControl(){
		return (MonitorControl)getMonitorControl1();
	}

	/**
	  * The Default ceiling is the current default monitor control and settable.
	  * If the monitor policy is set to be PriorityInversionSafe, then the algo of priority preemption in the underlying OS scheduler would have the potential to introduce priority inversions.
	  * @param defaultMonCtl New monitor control
	  */
	public static
	void setMonitorControl(MonitorControl defaultMonCtl){
		// A null argument is ignored and the current default stays in place.
		if(defaultMonCtl == null)
			return;
		defaultMonitorControl = defaultMonCtl;
		// A ceiling is passed only for PCP; with PI the ceiling argument is 0. The Java-side
		// default is updated before the native call.
		if(defaultMonCtl instanceof PriorityCeilingEmulation)
			setMonitorControl1(PCP, ((PriorityCeilingEmulation)defaultMonCtl).getDefaultCeiling());
		else
			setMonitorControl1(PI, 0);
	}

	/**
		This sets the monitorControl for any Object given the 
        * MonitorControl.
	  * @param monitor Object on which MontiorControl is set.
	  * @param monCtl MonitorControl set to the Object.
	 */
	public static
	void setMonitorControl(Object monitor, MonitorControl monCtl){
		// A null monitor or control is ignored silently, and the native return value is discarded.
		if(monitor == null || monCtl == null)
			return;
		if(monCtl instanceof PriorityCeilingEmulation)
			setMonitorControl0(monitor, PCP, ((PriorityCeilingEmulation)monCtl).getDefaultCeiling());
		else
			setMonitorControl0(monitor, PI, 0);
	}
}
