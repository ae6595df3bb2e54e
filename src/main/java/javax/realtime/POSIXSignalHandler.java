package javax.realtime;

/**
 * Keeps one AsyncEvent per signal number from 1 to 37, and the three methods add, set or remove
 * handlers on that event.
 */
public final class POSIXSignalHandler {

/** POSIX signal number for hangup. Signal is sent to a process when its controlling terminal is closed. **/
public static final int SIGHUP          = 1;
/** POSIX signal number for interrupt. Signal is sent to a process by its controlling terminal when a user wishes to interrupt the process. **/
public static final int SIGINT          = 2;
/** POSIX signal number for quit. Signal is sent to a process by its controlling terminal when the user requests that the process quit and perform a core dump. **/
public static final int SIGQUIT         = 3;
/** POSIX signal number for illegal instruction. Signal is sent to a process when it executes an illegal instruction. **/
public static final int SIGILL          = 4;
/** POSIX signal number for trace trap. **/
public static final int SIGTRAP         = 5;
/** POSIX signal number for abort. **/
public static final int SIGIOT          = 6;
/** POSIX signal number for abort. **/
public static final int SIGABRT         = 6;
/** POSIX signal number for emulation trap. **/
public static final int SIGEMT          = 7;
/** POSIX signal number for arithmetic exception. **/
public static final int SIGFPE          = 8;
/** POSIX signal number for kill. Signal is sent to a process to cause it to terminate. **/
public static final int SIGKILL         = 9;
/** POSIX signal number for bus error. Signal is sent to a process when it causes a bus error. **/
public static final int SIGBUS          = 10;
/** POSIX signal number for segmentation violation. Signal is sent to a process when it makes an invalid virtual memory reference, or segmentation fault, i.e. when it performs a segmentation violation. **/
public static final int SIGSEGV         = 11;
/** POSIX signal number for bad argument to system call. **/
public static final int SIGSYS          = 12;
/** POSIX signal number for write on a pipe with no one to read it. **/
public static final int SIGPIPE         = 13;
/** POSIX signal number for alarm clock. **/
public static final int SIGALRM         = 14;
/** POSIX signal number for software termination signal. **/
public static final int SIGTERM         = 15;
/** POSIX signal number for user defined signal 1. **/
public static final int SIGUSR1         = 16;
/** POSIX signal number for user defined signal 2. **/
public static final int SIGUSR2         = 17;
/** POSIX signal number for child process terminated or stopped. **/
public static final int SIGCLD          = 18;
/** POSIX signal number for child process terminated or stopped. **/
public static final int SIGCHLD         = 18;
/** POSIX signal number for power-fail restart. **/
public static final int SIGPWR          = 19;
/** POSIX signal number for window size change. **/
public static final int SIGWINCH        = 20;
/** POSIX signal number for urgent socket condition. **/
public static final int SIGURG          = 21;
/** POSIX signal number for pollable event occurred. **/
public static final int SIGPOLL         = 22;
/** POSIX signal number for pollable event occurred. **/
public static final int SIGIO           = 22;
/** POSIX signal number for stop(cant be caught or  ignored). **/
public static final int SIGSTOP         = 23;
/** POSIX signal number for user stop requested from tty. **/
public static final int SIGTSTP         = 24;
/** POSIX signal number for stopped process has been continued. **/
public static final int SIGCONT         = 25;
/** POSIX signal number for background tty read attempted. **/
public static final int SIGTTIN         = 26;
/** POSIX signal number for background tty write attempted. **/
public static final int SIGTTOU         = 27;
/** POSIX signal number for virtual timer expired. **/
public static final int SIGVTALRM       = 28;
/** POSIX signal number for profiling timer expired. **/
public static final int SIGPROF         = 29;
/** POSIX signal number for exceeded cpu limit. **/
public static final int SIGXCPU         = 30;
/** POSIX signal number for exceeded file size limit. **/
public static final int SIGXFSZ         = 31;
/** POSIX signal number for process's LWPs all blocked. **/
public static final int SIGWAITING      = 32;
/** POSIX signal number for special signal used by threads library. **/
public static final int SIGLWP          = 33;
/** POSIX signal used by CPR (Checkpoint Resume). **/
public static final int SIGFREEZE       = 34;
/** POSIX signal used by CPR (Checkpoint Resume). **/
public static final int SIGTHAW         = 35;
/** POSIX signal used by libthread. **/
public static final int SIGCANCEL       = 36;
/** POSIX signal used by NFS. **/
public static final int SIGLOST         = 37;

/**
 * Highest signal number handled. Aliases share a number (SIGIOT and SIGABRT are 6, SIGCLD and
 * SIGCHLD are 18, SIGPOLL and SIGIO are 22), so they share one event and its handlers.
 */
private static final int total_signal = 37;
/**
 * Length is total_signal + 1 so a signal number can be the index directly; slot 0 is never filled
 * and stays null.
 */
private static AsyncEvent[] aeArr = new AsyncEvent[total_signal + 1];
static {
/* It is certain that signal index cant be less than 0.
   If it wouldn', then the size of the AsyncEvent array will have to adjusted.
   This is needed, because addHandler and setHandler use signal number as index for the array of AsyncEvents.
*/
	for( int i = 1; i <= total_signal; i++)
		aeArr[i] = new AsyncEvent();
}
/**
 * Adds a handler to the event of the given signal; unknown signals are ignored.
 */
public synchronized static void addHandler(int no, AsyncEventHandler handler){
	// The range check keeps the index inside the array and away from the null slot 0. Zero,
	// negative numbers and numbers above 37 are ignored without an exception; addHandler(38, h),
	// for example, has no effect. All three methods lock the class, so their changes do not
	// interleave.
	if (no < SIGHUP || no > total_signal) return;
	aeArr[no].addHandler(handler);
	return;
}

/**
 * Sets the handler of the event of the given signal; unknown signals are ignored.
 */
public synchronized static void setHandler(int no, AsyncEventHandler handler) {
	// Same range rule as addHandler; an out-of-range number leaves every event unchanged.
	if (no < SIGHUP || no > total_signal) return;
	aeArr[no].setHandler(handler);
	return;
}

/**
 * Removes a handler from the event of the given signal; unknown signals are ignored.
 */
public synchronized static void removeHandler(int no, AsyncEventHandler handler) {
	// Same range rule as addHandler; removing from an unknown signal does nothing.
	if (no < SIGHUP || no > total_signal) return;
	aeArr[no].removeHandler(handler);
	return;
}
}
