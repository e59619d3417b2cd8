/*
 * Stand-in for the maker's system framework, which can't be had: a named trace, with only the
 * members that the connectors call.
 */
package com.lanvebex.catjsystem.catjsymonitor;

public interface CATIMonitor {

	/** True when this trace is turned on, whatever the level. */
	public boolean isTracing(int level);

	/** Prints the text to standard error when this trace is turned on. */
	public void traceText(String text);
}
