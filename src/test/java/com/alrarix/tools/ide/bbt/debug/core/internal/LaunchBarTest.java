/*
 * Checks that LaunchToolBarManager lists one BBTLaunchConfigurationDescriptor per entry point of
 * each BBT-nature project's bar-descriptor.xml, and keeps that list current as projects are
 * created, edited, closed, reopened and deleted and as launch configurations are saved or deleted.
 * The static helpers build a project from the sample files, render one project's entries as a
 * sorted string, and poll until the workspace notification has been handled. cleanUp disposes the
 * shared manager and deletes every launch configuration and project, so each test starts from an
 * empty workspace; LaunchConfigurationTest reuses these helpers and the static manager.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alrarix.tools.bbt.core.BBTProjectNature;
import com.alrarix.tools.ide.bbt.debug.core.EclipseRuntimeRunner;
import com.alrarix.tools.ide.bbt.debug.core.TestProjects;
import com.alrarix.tools.ide.debug.core.ILaunchConfigurationDescriptor;
import com.alrarix.tools.ide.debug.core.LaunchToolBarManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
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
 * The launch bar lists an entry per entry point of the workspace's BlackBerry projects and keeps the list current.
 */
@RunWith(EclipseRuntimeRunner.class)
@SuppressWarnings("nls")
public class LaunchBarTest {

	static final String BBT = BBTProjectNature.NATURE_ID;
	static final String BAR = TestProjects.BAR_DESCRIPTOR;
	/**
	 * Shared with LaunchConfigurationTest, which makes it on first use; cleanUp disposes it and
	 * sets it back to null.
	 */
	static LaunchToolBarManager manager;

	/** Imports the sample project with that bar-descriptor.xml (none for null) and natures. */
	static IProject create(String name, String barDescriptor, String... natures) throws Exception {
		// The folder sits directly in the workspace root, so importProject gives the project its
		// default location.
		File dir = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(name).toFile();
		TestProjects.writeFolder(dir);
		// The sample descriptor is deleted first, so a null argument leaves the project without
		// one.
		new File(dir, "bar-descriptor.xml").delete();
		if (barDescriptor != null) {
			TestProjects.write(dir, "bar-descriptor.xml", barDescriptor);
		}
		// Overwrites the sample .project so the project has only the given natures; with none, it
		// is not a BBT project.
		TestProjects.write(dir, ".project", "<projectDescription><name>" + name + "</name><natures><nature>"
				+ String.join("</nature><nature>", natures) + "</nature></natures></projectDescription>");
		return TestProjects.importProject(dir);
	}

	/** @return the entries packaged by the project: the name, "*" when saved, "@project" of another project's binary */
	static String entries(String project) {
		// A TreeSet sorts the names, giving strings such as "[bye, byesvc*, extra, mine*]"
		// whatever order the manager returns.
		Set<String> entries = new TreeSet<String>();
		for (ILaunchConfigurationDescriptor d : manager.getLaunchConfigurations()) {
			BBTLaunchConfigurationDescriptor bbt = (BBTLaunchConfigurationDescriptor) d;
			// Entries are grouped by the project that packages them, so pkgX's entry whose binary
			// lives in libX still shows under pkgX as "hello@libX".
			if (bbt.getBarProjectName().equals(project)) {
				entries.add(bbt.getName() + (bbt.isVirtual() ? "" : "*") + (bbt.getProjectName().equals(project) ? "" : "@" + bbt.getProjectName()));
			}
		}
		return entries.toString();
	}

	/** Asserts the project's entries, waiting for the workspace's notification (another thread may send it). */
	static void assertEntries(String expected, String project) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a failure
		// shows the last list.
		for (int i = 0; i < 100 && !expected.equals(entries(project)); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, entries(project));
	}

	@After
	public void cleanUp() throws CoreException {
		// Clearing the shared manager lets the next test, or LaunchConfigurationTest's entry
		// helper, build a fresh one over its own projects.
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
		create("barA", BAR, BBT);
		manager = new LaunchToolBarManager();
		assertEntries("[hello, hellosvc]", "barA");
		// Replacing every "hello" renames entry point ids, names and asset paths alike, so barB
		// offers "bye" and "byesvc".
		String bye = BAR.replace("hello", "bye");
		IProject b = create("barB", bye, BBT);
		assertEntries("[bye, byesvc]", "barB");
		// Adds an entry point "extra", used by an asset of a new configuration X; editing the file
		// through the workspace must make the list gain it.
		bye = bye.replace("<asset path=\"assets\">", "<entryPoint id=\"extra\"/><configuration name=\"X\">"
				+ "<asset path=\"extra\" entryPointId=\"extra\">extra</asset></configuration><asset path=\"assets\">");
		b.getFile("bar-descriptor.xml").setContents(new ByteArrayInputStream(bye.getBytes()), true, false, null);
		assertEntries("[bye, byesvc, extra]", "barB");
		// a saved launch configuration takes the virtual entry of its name, else makes one; deleted, its entry goes
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(BBTLaunchConfigurationsProvider.BBTLAUNCH_ID).newInstance(null, "byesvc");
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "barB");
		ILaunchConfiguration svc = wc.doSave();
		// "mine" matches no entry point name, so it makes an entry of its own, while the saved
		// "byesvc" takes over the virtual one.
		wc.copy("mine").doSave();
		assertEntries("[bye, byesvc*, extra, mine*]", "barB");
		// Deleting the saved "byesvc" removes its entry outright: the list goes from four entries
		// to three, and no virtual one replaces it yet.
		svc.delete();
		assertEntries("[bye, extra, mine*]", "barB");
		// the active entry leaves a project that closes; opened, the project's missing entries come back
		manager.setActiveLaunchConfiguration(manager.getLaunchConfiguration("bye"));
		b.close(null);
		// The closing project's active entry is swapped for one of barA, the only other project,
		// which is what the loop waits for.
		for (int i = 0; i < 100 && manager.getActiveLaunchConfiguration().getName().equals("bye"); i++) {
			Thread.sleep(50);
		}
		assertEquals("barA", ((BBTLaunchConfigurationDescriptor) manager.getActiveLaunchConfiguration()).getProjectName());
		b.open(null);
		// Reopening restores the virtual "byesvc" that deletion dropped, next to the saved "mine".
		assertEntries("[bye, byesvc, extra, mine*]", "barB");
		// another provider's active entry stays when a project closes
		ILaunchConfigurationDescriptor other = (ILaunchConfigurationDescriptor) Proxy.newProxyInstance(
				ILaunchConfigurationDescriptor.class.getClassLoader(), new Class<?>[] { ILaunchConfigurationDescriptor.class }, (p, m, a) -> null);
		manager.setActiveLaunchConfiguration(other);
		List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		b.close(null);
		b.open(null);
		Platform.removeLogListener(listener);
		// Closing and reopening with a foreign active entry must log nothing.
		assertEquals("[]", logged.toString());
		assertSame(other, manager.getActiveLaunchConfiguration());
		b.delete(true, null);
		// Deleting barB removes all its entries while barA's stay.
		assertEntries("[]", "barB");
		assertEntries("[hello, hellosvc]", "barA");
	}

	@Test
	public void entriesOfAnotherProjectOfTheAppNameOrNone() throws Exception {
		create("libX", BAR, BBT);
		// The Device-Debug entry asset of pkgX points into libX, so that entry reports libX as its
		// project.
		create("pkgX", BAR.replace("path=\"arm/o.le-v7-g/hello\"", "path=\"../libX/arm/o.le-v7-g/hello\""), BBT);
		// Names come from the descriptor: only an English text gives "English", a default text
		// gives "Hi", and no name at all falls back to the project name "nameX".
		create("enX", "<qnx><name><text xml:lang=\"en\">English</text></name></qnx>", BBT);
		create("defX", "<qnx><name>Hi<text xml:lang=\"en\">English</text></name></qnx>", BBT);
		create("nameX", "<qnx><id>x</id></qnx>", BBT);
		// Without the BBT nature, plainX gets no entries, like noFileX, which has no descriptor.
		create("plainX", BAR);
		create("noFileX", null, BBT);
		List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		manager = new LaunchToolBarManager();
		Platform.removeLogListener(listener);
		// Building the manager over these odd projects must log nothing.
		assertEquals("[]", logged.toString());
		assertEquals("[hello@libX, hellosvc]", entries("pkgX"));
		assertEquals("[English][Hi][nameX][][]", entries("enX") + entries("defX") + entries("nameX") + entries("plainX") + entries("noFileX"));
	}
}
