/*
 * Checks, inside the Eclipse runtime booted by EclipseRuntimeRunner, that the plug-in's singleton
 * and bundle context follow the bundle's lifecycle, that each BBTDebugCore.log overload reaches
 * the platform log with the plug-in id and the expected severity, and that BBTDebugCorePreferences
 * reads the plug-in's instance-scope preference node. Each test puts back what it changes, so
 * later tests in the same runtime still find an active plug-in and default preferences.
 */
package com.alrarix.tools.ide.bbt.debug.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

/**
 * The plug-in starts in the Eclipse runtime, logs through it and reads its preferences.
 */
@RunWith(EclipseRuntimeRunner.class)
public class BBTDebugCoreTest {

	@Test
	public void pluginStartsAndStops() throws Exception {
		Bundle bundle = Platform.getBundle(BBTDebugCore.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, BBTDebugCore.getInstance().getBundle());
		assertSame(bundle, BBTDebugCore.getContext().getBundle());
		// Stopping the bundle must clear both static references.
		bundle.stop();
		try {
			assertNull(BBTDebugCore.getInstance());
			assertNull(BBTDebugCore.getContext());
		} finally {
			// Restarting in the finally keeps the plug-in active for the other tests, even when an
			// assertion above fails.
			bundle.start();
		}
		// The restart sets a new instance, so the singleton is tied to the bundle's start rather
		// than made once.
		assertNotNull(BBTDebugCore.getInstance());
	}

	@Test
	public void logReachesThePlatformLog() {
		final List<IStatus> logged = new ArrayList<IStatus>();
		// The listener collects statuses in call order, so index i below matches the i-th log
		// call.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			BBTDebugCore.log(new Status(IStatus.WARNING, BBTDebugCore.PLUGIN_ID, "status")); //$NON-NLS-1$
			BBTDebugCore.log(IStatus.INFO, "info"); //$NON-NLS-1$
			// The message-only overload and the exception overload both log at ERROR, as the
			// severities array below expects.
			BBTDebugCore.log("error"); //$NON-NLS-1$
			BBTDebugCore.log(new IllegalStateException("exception")); //$NON-NLS-1$
		} finally {
			Platform.removeLogListener(listener);
		}
		// Exactly four statuses means none of the overloads logs twice.
		assertEquals(4, logged.size());
		int[] severities = { IStatus.WARNING, IStatus.INFO, IStatus.ERROR, IStatus.ERROR };
		String[] messages = { "status", "info", "error", "exception" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (int i = 0; i < 4; i++) {
			assertEquals(BBTDebugCore.PLUGIN_ID, logged.get(i).getPlugin());
			assertEquals(severities[i], logged.get(i).getSeverity());
			assertEquals(messages[i], logged.get(i).getMessage());
		}
		assertTrue(logged.get(3).getException() instanceof IllegalStateException);
	}

	@Test
	public void preferencesFollowTheInstanceScope() throws Exception {
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(BBTDebugCore.PLUGIN_ID);
		// Defaults before any key is set: CS development support off, GDB pretty printers on.
		assertFalse(BBTDebugCorePreferences.isCsDevelopmentSupportEnabled());
		assertTrue(BBTDebugCorePreferences.isGdbPrettyPrintersEnabled());
		try {
			// Values put on the instance node are seen at once, without a flush.
			prefs.putBoolean(BBTDebugCorePreferences.KEY__CS_DEVELOPMENT_SUPPORT, true);
			prefs.putBoolean(BBTDebugCorePreferences.KEY__GDB_PRETTY_PRINTERS, false);
			assertTrue(BBTDebugCorePreferences.isCsDevelopmentSupportEnabled());
			assertFalse(BBTDebugCorePreferences.isGdbPrettyPrintersEnabled());
		} finally {
			// Removing the keys brings back the defaults asserted above.
			prefs.remove(BBTDebugCorePreferences.KEY__CS_DEVELOPMENT_SUPPORT);
			prefs.remove(BBTDebugCorePreferences.KEY__GDB_PRETTY_PRINTERS);
		}
	}
}
