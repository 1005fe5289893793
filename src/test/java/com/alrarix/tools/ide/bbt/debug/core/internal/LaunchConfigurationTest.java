/*
 * Checks how a virtual launch bar entry becomes a saved configuration of the BBT launch type with
 * its CDT attributes, which launch modes and targets an entry supports, and what the static
 * helpers of BBTLaunchConfigurationAttributes and BBTLaunchUtils read from and write to the sample
 * project. Projects come from LaunchBarTest.create, and entries come from LaunchBarTest's static
 * manager, which entry() makes on first use so that it sees the projects already created. cleanUp
 * delegates to LaunchBarTest, so no configuration, project or manager outlives a test.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal;

import static com.alrarix.tools.ide.bbt.debug.core.internal.LaunchBarTest.BAR;
import static com.alrarix.tools.ide.bbt.debug.core.internal.LaunchBarTest.BBT;
import static com.alrarix.tools.ide.bbt.debug.core.internal.LaunchBarTest.create;
import static com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchConfigurationAttributes.*;
import static com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils.*;
import static org.junit.Assert.*;

import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.ide.bbt.debug.core.EclipseRuntimeRunner;
import com.alrarix.tools.ide.bbt.debug.core.TestProjects;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.debug.core.LaunchToolBarManager;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.utils.target.Device;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * An entry made into a launch configuration; the attributes and the helpers that read the project.
 */
@RunWith(EclipseRuntimeRunner.class)
@SuppressWarnings("nls")
public class LaunchConfigurationTest {

	private static final String CONFIG_ID = "org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR";
	/**
	 * Id of the Device-Debug configuration in the sample .cproject.
	 */
	private static final String DEVICE_DEBUG = "com.qnx.qcc.configuration.exe.debug.1";

	@After
	public void cleanUp() throws Exception {
		new LaunchBarTest().cleanUp();
	}

	/**
	 * An unsaved working copy named after the project, set to its Device-Debug configuration.
	 */
	private static ILaunchConfigurationWorkingCopy newConfig(String project) throws Exception {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(BBTLaunchConfigurationsProvider.BBTLAUNCH_ID).newInstance(null, project);
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", project);
		wc.setAttribute(CONFIG_ID, DEVICE_DEBUG);
		return wc;
	}

	/**
	 * The manager is made only after the test has created its projects, so its first listing
	 * already holds their entries.
	 */
	private static BBTLaunchConfigurationDescriptor entry(String name) {
		if (LaunchBarTest.manager == null) {
			LaunchBarTest.manager = new LaunchToolBarManager();
		}
		return (BBTLaunchConfigurationDescriptor) LaunchBarTest.manager.getLaunchConfiguration(name);
	}

	/**
	 * Sorted identifiers, so the assertions compare stable strings.
	 */
	private static Set<String> modes(String entry) {
		Set<String> modes = new TreeSet<String>();
		for (ILaunchMode mode : entry(entry).getLaunchModes()) {
			modes.add(mode.getIdentifier());
		}
		return modes;
	}

	@Test
	public void aVirtualEntryBecomesASavedLaunchConfiguration() throws Exception {
		// Two debug configurations for different platforms, so the assertion below shows that the
		// qnx one is chosen.
		CDebugCorePlugin.getDefault().registerDebugConfiguration("test.win.gdb", "win32", "run", "debug");
		CDebugCorePlugin.getDefault().registerDebugConfiguration("test.qnx.gdb", "qnx", "run", "debug");
		IProject p = create("cfgA", BAR, BBT);
		// Asking for the launch configuration saves it, which is why "hello" now shows as
		// "hello*".
		ILaunchConfiguration c = entry("hello").getLaunchConfiguration();
		assertEquals("[hello*, hellosvc]", LaunchBarTest.entries("cfgA"));
		assertEquals(p, c.getMappedResources()[0]);
		// Folder of the Device-Debug entry asset, arm/o.le-v7-g, under the project location.
		String bin = p.getLocation() + "/arm/o.le-v7-g";
		assertEquals(bin + "/hello", c.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""));
		assertEquals(DEVICE_DEBUG, c.getAttribute(CONFIG_ID, ""));
		assertEquals("hello", c.getAttribute(ATTR_ENTRY_POINT, ""));
		assertEquals("test.qnx.gdb", c.getAttribute("org.eclipse.cdt.launch.DEBUGGER_ID", ""));
		assertEquals("qnxbbt", c.getAttribute("org.eclipse.cdt.launch.PLATFFORM", ""));
		// The shared library search path is that binary folder alone.
		assertEquals(Arrays.asList(bin), c.getAttribute("org.eclipse.cdt.dsf.gdb.SOLIB_PATH", new ArrayList<String>()));
		assertEquals("com.alrarix.tools.ide.bbt.debug.ui.BBTDSFLaunchConfigurationDelegate",
				c.getPreferredDelegate(new HashSet<String>(modes("hello"))).getId());
	}

	@Test
	public void qmlModesAndTargets() throws Exception {
		// The QML nature adds qmlDebug and qmlProfile to the five C/C++ modes.
		create("qmlA", BAR, BBT, "com.rim.tad.tools.qml.core.qmlNature");
		IProject cpp = create("cppA", BAR.replace("hello", "bye"), BBT);
		String all = "[debug, debugAttach, profile, qmlDebug, qmlProfile, run, runrelease]";
		assertEquals(all, modes("hello").toString());
		assertEquals("[debug, debugAttach, profile, run, runrelease]", modes("bye").toString());
		cpp.close(null);
		// With cppA closed, the lookup of "bye" reports the full list, the same as the QML
		// project's.
		assertEquals(all, modes("bye").toString());
		Device device = new Device(Files.createTempDirectory("device").toFile(), "DEVELOPMENT", "10.3.1", false);
		assertTrue(entry("hello").supportsTarget(new BBTTargetDescriptor("dev", device).getTargetConnection()));
		// A configuration that rejects every type, and no configuration at all, must both fail;
		// the proxy connection returns it from every method.
		for (ITargetConfiguration config : new ITargetConfiguration[] { () -> type -> false, null }) {
			assertFalse(entry("hello").supportsTarget((ITargetConnection) Proxy.newProxyInstance(ITargetConnection.class.getClassLoader(),
					new Class<?>[] { ITargetConnection.class }, (proxy, method, args) -> config)));
		}
	}

	@Test
	public void attributesAndTheDefaultPackagingPath() throws Exception {
		// The Simulator-Debug binary is moved outside the project, for the unmanaged case at the
		// end.
		IProject p = create("attrA", BAR.replace("x86/o-g/hello", "/elsewhere/hello"), BBT);
		ILaunchConfigurationWorkingCopy wc = newConfig("attrA");
		// The upload defaults to "upload_sync", while the packaging flags start false and no
		// packaging path is set.
		setDefaultsForUpload(wc);
		assertEquals("upload_sync", wc.getAttribute("com.alrarix.tools.ide.bbt.debug.core.upload", ""));
		assertFalse(getBARPackagingRelMode(wc) || getBARPackagingSign(wc) || hasBARPackagingPath(wc));
		setBARPackagingExtraOptions(wc, "-x");
		setBARPackagingRelMode(wc, true);
		setBARPackagingSign(wc, true);
		assertTrue(getBARPackagingExtraOptions(wc).equals("-x") && getBARPackagingRelMode(wc) && getBARPackagingSign(wc));
		setBARPackagingPath(wc, "out");
		// A relative path is taken under the project: "out" gives "/attrA/out".
		assertEquals("/attrA/out", getBARPackagingPath(wc, getProjectConfigById(p, DEVICE_DEBUG)).toString());
		setBARPackagingPath(wc, null);
		// With the path cleared, a managed configuration packages into a folder named after
		// itself.
		assertEquals("/attrA/Device-Debug", getBARPackagingPath(wc, getProjectConfigById(p, DEVICE_DEBUG)).toString());
		// not managed: the folder of the entry point's binary in the project, else the project
		TestProjects.write(p.getLocation().toFile(), ".cproject", "<cproject><configuration id=\"d\" name=\"Device-Debug\"/>"
				+ "<configuration id=\"s\" name=\"Simulator-Debug\"/></cproject>");
		// Device-Debug's entry binary is arm/o.le-v7-g/hello, so its folder is used.
		assertEquals("/attrA/arm/o.le-v7-g", getBARPackagingPath(wc, getProjectConfigById(p, "d")).toString());
		// Simulator-Debug's binary is /elsewhere/hello, outside the project, so the project itself
		// is used.
		assertEquals("/attrA", getBARPackagingPath(wc, getProjectConfigById(p, "s")).toString());
	}

	@Test
	public void launchUtilsReadTheProject() throws Exception {
		IProject p = create("utilA", BAR, BBT);
		ILaunchConfigurationWorkingCopy wc = newConfig("utilA");
		// With no entry point attribute, the first entry point, "hello", is taken.
		assertEquals("hello", getEntryPoint(wc).getEntryPointId());
		wc.setAttribute(ATTR_ENTRY_POINT, "hellosvc");
		assertTrue(getEntryPoint(wc).isHeadless());
		wc.setAttribute(ATTR_ENTRY_POINT, "gone");
		// An unknown id falls back to the same first entry point rather than to null.
		assertEquals("hello", getEntryPoint(wc).getEntryPointId());
		create("plainU", BAR);
		assertNull("no BlackBerry SDK", getEntryPoint(newConfig("plainU")));
		// An unknown configuration id falls back to Device-Debug, the one marked active in the
		// sample .cproject.
		assertEquals("Device-Debug", getProjectConfigById(p, "gone").getName());
		// Of Device-Debug's three assets only libfoo.so counts as a shared library.
		List<BBTAsset> libs = getSharedLibAssets(getAssets(getBBTConfigByName(p, "Device-Debug")));
		assertTrue(libs.size() == 1 && libs.get(0).getName().equals("lib/libfoo.so"));
		// The packaged program name is the asset path relative to the project, not an absolute
		// path.
		assertEquals("x86/o-g/hello", getPackagedLaunchProgramName("Simulator-Debug", p));
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "/a/b/hello");
		assertEquals(new Path("/a/b").toOSString(), getProgramFolder(wc));
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_AUTO_ATTR", true);
		// Migration turns automatic build configuration selection off.
		migrateLaunchConfig(wc);
		assertFalse(wc.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_AUTO_ATTR", true));
		Map<String, String> env = new HashMap<String, String>();
		wc.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, env);
		assertEquals("{}", getEnvironmentVars(wc, false).toString());
		// With the flag, LD_BIND_NOW=1 is added to an empty environment.
		assertEquals("{LD_BIND_NOW=1}", getEnvironmentVars(wc, true).toString());
		env.put("LD_BIND_NOW", "0");
		wc.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, env);
		// A value the user already set, here 0, is kept rather than overwritten.
		assertEquals("{LD_BIND_NOW=0}", getEnvironmentVars(wc, true).toString());
		String needed = "";
		for (String mode : new String[] { "run", "debug", "profile", "runrelease", "qmlDebug" }) {
			needed += isDebugSymbolNeeded(DebugPlugin.getDefault().getLaunchManager().getLaunchMode(mode)) ? mode : "";
		}
		// Of the five modes only debug and profile need debug symbols.
		assertEquals("debugprofile", needed);
	}

	@Test
	public void ensureBinaryRewritesTheBarDescriptor() throws Exception {
		IProject p = create("ensA", BAR, BBT);
		File bar = p.getLocation().append("bar-descriptor.xml").toFile();
		IBBTConfiguration config = getBBTConfigByName(p, "Device-Debug");
		List<BBTAsset> assets = new ArrayList<BBTAsset>(getAssets(config));
		// The binary is already Device-Debug's entry asset, so the descriptor must stay byte for
		// byte the same.
		ensureBinary(p, p.getLocation().append("arm/o.le-v7-g/hello"), config, assets);
		assertEquals(BAR, new String(Files.readAllBytes(bar.toPath())));
		String outside = File.createTempFile("hello", "").getPath();
		String other = create("ensB", BAR, BBT).getLocation().append("x86/o-g/hello").toString();
		// Three placements: inside the project gives a project-relative path, another project
		// gives a workspace_loc variable, and outside the workspace gives the absolute path.
		String[][] cases = { { p.getLocation().append("arm/new/hello").toString(), "arm/new/hello" },
				{ other, "${workspace_loc:/ensB/x86/o-g/hello}" }, { outside, outside } };
		for (String[] binary : cases) {
			ensureBinary(p, new Path(binary[0]), config, assets);
			BBTAsset entry = getBBTConfigByName(p, "Device-Debug").getEntryPoint();
			// The stored path is the expected form, and resolving it gives back the binary's
			// location.
			assertEquals(binary[1] + binary[0], entry.getPath() + entry.getLocalOSPath(config));
			// The list keeps four assets and holds the new path, so the entry asset is replaced
			// rather than added.
			assertTrue(assets.size() == 4 && assets.stream().anyMatch(a -> a.getPath().equals(binary[1])));
			// Three pieces mean two entry="true" markers, one per configuration, so no second
			// entry asset was written.
			assertEquals(3, new String(Files.readAllBytes(bar.toPath())).split("entry=\"true\"").length);
		}
	}
}
