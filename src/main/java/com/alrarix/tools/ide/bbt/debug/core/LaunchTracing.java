/*
 * Reports launch progress messages against one shared "entireLaunch" timer, marking those sent
 * from the thread that last reset that timer.
 */
package com.alrarix.tools.ide.bbt.debug.core;

import com.alrarix.tools.utils.TimedTracing;

public class LaunchTracing {
	public static final String TRACE = "com.alrarix.tools.ide.bbt.debug.core/timers";

	static private final TimedTracing logger = new TimedTracing(TRACE);
	private static final String entireLaunchTimer = "entireLaunch";
	private static Thread criticalThread;

	public static void trace(String msg) {
		// The flag is false on every call until resetTimer has run, since criticalThread starts
		// null.
		logger.traceTimer(entireLaunchTimer, msg, Thread.currentThread() == criticalThread);
	}

	public static void resetTimer() {
		logger.addTimer(entireLaunchTimer);
		criticalThread = Thread.currentThread();
	}

}
