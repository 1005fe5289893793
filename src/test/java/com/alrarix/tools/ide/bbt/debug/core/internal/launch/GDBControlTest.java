/*
 * Builds GDB command controls directly, each in a fresh DSF session beside a fake GDB backend
 * whose interrupt only logs the commands queued at that moment and whether the debugged process
 * still runs, then checks what termination and pretty printing queue. control() stores the new
 * control in a shared field that queued() and request() act on, so each test calls control()
 * before either. request() runs an asynchronous control method with a RequestMonitor and blocks
 * until it completes, failing after 10 seconds.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import static org.junit.Assert.*;

import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCorePreferences;
import com.alrarix.tools.ide.bbt.debug.core.EclipseRuntimeRunner;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFGDBControl;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFLaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The GDB control's termination and pretty printers, the tests doing the DSF services factory's part.
 */
@RunWith(EclipseRuntimeRunner.class)
public class GDBControlTest {

	/**
	 * Interrupt log filled by the backend lambda; a thread-safe list since it is written on the
	 * DSF executor and read on the test thread.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private LaunchFixture fixture;
	private QDEDSFGDBControl control;

	@After
	public void dispose() throws Exception {
		// Tests that build launches without a fixture leave it null.
		if (fixture != null) {
			fixture.dispose();
		}
	}

	@Test
	public void terminatingARunSessionEndsTheProcessInterruptsGdbThenAbortsAndEndsTheControl() throws Exception {
		fixture = new LaunchFixture("gdbRun"); //$NON-NLS-1$
		IQDELaunch launch = (IQDELaunch) fixture.launch("hello", "debug"); //$NON-NLS-1$ //$NON-NLS-2$
		control(true, launch, launch.getSessionType());
		request(control::terminate);
		// One interrupt, made after the device process had ended and before anything was queued;
		// afterwards "kill" is the only queued command.
		assertEquals(List.of("interrupt, queued: [], process running: false"), events); //$NON-NLS-1$
		assertEquals(List.of("kill"), queued()); //$NON-NLS-1$
		assertTrue(control.isTerminated());
	}

	@Test
	public void anAttachSessionOnlyDisconnectsUnlessItIsAPpsDebugAttach() throws Exception {
		fixture = new LaunchFixture("gdbAttach"); //$NON-NLS-1$
		IQDELaunch launch = (IQDELaunch) fixture.launch("hello", "debug"); //$NON-NLS-1$ //$NON-NLS-2$
		// A debug-run launch paired with a control told it is a DEBUGATTACH session.
		control(false, launch, QDELaunchSessionType.DEBUGATTACH);
		request(control::terminate);
		assertTrue(control.isTerminated());
		// A plain attach ends the control without interrupting, queuing anything or stopping the
		// device process.
		assertEquals(List.of(), events);
		assertEquals(List.of(), queued());
		assertTrue(fixture.device.getProcess(launch.getTargetProcessId()).isRunning());
		// the 7.4 control terminates a PPS debug-attach launch as a run one
		control(true, new QDEDSFLaunch(null, "debugAttach", null), QDELaunchSessionType.DEBUGATTACH); //$NON-NLS-1$
		request(control::terminate);
		assertEquals(List.of("kill"), queued()); //$NON-NLS-1$
	}

	@Test
	public void aSecondTerminateOnlyCompletes() throws Exception {
		// A launch with no configuration or target connection; only the control's queue and the
		// backend's log are observed.
		control(false, new QDEDSFLaunch(null, "debug", null), QDELaunchSessionType.DEBUG); //$NON-NLS-1$
		request(control::terminate);
		request(control::terminate);
		// The second terminate neither interrupts again nor queues another kill, yet still
		// completes its monitor.
		assertEquals(1, events.size());
		assertEquals(List.of("kill"), queued()); //$NON-NLS-1$
	}

	@Test
	public void terminatingASerialOrDisconnectedSessionCompletes() throws Exception {
		// The launch reports DEBUGSERIAL while the control is created with DEBUG; the test only
		// requires each terminate to complete within the timeout.
		QDEDSFLaunch serial = new QDEDSFLaunch(null, "debug", null) { //$NON-NLS-1$
			@Override
			public QDELaunchSessionType getSessionType() {
				return QDELaunchSessionType.DEBUGSERIAL;
			}
		};
		// Runs the same cases on both control classes.
		for (boolean gdb74 : new boolean[] { true, false }) {
			control(gdb74, serial, QDELaunchSessionType.DEBUG);
			request(control::terminate);
			control(gdb74, new QDEDSFLaunch(null, "debug", null), QDELaunchSessionType.DEBUG); //$NON-NLS-1$
			// disconnect is reached through each concrete class; the terminate that follows on the
			// disconnected control must still complete.
			request(gdb74 ? ((BBTDSFGDBControl_7_4) control)::disconnect : ((BBTDSFGDBControl) control)::disconnect);
			request(control::terminate);
		}
	}

	@Test
	public void prettyPrintersFollowThePreference() throws Exception {
		// The cast reaches enablePrettyPrintingForMIVariableObjects; no launch is needed as
		// nothing here interrupts.
		BBTDSFGDBControl_7_4 gdb = (BBTDSFGDBControl_7_4) control(true, null, QDELaunchSessionType.DEBUG);
		// Resolved against the working directory, where gdbinit is expected to be written.
		File printers = new File("printers").getAbsoluteFile(); //$NON-NLS-1$
		File gdbinit = new File(printers, "gdbinit"); //$NON-NLS-1$
		// Deleting it first makes the later existence and content checks depend on this run only.
		gdbinit.delete();
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(BBTDebugCore.PLUGIN_ID);
		prefs.putBoolean(BBTDebugCorePreferences.KEY__GDB_PRETTY_PRINTERS, false);
		try {
			// With the preference false, nothing is queued and no gdbinit is written.
			request(gdb::enablePrettyPrintingForMIVariableObjects);
			assertEquals(List.of(), queued());
			assertFalse(gdbinit.exists());
		} finally {
			// Removing the key, rather than setting it true, restores the default for the next
			// call and later tests.
			prefs.remove(BBTDebugCorePreferences.KEY__GDB_PRETTY_PRINTERS);
		}
		request(gdb::enablePrettyPrintingForMIVariableObjects);
		// With the default, the control enables pretty printing and then sources the generated
		// gdbinit, in that order.
		assertEquals(List.of("-enable-pretty-printing", "source " + gdbinit), queued()); //$NON-NLS-1$ //$NON-NLS-2$
		// gdbinit holds the printers path with forward slashes, so backslashes are swapped before
		// comparing.
		String path = printers.getPath().replace('\\', '/');
		assertTrue(Files.readString(gdbinit.toPath()).contains("sys.path.insert(0, \"" + path + "\")")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void theInferiorProcessFindsItsSessionsControl() throws Exception {
		QDEDSFGDBControl other = control(true, null, QDELaunchSessionType.DEBUG);
		control(false, null, QDELaunchSessionType.DEBUG);
		// The process is built from the second control's context only.
		BBTDSFMIInferiorProcess process = new BBTDSFMIInferiorProcess(control.getContext(), new ByteArrayOutputStream());
		assertSame(control, process.getCommandControl());
		// The lookup must follow the given session, not whichever control was made first.
		assertNotSame(other, process.getCommandControl());
	}

	/**
	 * Creates the GDB control of a new session as the DSF services factory does, beside a GDB backend that records
	 * its interrupts.
	 */
	private QDEDSFGDBControl control(boolean gdb74, IQDELaunch launch, QDELaunchSessionType type) {
		DsfSession session = DsfSession.startSession();
		// The backend's single method is the interrupt; each call logs the queue at that moment
		// and, when the launch has a process to debug, whether that device process still runs. The
		// launch is only read inside the lambda, so a null launch works as long as no interrupt
		// happens.
		session.registerService((IGDBBackend) () -> events.add("interrupt, queued: " + queued() //$NON-NLS-1$
				+ (launch.getProcessToDebug() == null ? "" : ", process running: " //$NON-NLS-1$ //$NON-NLS-2$
						+ fixture.device.getProcess(launch.getTargetProcessId()).isRunning())), IGDBBackend.class);
		CommandFactory factory = new CommandFactory();
		// Kept in the field so queued() and request() act on the latest control.
		control = gdb74 ? new BBTDSFGDBControl_7_4(session, null, factory, launch, type)
				: new BBTDSFGDBControl(session, null, factory, launch, type);
		return control;
	}

	private List<String> queued() {
		// Each queued command is cast to CLICommand; its operation string, e.g. "kill", is what
		// the tests compare.
		return control.getQueuedCommands().stream().map(c -> ((CLICommand<?>) c).getOperation()).collect(Collectors.toList());
	}

	/** Makes the request and waits for its monitor to complete. */
	private void request(Consumer<RequestMonitor> request) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The monitor runs on the control's executor; handleCompleted fires on success and failure
		// alike, so only completion is checked.
		request.accept(new RequestMonitor(control.getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				done.countDown();
			}
		});
		assertTrue("the request completes", done.await(10, TimeUnit.SECONDS)); //$NON-NLS-1$
	}
}
