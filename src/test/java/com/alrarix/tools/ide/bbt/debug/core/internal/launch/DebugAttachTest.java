/*
 * Checks the debug-attach launch of a headless entry point against a simulated device: a
 * setDebugContext message goes out over PPS, the PID is taken only from an answer whose id
 * matches, and clearDebugContext is sent with that same id when the launch ends or the control
 * disconnects. messageId reads the id back from the first message the device recorded, so a test
 * must have caused a setDebugContext to be sent before calling it.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import static com.alrarix.tools.ide.bbt.debug.core.internal.launch.LaunchFixture.waitUntil;
import static org.junit.Assert.*;

import com.alrarix.tools.ide.bbt.debug.core.EclipseRuntimeRunner;
import com.alrarix.tools.ide.bbt.debug.core.IDebugControl;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.utils.target.Device.DeviceProcess;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Attaching the debugger to a headless entry point, its PID asked of the device's PPS navigator.
 */
@RunWith(EclipseRuntimeRunner.class)
@SuppressWarnings("nls")
public class DebugAttachTest {

	/**
	 * PPS object the third test publishes its own setDebugContext answers to.
	 */
	private static final String PPS = "/pps/system/navigator/background";
	private LaunchFixture fixture;

	@After
	public void dispose() throws Exception {
		fixture.dispose();
	}

	/** @return the message id of the first setDebugContext sent to the device */
	private String messageId() {
		String message = fixture.device.getPpsMessages().get(0);
		assertTrue(message, message.startsWith("msg::setDebugContext\nid::"));
		// The prefix is 25 characters long, so the id runs from index 25 to the next newline; for
		// "msg::setDebugContext\nid::7\ndat..." this yields "7".
		return message.substring(25, message.indexOf('\n', 25));
	}

	@Test
	public void debugAttachTakesThePidTheDeviceGaveTheHeadlessEntryPoint() throws Exception {
		fixture = new LaunchFixture("attachedService");
		fixture.launch("hello", "run"); // installs the app
		ILaunch launch = fixture.launch("hellosvc", "debugAttach");
		// The launch's target PID must name a running hellosvc process on the device, so the PID
		// came from the device's answer.
		DeviceProcess service = fixture.device.getProcess(((IQDELaunch) launch).getTargetProcessId());
		assertTrue(service.name, service.name.endsWith("/app/native/hellosvc") && service.isRunning());
		assertEquals(1, launch.getProcesses().length);

		launch.terminate();
		// Ending the launch must clear the context under the same id the setDebugContext request
		// carried.
		String clear = "msg::clearDebugContext\nid::" + messageId() + "\ndat::\n";
		// Terminate may return before the message is sent, hence the polling.
		waitUntil("PPS hears clearDebugContext", 5000, () -> fixture.device.getPpsMessages().contains(clear));
		assertFalse(service.isRunning());
	}

	@Test
	public void theDevicesErrorFailsTheLaunch() throws Exception {
		fixture = new LaunchFixture("uninstalledService", "n-1", "DEVELOPMENT", "10.3.1.995");
		// The package id n-1 names an app the device lacks, so its error answer becomes the
		// CoreException's status message.
		CoreException e = assertThrows(CoreException.class, () -> fixture.launch("hellosvc", "debugAttach"));
		assertEquals("The application com.example.hello.n.1 is not installed", e.getStatus().getMessage());
	}

	@Test
	public void anAnswerWithAnotherIdIsIgnoredAndDisconnectClearsTheContext() throws Exception {
		fixture = new LaunchFixture("foreignAnswer");
		List<String> received = new CopyOnWriteArrayList<String>();
		// Records each PPS message the control reads before handling it normally, so the test can
		// check which answer was processed last.
		IDebugControl control = new HeadlessDebugControl(fixture.target) {
			@Override
			protected void receivedMessage(String msg) {
				received.add(msg);
				super.receivedMessage(msg);
			}
		};
		assertTrue(control.setDebugContext("com.example.none", "hellosvc"));
		// The control keeps reading the channel after this error answer, as the later PID checks
		// rely on.
		waitUntil("the device's answer is read", 3000, () -> !control.getPPSError().isEmpty());
		assertEquals("The application com.example.none is not installed", control.getPPSError());
		String id = messageId();
		// An answer whose id is one higher, e.g. 8 for a request id of 7, must leave the PID
		// untouched.
		fixture.device.ppsPublish(PPS, "res::setDebugContext\nid::" + (Integer.parseInt(id) + 1) + "\ndat:json:{\"Pid\":\"4242\"}\n");
		// Gives the reader time to handle the foreign answer before checking that the PID is still
		// -1.
		Thread.sleep(1500);
		assertEquals(-1, control.getReceivedPID());
		String answer = "res::setDebugContext\nid::" + id + "\ndat:json:{\"Pid\":\"4343\"}\n";
		fixture.device.ppsPublish(PPS, answer);
		waitUntil("the answer is read", 3000, () -> control.getReceivedPID() == 4343);
		assertEquals(answer, received.get(received.size() - 1));
		// Disconnect must publish clearDebugContext with the request's id as the newest PPS
		// message and leave the control unconnected.
		control.disconnect();
		List<String> messages = fixture.device.getPpsMessages();
		assertEquals("msg::clearDebugContext\nid::" + id + "\ndat::\n", messages.get(messages.size() - 1));
		assertFalse(control.isConnected());
	}
}
