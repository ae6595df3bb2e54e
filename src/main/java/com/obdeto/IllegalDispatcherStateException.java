package com.obdeto;

/**
 *
 * Exception thrown by
 * Dispatcher methods when an illegal
 * state of the Dispatcher is encountered.
 * For example, this exception will be thrown
 * if the Dispatcher is started twice.
 */

public class IllegalDispatcherStateException extends Exception {
	/**
	 * Package-private, so only classes in com.obdeto can create it.
	 */
	IllegalDispatcherStateException() {
	}
}
