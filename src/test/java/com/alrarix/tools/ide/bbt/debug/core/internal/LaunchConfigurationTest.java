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
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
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
 * Jobs 3 and 4: an entry made into a launch configuration; its attributes and the helpers that read the project.
 */
@RunWith(EclipseRuntimeRunner.class)
public class LaunchConfigurationTest {

	private static final String PROJECT = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$
	private static final String CONFIG_ID = "org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR"; //$NON-NLS-1$
	private static final String DEVICE_DEBUG = "com.qnx.qcc.configuration.exe.debug.1"; //$NON-NLS-1$

	@After
	public void cleanUp() throws Exception {
		new LaunchBarTest().cleanUp();
	}

	private static ILaunchConfigurationWorkingCopy newConfig(String project) throws Exception {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(BBTLaunchConfigurationsProvider.BBTLAUNCH_ID).newInstance(null, project);
		wc.setAttribute(PROJECT, project);
		wc.setAttribute(CONFIG_ID, DEVICE_DEBUG);
		return wc;
	}

	private static BBTLaunchConfigurationDescriptor entry(String name) {
		return (BBTLaunchConfigurationDescriptor) (LaunchBarTest.manager != null ? LaunchBarTest.manager
				: (LaunchBarTest.manager = new LaunchToolBarManager())).getLaunchConfiguration(name);
	}

	private static String modes(String entry) {
		Set<String> modes = new TreeSet<String>();
		for (ILaunchMode mode : entry(entry).getLaunchModes()) {
			modes.add(mode.getIdentifier());
		}
		return modes.toString();
	}

	@Test
	public void aVirtualEntryBecomesASavedLaunchConfiguration() throws Exception {
		CDebugCorePlugin.getDefault().registerDebugConfiguration("test.win.gdb", "win32", "run", "debug"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		CDebugCorePlugin.getDefault().registerDebugConfiguration("test.qnx.gdb", "qnx", "run", "debug"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IProject p = create("cfgA", BAR, BBT); //$NON-NLS-1$
		BBTLaunchConfigurationDescriptor hello = entry("hello"); //$NON-NLS-1$
		ILaunchConfiguration c = hello.getLaunchConfiguration();
		assertTrue(c.exists());
		assertEquals("[hello*, hellosvc]", LaunchBarTest.entries("cfgA")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList(p), Arrays.asList(c.getMappedResources()));
		assertEquals(p.getLocation().append("arm/o.le-v7-g/hello").toPortableString(), c.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(DEVICE_DEBUG, c.getAttribute(CONFIG_ID, "")); //$NON-NLS-1$
		assertEquals("hello", c.getAttribute(ATTR_ENTRY_POINT, "")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("test.qnx.gdb", c.getAttribute("org.eclipse.cdt.launch.DEBUGGER_ID", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("qnxbbt", c.getAttribute("org.eclipse.cdt.launch.PLATFFORM", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(Arrays.asList(p.getLocation().append("arm/o.le-v7-g").toOSString()), //$NON-NLS-1$
				c.getAttribute("org.eclipse.cdt.dsf.gdb.SOLIB_PATH", new ArrayList<String>())); //$NON-NLS-1$
		Set<String> modes = new HashSet<String>(Arrays.asList(modes("hello").replaceAll("[\\[\\] ]", "").split(","))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("com.alrarix.tools.ide.bbt.debug.ui.BBTDSFLaunchConfigurationDelegate", c.getPreferredDelegate(modes).getId()); //$NON-NLS-1$
	}

	@Test
	public void qmlModesAndTargets() throws Exception {
		create("qmlA", BAR, BBT, "com.rim.tad.tools.qml.core.qmlNature"); //$NON-NLS-1$ //$NON-NLS-2$
		IProject cpp = create("cppA", BAR.replace("hello", "bye"), BBT); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String all = "[debug, debugAttach, profile, qmlDebug, qmlProfile, run, runrelease]"; //$NON-NLS-1$
		assertEquals(all, modes("hello")); //$NON-NLS-1$
		assertEquals("[debug, debugAttach, profile, run, runrelease]", modes("bye")); //$NON-NLS-1$ //$NON-NLS-2$
		cpp.close(null);
		assertEquals(all, modes("bye")); //$NON-NLS-1$
		File root = Files.createTempDirectory("device").toFile(); //$NON-NLS-1$
		assertTrue(entry("hello").supportsTarget(new BBTTargetDescriptor("dev", new Device(root, "DEVELOPMENT", "10.3.1", false)).getTargetConnection())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (ITargetConfiguration config : new ITargetConfiguration[] { () -> type -> false, null }) {
			ITargetConnection other = (ITargetConnection) Proxy.newProxyInstance(ITargetConnection.class.getClassLoader(),
					new Class<?>[] { ITargetConnection.class }, (proxy, method, args) -> config);
			assertFalse(entry("hello").supportsTarget(other)); //$NON-NLS-1$
		}
	}

	@Test
	public void attributesAndTheDefaultPackagingPath() throws Exception {
		IProject p = create("attrA", BAR.replace("x86/o-g/hello", "/elsewhere/hello"), BBT); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ILaunchConfigurationWorkingCopy wc = newConfig("attrA"); //$NON-NLS-1$
		setDefaultsForUpload(wc);
		assertEquals("upload_sync", wc.getAttribute("com.alrarix.tools.ide.bbt.debug.core.upload", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(getBARPackagingRelMode(wc) || getBARPackagingSign(wc) || hasBARPackagingPath(wc));
		setBARPackagingExtraOptions(wc, "-debugToken t.bar"); //$NON-NLS-1$
		setBARPackagingRelMode(wc, true);
		setBARPackagingSign(wc, true);
		assertEquals("-debugToken t.bar", getBARPackagingExtraOptions(wc)); //$NON-NLS-1$
		assertTrue(getBARPackagingRelMode(wc) && getBARPackagingSign(wc));
		assertEquals("", getRuntimeWrapperOption(wc)); //$NON-NLS-1$
		setBARPackagingPath(wc, "out"); //$NON-NLS-1$
		assertEquals("/attrA/out", getBARPackagingPath(wc, getProjectConfigById(p, DEVICE_DEBUG)).toString()); //$NON-NLS-1$
		setBARPackagingPath(wc, null);
		assertEquals("", getRawBARPackagingPath(wc)); //$NON-NLS-1$
		assertEquals("/attrA/Device-Debug", getBARPackagingPath(wc, getProjectConfigById(p, DEVICE_DEBUG)).toString()); //$NON-NLS-1$
		removeBARPackagingPath(wc);
		assertFalse(hasBARPackagingPath(wc));
		// a build configuration that isn't managed: the folder of its entry point's binary in the project, else the project
		TestProjects.write(p.getLocation().toFile(), ".cproject", "<cproject><configuration id=\"d\" name=\"Device-Debug\"/>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<configuration id=\"s\" name=\"Simulator-Debug\"/></cproject>"); //$NON-NLS-1$
		assertEquals("/attrA/arm/o.le-v7-g", getBARPackagingPath(wc, getProjectConfigById(p, "d")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("/attrA", getBARPackagingPath(wc, getProjectConfigById(p, "s")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void launchUtilsReadTheProject() throws Exception {
		IProject p = create("utilA", BAR, BBT); //$NON-NLS-1$
		ILaunchConfigurationWorkingCopy wc = newConfig("utilA"); //$NON-NLS-1$
		assertEquals("hello", getEntryPoint(wc).getEntryPointId()); //$NON-NLS-1$
		wc.setAttribute(ATTR_ENTRY_POINT, "hellosvc"); //$NON-NLS-1$
		assertTrue(getEntryPoint(wc).isHeadless());
		wc.setAttribute(ATTR_ENTRY_POINT, "gone"); //$NON-NLS-1$
		assertEquals("hello", getEntryPoint(wc).getEntryPointId()); //$NON-NLS-1$
		assertEquals("Device-Debug", getProjectConfigById(p, "gone").getName()); //$NON-NLS-1$ //$NON-NLS-2$
		List<BBTAsset> libs = getSharedLibAssets(getAssets(getBBTConfigByName(p, "Device-Debug"))); //$NON-NLS-1$
		assertEquals("lib/libfoo.so", libs.get(0).getName()); //$NON-NLS-1$
		assertEquals(1, libs.size());
		assertNull(getAssets(getBBTConfigByName(p, "Release"))); //$NON-NLS-1$
		assertEquals("x86/o-g/hello", getPackagedLaunchProgramName("Simulator-Debug", p)); //$NON-NLS-1$ //$NON-NLS-2$
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "/a/b/hello"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(new Path("/a/b").toOSString(), getProgramFolder(wc)); //$NON-NLS-1$
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_AUTO_ATTR", true); //$NON-NLS-1$
		migrateLaunchConfig(wc);
		assertFalse(wc.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_AUTO_ATTR", true)); //$NON-NLS-1$
		Map<String, String> env = new HashMap<String, String>();
		env.put("A", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		wc.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, env);
		assertEquals("{A=1}", getEnvironmentVars(wc, false).toString()); //$NON-NLS-1$
		assertEquals("{A=1, LD_BIND_NOW=1}", new TreeMap<String, String>(getEnvironmentVars(wc, true)).toString()); //$NON-NLS-1$
		env.put("LD_BIND_NOW", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		wc.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, env);
		assertEquals("0", getEnvironmentVars(wc, true).get("LD_BIND_NOW")); //$NON-NLS-1$ //$NON-NLS-2$
		ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
		assertTrue(isDebugSymbolNeeded(lm.getLaunchMode("debug")) && isDebugSymbolNeeded(lm.getLaunchMode("profile"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(isDebugSymbolNeeded(lm.getLaunchMode("run")) || isDebugSymbolNeeded(lm.getLaunchMode("qmlDebug"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(getBlackBerryTabletXML(create("plainA", BAR))); //$NON-NLS-1$
	}

	@Test
	public void ensureBinaryRewritesTheBarDescriptor() throws Exception {
		IProject p = create("ensA", BAR, BBT); //$NON-NLS-1$
		IProject other = create("ensB", BAR, BBT); //$NON-NLS-1$
		IBBTConfiguration config = getBBTConfigByName(p, "Device-Debug"); //$NON-NLS-1$
		List<BBTAsset> assets = new ArrayList<BBTAsset>(getAssets(config));
		ensureBinary(p, p.getLocation().append("arm/o.le-v7-g/hello"), config, assets); //$NON-NLS-1$
		assertEquals(BAR, new String(Files.readAllBytes(p.getLocation().append("bar-descriptor.xml").toFile().toPath()))); //$NON-NLS-1$
		File outside = File.createTempFile("hello", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String[][] cases = { { p.getLocation().append("arm/new/hello").toString(), "arm/new/hello" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ other.getLocation().append("x86/o-g/hello").toString(), "${workspace_loc:/ensB/x86/o-g/hello}" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ outside.getPath(), outside.getPath() } };
		for (String[] binary : cases) {
			ensureBinary(p, new Path(binary[0]), config, assets);
			BBTAsset entry = getBBTConfigByName(p, "Device-Debug").getEntryPoint(); //$NON-NLS-1$
			assertEquals(binary[1], entry.getPath());
			assertEquals(binary[0], entry.getLocalOSPath(config).toString());
			assertEquals(3, assets.size() - 1);
			assertTrue(assets.stream().anyMatch(a -> a.getPath().equals(binary[1])));
			String xml = new String(Files.readAllBytes(p.getLocation().append("bar-descriptor.xml").toFile().toPath())); //$NON-NLS-1$
			assertEquals(2, xml.split("entry=\"true\"").length - 1); //$NON-NLS-1$
		}
	}
}
