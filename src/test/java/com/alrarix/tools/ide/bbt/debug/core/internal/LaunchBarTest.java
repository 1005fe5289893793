package com.alrarix.tools.ide.bbt.debug.core.internal;

import static org.junit.Assert.assertEquals;

import com.alrarix.tools.bbt.core.BBTProjectNature;
import com.alrarix.tools.ide.bbt.debug.core.EclipseRuntimeRunner;
import com.alrarix.tools.ide.bbt.debug.core.TestProjects;
import com.alrarix.tools.ide.debug.core.ILaunchConfigurationDescriptor;
import com.alrarix.tools.ide.debug.core.LaunchToolBarManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 2: the launch bar lists an entry per application entry point of the workspace's BlackBerry projects
 * and keeps the list current.
 */
@RunWith(EclipseRuntimeRunner.class)
public class LaunchBarTest {

	static final String BBT = BBTProjectNature.NATURE_ID;
	static final String BAR = TestProjects.BAR_DESCRIPTOR;
	static LaunchToolBarManager manager;

	/** Writes the sample project with that bar-descriptor.xml (none for null) and natures, and imports it. */
	static IProject create(String name, String barDescriptor, String... natures) throws Exception {
		File dir = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(name).toFile();
		TestProjects.writeFolder(dir);
		if (barDescriptor == null) {
			new File(dir, "bar-descriptor.xml").delete(); //$NON-NLS-1$
		} else {
			TestProjects.write(dir, "bar-descriptor.xml", barDescriptor); //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder();
		for (String nature : natures) {
			sb.append("<nature>" + nature + "</nature>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		TestProjects.write(dir, ".project", "<projectDescription><name>" + name + "</name><natures>" + sb //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "</natures></projectDescription>"); //$NON-NLS-1$
		return TestProjects.importProject(dir);
	}

	/** @return the launch bar's entries packaged by the project: "name", "*" when saved, "@project" of another project's binary */
	static String entries(String project) {
		Set<String> entries = new TreeSet<String>();
		for (ILaunchConfigurationDescriptor d : manager.getLaunchConfigurations()) {
			BBTLaunchConfigurationDescriptor bbt = (BBTLaunchConfigurationDescriptor) d;
			if (bbt.getBarProjectName().equals(project)) {
				entries.add(bbt.getName() + (bbt.isVirtual() ? "" : "*") //$NON-NLS-1$ //$NON-NLS-2$
						+ (bbt.getProjectName().equals(project) ? "" : "@" + bbt.getProjectName())); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return entries.toString();
	}

	/** Asserts the project's entries, waiting for the workspace's notification (another thread may send it). */
	static void assertEntries(String expected, String project) throws InterruptedException {
		for (int i = 0; i < 100 && !expected.equals(entries(project)); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, entries(project));
	}

	@After
	public void cleanUp() throws CoreException {
		if (manager != null) {
			manager.dispose();
			manager = null;
		}
		for (ILaunchConfiguration config : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()) {
			config.delete();
		}
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			project.delete(true, true, null);
		}
	}

	@Test
	public void entriesFollowTheWorkspaceAndTheLaunchConfigurations() throws Exception {
		create("barA", BAR, BBT); //$NON-NLS-1$
		manager = new LaunchToolBarManager();
		assertEntries("[hello, hellosvc]", "barA"); //$NON-NLS-1$ //$NON-NLS-2$
		String bye = BAR.replace("hello", "bye"); //$NON-NLS-1$ //$NON-NLS-2$
		IProject b = create("barB", bye, BBT); //$NON-NLS-1$
		assertEntries("[bye, byesvc]", "barB"); //$NON-NLS-1$ //$NON-NLS-2$
		// a new entry point in bar-descriptor.xml
		bye = bye.replace("<asset path=\"assets\">", "<entryPoint id=\"extra\"/><configuration name=\"Extra\">" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<asset path=\"extra\" entryPointId=\"extra\">extra</asset></configuration><asset path=\"assets\">"); //$NON-NLS-1$
		b.getFile("bar-descriptor.xml").setContents(new ByteArrayInputStream(bye.getBytes()), true, false, null); //$NON-NLS-1$
		assertEntries("[bye, byesvc, extra]", "barB"); //$NON-NLS-1$ //$NON-NLS-2$
		// a saved launch configuration takes the virtual entry of its name, else makes one; removed, its entry goes
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(BBTLaunchConfigurationsProvider.BBTLAUNCH_ID).newInstance(null, "byesvc"); //$NON-NLS-1$
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "barB"); //$NON-NLS-1$ //$NON-NLS-2$
		ILaunchConfiguration svc = wc.doSave();
		wc.copy("mine").doSave(); //$NON-NLS-1$
		assertEntries("[bye, byesvc*, extra, mine*]", "barB"); //$NON-NLS-1$ //$NON-NLS-2$
		svc.delete();
		assertEntries("[bye, extra, mine*]", "barB"); //$NON-NLS-1$ //$NON-NLS-2$
		// the active entry leaves a project that closes
		manager.setActiveLaunchConfiguration(manager.getLaunchConfiguration("bye")); //$NON-NLS-1$
		b.close(null);
		for (int i = 0; i < 100 && manager.getActiveLaunchConfiguration().getName().equals("bye"); i++) { //$NON-NLS-1$
			Thread.sleep(50);
		}
		assertEquals("barA", ((BBTLaunchConfigurationDescriptor) manager.getActiveLaunchConfiguration()).getProjectName()); //$NON-NLS-1$
		b.open(null);
		assertEntries("[bye*, byesvc, extra, mine*]", "barB"); //$NON-NLS-1$ //$NON-NLS-2$
		b.delete(true, null);
		assertEntries("[]", "barB"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEntries("[hello, hellosvc]", "barA"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void entriesOfAnotherProjectOfTheAppNameOrNone() throws Exception {
		create("libX", BAR, BBT); //$NON-NLS-1$
		create("pkgX", BAR.replace("path=\"arm/o.le-v7-g/hello\"", "path=\"../libX/arm/o.le-v7-g/hello\""), BBT); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		create("enX", "<qnx><name><text xml:lang=\"en\">English</text></name></qnx>", BBT); //$NON-NLS-1$ //$NON-NLS-2$
		create("defX", "<qnx><name>Hi<text xml:lang=\"en\">English</text></name></qnx>", BBT); //$NON-NLS-1$ //$NON-NLS-2$
		create("nameX", "<qnx><id>x</id></qnx>", BBT); //$NON-NLS-1$ //$NON-NLS-2$
		create("plainX", BAR); //$NON-NLS-1$
		create("noFileX", null, BBT); //$NON-NLS-1$
		final List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			manager = new LaunchToolBarManager();
		} finally {
			Platform.removeLogListener(listener);
		}
		assertEquals("[]", logged.toString()); //$NON-NLS-1$
		assertEquals("[hello@libX, hellosvc]", entries("pkgX")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[English]", entries("enX")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[Hi]", entries("defX")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[nameX]", entries("nameX")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[]", entries("plainX")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[]", entries("noFileX")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
