package com.alrarix.tools.ide.bbt.debug.core;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * JUnit runner that boots the Eclipse runtime (Equinox with the platform bundles, the stubs
 * bundle and this plug-in from the repository root) once per JVM, and runs the test class as
 * loaded through the plug-in's bundle.
 */
public class EclipseRuntimeRunner extends BlockJUnit4ClassRunner {

	/**
	 * Set once the runtime is up and never cleared, so all test classes in the JVM share one
	 * runtime and one workspace.
	 */
	private static Bundle plugin;

	public EclipseRuntimeRunner(Class<?> testClass) throws Exception {
		// The test class is loaded through the bundle so it sees the plug-in's classes, with their
		// static state, as the framework loads them.
		super(boot().loadClass(testClass.getName()));
	}

	/**
	 * Boots the runtime unless it runs already.
	 * 
	 * @return the plug-in's bundle
	 */
	public static synchronized Bundle boot() throws Exception {
		if (plugin != null) {
			return plugin;
		}
		// A new temporary folder each boot, so the workspace and the configuration start empty.
		File tmp = Files.createTempDirectory("bbt-eclipse").toFile(); //$NON-NLS-1$
		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.instance.area", new File(tmp, "workspace").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("osgi.configuration.area", new File(tmp, "configuration").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// No Eclipse application is run, and the framework keeps running after startup returns.
		props.put("eclipse.ignoreApp", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("osgi.noShutdown", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		// Folder bundles get target/classes and target/test-classes on their class path, so the
		// plug-in runs from the build output.
		props.put("osgi.dev", "target/classes,target/test-classes"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
		// JUnit and Hamcrest come from the application loader, so the runner and the bundle-loaded
		// tests share one copy of those classes.
		props.put("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*,junit.*"); //$NON-NLS-1$ //$NON-NLS-2$
		EclipseStarter.setInitialProperties(props);
		BundleContext ctx = EclipseStarter.startup(new String[0], null);
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			// The framework jar is already running, and jars without a Bundle-SymbolicName are not
			// bundles.
			if (path.endsWith(".jar") && !path.contains("org.eclipse.osgi-") && isBundle(path)) { //$NON-NLS-1$ //$NON-NLS-2$
				bundles.add(ctx.installBundle("reference:file:" + path)); //$NON-NLS-1$
			}
		}
		File root = new File("").getAbsoluteFile(); //$NON-NLS-1$
		// The repository root is installed as a folder bundle, in place.
		Bundle self = ctx.installBundle("reference:file:" + root + "/"); //$NON-NLS-1$ //$NON-NLS-2$
		bundles.add(self);
		for (Bundle bundle : bundles) {
			// Declarative services start before the other bundles, so their components can be
			// activated as those bundles start.
			if ("org.apache.felix.scr".equals(bundle.getSymbolicName())) { //$NON-NLS-1$
				bundle.start();
			}
		}
		for (Bundle bundle : bundles) {
			// Fragments cannot be started; start() would throw for them.
			if (bundle.getHeaders().get("Fragment-Host") == null) { //$NON-NLS-1$
				try {
					bundle.start();
				} catch (Exception e) {
					// a bundle that can't run headless (the workbench) stays resolved or installed
				}
			}
		}
		plugin = self;
		return plugin;
	}

	private static boolean isBundle(String path) throws Exception {
		try (JarFile jar = new JarFile(path)) {
			// getManifest gives null for a jar without a manifest.
			return jar.getManifest() != null
					&& jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null; //$NON-NLS-1$
		}
	}
}
