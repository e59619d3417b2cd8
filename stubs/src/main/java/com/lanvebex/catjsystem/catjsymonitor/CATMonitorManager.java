/*
 * Stand-in for the maker's system framework, which can't be had: hands out named traces. A trace
 * is on when its name is in the system property CATMONITOR (names separated by commas), so that a
 * normal run stays quiet.
 */
package com.lanvebex.catjsystem.catjsymonitor;

import java.util.Arrays;

public class CATMonitorManager {

	public static CATIMonitor get(final String name) {
		final boolean on = Arrays.asList(System.getProperty("CATMONITOR", "").split(",")).contains(name);
		return new CATIMonitor() {
			public boolean isTracing(int level) {
				return on;
			}

			public void traceText(String text) {
				if (on)
					System.err.println(name + ": " + text);
			}
		};
	}
}
