package com.obdeto;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import javax.realtime.AbsoluteTime;
import javax.realtime.AsyncEventHandler;
import javax.realtime.HighResolutionTime;
import javax.realtime.MemoryParameters;
import javax.realtime.NoHeapRealtimeThread;
import javax.realtime.PeriodicParameters;
import javax.realtime.PriorityParameters;
import javax.realtime.ProcessingGroupParameters;
import javax.realtime.RealtimeThread;
import javax.realtime.RelativeTime;
import javax.realtime.ReleaseParameters;
import javax.realtime.Schedulable;
import javax.realtime.Scheduler;
import javax.realtime.SporadicParameters;

/*
	This is a simple DeadlineMonotonic scheduler which will map
	deadline monotonic feasibility solutions to fixed priorities.
*/
public class DMScheduler extends Scheduler { 
    /**
     * Periodic schedulables are ranked from 11 upward and get priorities from 266 downward;
     * priorityQuota has one slot per step of the band (266-11 = 255 slots).
     */
    private final int PERIODIC_PRIORITY_BAND_INITIAL=11;
    private final int PERIODIC_PRIORITY_BAND_FINAL=266;    /*priorities from 11 to 266 are reserved for all the periodics */
    private int [] priorityQuota;

    
    //Comparators: the comparator checks the deadline, then the order in which the wrappers were made
    private long wrapped = 0;
    private class SchedulableWrapper implements Comparator {
	public Schedulable sched;
	public int possiblePriority;
	public PeriodicParameters periodic;
	private final long number = ++wrapped;
	
	public SchedulableWrapper() {
	}
	
	public SchedulableWrapper(Schedulable s, PeriodicParameters periodic, int priority) {
	    sched=s;
	    this.periodic=periodic;
	    possiblePriority=priority;
	}
	
	public int compare(Object o1, Object o2) throws ClassCastException {
	    SchedulableWrapper w1=(SchedulableWrapper) o1;
	    SchedulableWrapper w2=(SchedulableWrapper) o2;
	    int order=0;
	    try {
		order=w1.periodic.getDeadline().compareTo(w2.periodic.getDeadline());
	    }
	    catch(NullPointerException e) {	
		// A wrapper with no PeriodicParameters, as queued in infeasibleSet, has no deadline to
		// compare; like wrappers of equal deadlines, it is ordered by when it was made.
	    }
	    return order!=0 ? order : Long.compare(w1.number, w2.number);
	}
    }

    private static DMScheduler theScheduler = null;
    
    //feasibility sets
    TreeSet feasibleSet = null;
    TreeSet infeasibleSet = null;
    private static SchedulableWrapper comparator; 
	
    public DMScheduler() {
	// The comparator is static, so each new instance replaces it.
	comparator = new SchedulableWrapper();
	feasibleSet = new TreeSet(comparator);
	infeasibleSet = new TreeSet(comparator);
        priorityQuota=new int[PERIODIC_PRIORITY_BAND_FINAL-PERIODIC_PRIORITY_BAND_INITIAL];
    }
    
    public static DMScheduler instance() {
	// Created on first call and reused afterwards.
	if (theScheduler == null) {
	    theScheduler  = new DMScheduler();
	}
	return theScheduler;
    }

    /**
     * makes computation of
     * L&L bound for utilized set. 
     @param schedWrap should be encapsulating the object that we just inserted 
     */
    private float utilizationBound(SchedulableWrapper schedWrap, int taskSequenceNumber) {
	//ratio of deadline to period
	float delta=(float) (schedWrap.periodic.getDeadline().getMilliseconds()*1000000L+schedWrap.periodic.getDeadline().getNanoseconds())/(schedWrap.periodic.getPeriod().getMilliseconds()*1000000L+schedWrap.periodic.getPeriod().getNanoseconds());
	
	//generalized R.M. bound for deadlines shorter than the period
	if ( delta >= 0.5 ) {
	    //Math.pow returns a double, not a float.  cast is unavoidable
	    return (float) (taskSequenceNumber*(Math.pow(2*delta,1.0/taskSequenceNumber)-1)+1)-delta;
	}
	// Below a ratio of 0.5 the bound is the ratio itself.
	return delta;
    }
    
    /**
     *	takes in a schedulable and computes schedulability based on other Realtime threads 
     */
    protected boolean addToFeasibility(Schedulable schedulable) {
	// Sum of cost/period over the feasible schedulables whose deadline is not after the new one's,
	// and the new one's own.
	float requestedCapacity=0.0f;
	int sequenceNumber=1;

	// While anything is queued as infeasible, new schedulables are only queued. isFeasible retries
	// them later.
	if(!infeasibleSet.isEmpty()) {//don't even try to resolve while the set is infeasible
	    infeasibleSet.add(new SchedulableWrapper(schedulable,null,0));
	    return false;
	}//if

	//Check the parameters to see that they are valid.  If they are, map them.
	HighResolutionTime start=null;
	RelativeTime period=null;
	RelativeTime cost=null;
	RelativeTime deadline=null;
	AsyncEventHandler dh=null;

	ReleaseParameters rp=schedulable.getReleaseParameters();
	ProcessingGroupParameters gp=schedulable.getProcessingGroupParameters();
	if( rp != null ){ 
	    cost=rp.getCost(); deadline=rp.getDeadline(); dh=rp.getDeadlineMissHandler(); 
	    if (rp instanceof PeriodicParameters) {
		period=((PeriodicParameters)rp).getPeriod(); 
		start=((PeriodicParameters)rp).getStart();
	    }
	    else if( rp instanceof SporadicParameters ) {
		period=((SporadicParameters)rp).getMinimumInterarrival();
	    }
	}//if
	//missing values are taken from the processing group parameters
	if( gp != null ){
	    if(period==null) period=gp.getPeriod();
	    if(deadline==null) deadline=gp.getDeadline();
	    if(cost==null) cost=gp.getCost();
	    if(start==null) start=gp.getStart();
	    if(dh==null) dh=gp.getDeadlineMissHandler(); 
	}else {//no process group params
	    // Without group parameters, a schedulable with no period uses its deadline as the period,
	    // and its start defaults to time zero.
	    if(period==null) period=deadline;
	    if(start==null) start=new AbsoluteTime(0,0);
	}
	// Period, cost and deadline are all required for the analysis.
	if(period==null || cost== null || deadline==null) { //schedulable MUST BE A PERIODIC (this is a DM!!!) 
	    infeasibleSet.add(new SchedulableWrapper(schedulable,null,0));
	    return false;
	}// if period...
	
	// Deadlines longer than the period are rejected.
	if (deadline.compareTo(period)>0) { //deadline > period
	    infeasibleSet.add(new SchedulableWrapper(schedulable,null,0));
	    return false;
	}
	    
	// Normalised into PeriodicParameters so the comparator and bound read one shape, whether the
	// source was periodic, sporadic or group parameters.
	SchedulableWrapper schedWrap = new SchedulableWrapper(schedulable,new PeriodicParameters(start, period, cost, deadline, null, dh),0);
	Iterator iter= feasibleSet.iterator();
	SchedulableWrapper tmpWrap;
	int currentPriority=PERIODIC_PRIORITY_BAND_INITIAL;

	schedWrap.possiblePriority=currentPriority;
	// Walks the feasible set in deadline order and ranks it from 11. Schedulables with a deadline
	// not after the new one keep consecutive ranks, and the new one goes just past them. Later ones
	// shift up by one.
	while(iter.hasNext() ) {
	    tmpWrap = (SchedulableWrapper) iter.next();
	    try {
		if( tmpWrap.compare(tmpWrap,schedWrap) <= 0 ) {//put before
		    requestedCapacity+=(float) (tmpWrap.periodic.getCost().getMilliseconds()*1000000L+tmpWrap.periodic.getCost().getNanoseconds())/(tmpWrap.periodic.getPeriod().getMilliseconds()*1000000L+tmpWrap.periodic.getPeriod().getNanoseconds());//add thread with smaller deadline (higher priority to set)
		    sequenceNumber++;
		    tmpWrap.possiblePriority=currentPriority;
		    currentPriority++;
		    schedWrap.possiblePriority=currentPriority;
		}else {//locate place to put it
		    currentPriority++;
		    tmpWrap.possiblePriority=currentPriority;
		}//if put at end
	    }catch(Exception e) {
		infeasibleSet.add(schedWrap);
		return false;
	    }
	}//while compare feasible elements to see what to do with new one.
	requestedCapacity+=(float) (cost.getMilliseconds()*1000000L+cost.getNanoseconds())/(period.getMilliseconds()*1000000L+period.getNanoseconds());
	
	// The bound uses n = number of schedulables counted before the new one, plus one. E.g. with
	// deadline = period (ratio 1) and n = 2 the bound is 2*(sqrt 2 - 1) = 0.828.
	if(requestedCapacity>utilizationBound(schedWrap,sequenceNumber)) { //the thread is out or isn't optimal
	    infeasibleSet.add(schedWrap);
	    return false;
	}else {//the set's good, put it in and reorganize!
	    feasibleSet.add(schedWrap);
	    // Example: with currentPriority 300 over 255 slots, each quota is 300/255 = 1, and slots
	    // 210..254 get one more because 300%255 = 45.
	    if(currentPriority>PERIODIC_PRIORITY_BAND_FINAL) {
		//more schedulables than priorities in the band: share the priorities out by quota
		int top=PERIODIC_PRIORITY_BAND_FINAL-PERIODIC_PRIORITY_BAND_INITIAL;
		for(int i=0;i<top;i++) {
		    priorityQuota[i]=currentPriority/top;
		    if(i>=(top-currentPriority%top)) {
			priorityQuota[i]++;
		    }
		}
		iter=feasibleSet.iterator();
		currentPriority=PERIODIC_PRIORITY_BAND_INITIAL;
		int i=0;
		while(iter.hasNext()) {
		    tmpWrap = (SchedulableWrapper) iter.next();
		    tmpWrap.possiblePriority=currentPriority;
		    priorityQuota[i]--;
		    if(priorityQuota[i]==0) { currentPriority++; i++; }
		}
	    }

	    //apply the computed priorities
	    iter=feasibleSet.iterator();
	    // Every feasible schedulable gets its priority rewritten, because an insertion can shift
	    // the others. Rank 11, the shortest deadline, gets the top of the band, 266, and each later
	    // rank the next lower priority.
	    while(iter.hasNext()) {
		tmpWrap = (SchedulableWrapper) iter.next();
		tmpWrap.sched.setSchedulingParameters(new PriorityParameters(PERIODIC_PRIORITY_BAND_INITIAL+PERIODIC_PRIORITY_BAND_FINAL-tmpWrap.possiblePriority));
	    }
	    return true;
	}//else if
    }	    
    
    public boolean isFeasible() {	
	//brute force check the infeasible set for currently schedulable ones to add
	if(infeasibleSet.isEmpty()) return true;//totaly feasible	    
	// Copy and clear first, since addToFeasibility refuses while infeasibleSet is non-empty and
	// re-queues whatever fails.
	TreeSet iSet = (TreeSet) infeasibleSet.clone();
	infeasibleSet.clear();
	    
	Iterator iSetIterator = iSet.iterator();
	while( iSetIterator.hasNext() ) {
	    addToFeasibility(((SchedulableWrapper) iSetIterator.next()).sched);
	}
	    
	if(infeasibleSet.isEmpty()) return true;
	    
	return false;     
    }//isFeasible
    
    public boolean changeIfFeasible(Schedulable schedulable, ReleaseParameters release, MemoryParameters memory) {
	ReleaseParameters oldRelease=schedulable.getReleaseParameters();
	MemoryParameters oldMemory=schedulable.getMemoryParameters();
	// The entry under the old parameters is taken out and the new parameters are installed before
	// the test, so the analysis reads them. If the set becomes infeasible the old parameters are
	// restored and entered again.
	removeFromSet(schedulable, feasibleSet);
	schedulable.setReleaseParameters(release);
	schedulable.setMemoryParameters(memory);	
	addToFeasibility(schedulable);
	    
	if(!isFeasible()) {
	    removeFromFeasibility(schedulable);
	    schedulable.setReleaseParameters(oldRelease);
	    schedulable.setMemoryParameters(oldMemory);
	    addToFeasibility(schedulable);
	    return false;
	}else return true;
    }

    
    private boolean removeFromSet(Schedulable sched, TreeSet set) {
	// Linear search by identity, because lookups in the set go by deadline.
	Iterator iter = set.iterator();
	SchedulableWrapper wrap;
	
	while(iter.hasNext()) {
	    wrap = (SchedulableWrapper) iter.next();
	    if(wrap.sched.equals(sched) ) {
		set.remove(wrap);
		return true;
	    }
	}//while
	return false;
    }//removeFromSet

    protected boolean removeFromFeasibility(Schedulable schedulable) {
	synchronized( this ) {
	    // The feasible set is searched only when the schedulable is not queued as infeasible.
	    if(!removeFromSet(schedulable, infeasibleSet)) {
		removeFromSet(schedulable, feasibleSet);
	    }
		    
	    // A removal may free capacity, so queued schedulables are retried.
	    return isFeasible();
	}
    }//removeFromFeasibility
    
    public static Scheduler getDefaultScheduler() {
	return instance();
    }
	
    public String getPolicyName() {
	return new String("Deadline Monotonic");
    }

    public void fireSchedulable(Schedulable schedulable) {
	System.out.println("DMScheduler.java: firing schedulable");
	if(schedulable instanceof NoHeapRealtimeThread)
	    ((NoHeapRealtimeThread)schedulable).start();
	else if(schedulable instanceof RealtimeThread) 
	    ((RealtimeThread)schedulable).start(); 
	else {
	    // Other schedulables run as the logic of a new RealtimeThread with their own parameters.
	    // That thread is entered into the analysis before it starts.
	    RealtimeThread t=new RealtimeThread(schedulable.getSchedulingParameters(),schedulable.getReleaseParameters(),schedulable.getMemoryParameters(),null,schedulable.getProcessingGroupParameters(),schedulable);
	    addToFeasibility(t);
	    t.start();
	}
    }//fireSchedulable
}//DMScheduler
