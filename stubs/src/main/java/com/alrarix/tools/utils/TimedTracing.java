/* Stand-in for TimedTracing of the maker's utilities (com.alrarix.tools.utils): traces with timers, on when the platform's debug option is "true". */
package com.alrarix.tools.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Platform;

public class TimedTracing {

	private final String option;
	private final Map<String, Long> timers = new ConcurrentHashMap<String, Long>();

	/** @param option the tracing option, e.g. "plugin.id/timers" */
	public TimedTracing(String option) {
		this.option = option;
	}

	/** Starts (or restarts) the timer. */
	public void addTimer(String timer) {
		timers.put(timer, Long.valueOf(System.currentTimeMillis()));
	}

	/** Prints the message with the milliseconds since the timer started, a '*' marking the critical path. */
	public void traceTimer(String timer, String msg, boolean critical) {
		if ("true".equalsIgnoreCase(Platform.getDebugOption(option))) { //$NON-NLS-1$
			Long start = timers.get(timer);
			long ms = start == null ? 0 : System.currentTimeMillis() - start.longValue();
			System.out.println((critical ? "* " : "  ") + timer + " +" + ms + " ms: " + msg); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}
}
