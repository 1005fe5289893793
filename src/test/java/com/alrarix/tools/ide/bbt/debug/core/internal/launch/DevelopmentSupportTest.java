/*
 * With the Cascades development support preference on, edits to a running app's project assets are
 * mirrored into its sandbox on the simulated device, together with an asset index and a reload
 * index; with it off, or after the app has ended, nothing is copied. Each test sets the preference
 * before creating its fixture and launching, and dispose turns it back off so the next test starts
 * with the support off.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import static com.alrarix.tools.ide.bbt.debug.core.internal.launch.LaunchFixture.waitUntil;
import static org.junit.Assert.*;

import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCorePreferences;
import com.alrarix.tools.ide.bbt.debug.core.EclipseRuntimeRunner;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * With Cascades development support on, edited assets reach the running app on the device.
 */
@RunWith(EclipseRuntimeRunner.class)
@SuppressWarnings("nls")
public class DevelopmentSupportTest {

	private LaunchFixture fixture;

	@After
	public void dispose() throws Exception {
		// Reset first, so the preference is off even if disposing the fixture throws.
		setSupport(false);
		fixture.dispose();
	}

	private static void setSupport(boolean on) {
		// Instance-scope value, written before the fixture and launch are created so the launch
		// sees it.
		InstanceScope.INSTANCE.getNode(BBTDebugCore.PLUGIN_ID).putBoolean(BBTDebugCorePreferences.KEY__CS_DEVELOPMENT_SUPPORT, on);
	}

	private static String read(File file) {
		try {
			// A missing file or a read error gives "", so polling conditions simply stay false
			// instead of throwing until the upload lands.
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			return "";
		}
	}

	private static ByteArrayInputStream text(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/** @return a run launch of the entry point "hello" */
	private IQDELaunch launch(String name, boolean support) throws Exception {
		setSupport(support);
		fixture = new LaunchFixture(name);
		return (IQDELaunch) fixture.launch("hello", "run");
	}

	@Test
	public void editedAndAddedAssetsReachTheRunningApp() throws Exception {
		int pid = launch("cascadesApp", true).getTargetProcessId();
		// With the support on, the launched process's environment carries CASCADES_DEV_SUPPORT=1.
		assertEquals("1", fixture.device.getProcess(pid).env.get("CASCADES_DEV_SUPPORT"));
		fixture.project.getFile("assets/main.qml").setContents(text("Page { id: edited }\n"), true, false, null);
		fixture.project.getFolder("assets/images").create(true, true, null);
		fixture.project.getFile("assets/images/a.png").create(text("png"), true, null);
		File assets = fixture.sandbox(pid, "app/native/assets");
		// All four checks must hold at once: the edited and the new file copied, the new image
		// listed in .assets.index, and tmp/reload.index naming the edited QML as an asset URL.
		waitUntil("the assets reach the device", 5000, () -> read(new File(assets, "main.qml")).equals("Page { id: edited }\n")
				&& read(new File(assets, "images/a.png")).equals("png")
				&& read(new File(assets, ".assets.index")).contains("images/a.png")
				&& read(fixture.sandbox(pid, "tmp/reload.index")).equals("asset:///main.qml"));
	}

	@Test
	public void aRemovedAssetIsRemovedAndNothingIsUploadedOnceTheAppEnded() throws Exception {
		IQDELaunch launch = launch("cascadesEnded", true);
		int pid = launch.getTargetProcessId();
		fixture.project.getFile("assets/main.qml").delete(true, null);
		// Deleting a project asset deletes its copy in the sandbox.
		waitUntil("the asset is removed", 5000, () -> !fixture.sandbox(pid, "app/native/assets/main.qml").exists());
		launch.terminate();
		Thread.sleep(2000); // the launch's process reports its end
		// An asset added after the app ended must not reach the sandbox within the wait.
		fixture.project.getFile("assets/other.qml").create(text("Page { }\n"), true, null);
		Thread.sleep(1500);
		assertFalse(fixture.sandbox(pid, "app/native/assets/other.qml").exists());
	}

	@Test
	public void withTheSupportOffNothingIsUploaded() throws Exception {
		int pid = launch("cascadesOff", false).getTargetProcessId();
		fixture.project.getFile("assets/main.qml").setContents(text("Page { id: edited }\n"), true, false, null);
		// Long enough for an upload to have landed had the support been on.
		Thread.sleep(1500);
		// The sandbox keeps the packaged main.qml unchanged and no reload index is written.
		assertEquals("import bb.cascades 1.0\nPage { }\n", read(fixture.sandbox(pid, "app/native/assets/main.qml")));
		assertFalse(fixture.sandbox(pid, "tmp/reload.index").exists());
	}
}
