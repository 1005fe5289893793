package com.alrarix.tools.ide.bbt.debug.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/** 
 * Debug core plugin activator
 */
public class BBTDebugCore extends Plugin {
	private static BundleContext context;
	public static final String PLUGIN_ID = "com.alrarix.tools.ide.bbt.debug.core";
	public static final String KEY__CS_DEVELOPMENT_SUPPORT = "cascades.enableDevelopmentSupport";
	public static final String QNX_BBT_PLATFORM = "qnxbbt"; //$NON-NLS-1$

	public static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		BBTDebugCore.context = context;
		super.start(context);
		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		BBTDebugCore.context = null;
		instance = null;
		super.stop(context);
	}

	private static BBTDebugCore instance;

	/**
	 * @return The active instance of this plugin.
	 */
	public static BBTDebugCore getInstance() {
		return instance;
	}

	/**
	 * Log an eclipse status via this bundle.
	 * 
	 * @param status
	 */
	public static void log(IStatus status) {
		Platform.getLog(Platform.getBundle(PLUGIN_ID)).log(status);
	}

	/**
	 * Log a message with specified severity via this bundle.
	 * 
	 * @param severity
	 * @param message
	 */
	public static void log(int severity, String message) {
		log(new Status(severity, PLUGIN_ID, 0, message, null));
	}

	/**
	 * Log error message via this bundle.
	 * 
	 * @param message
	 */
	public static void log(String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, 0, message, null));
	}

	/**
	 * Log an exception via this bundle.
	 * 
	 * @param e
	 */
	public static void log(Exception e) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, 0, e.getMessage(), e));
	}
}
