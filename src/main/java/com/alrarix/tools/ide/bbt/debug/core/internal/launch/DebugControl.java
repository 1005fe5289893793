/*
 * Base for a text channel to a PPS object on the target. connect opens the object named by
 * getPPSObject through the project's target file service, stamps a new message id and starts a job
 * that reads incoming text about once a second and hands each chunk to receivedMessage. Subclasses
 * send requests tagged with ppsMessageID through sendMessage and publish results in ppsError and
 * receivedPID, read through synchronized getters. disconnect sends clearDebugContext and closes
 * the channel, and runs automatically when the target is about to disconnect.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.TargetConnectionStatus;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.bbt.debug.core.IDebugControl;
import com.alrarix.tools.ide.bbt.debug.core.LaunchTracing;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.fsys.core.FsysTargetResource;
import com.alrarix.tools.ide.target.core.ITargetConnectionListener;
import com.alrarix.tools.ide.target.core.TargetConnectionEvent;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.io.IOException;
import java.util.Calendar;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class DebugControl implements IDebugControl,
		ITargetConnectionListener {

	/**
	 * Written by subclasses from the reader job thread; receivedPID stays -1 until a reply
	 * supplies a PID.
	 */
	protected String ppsError = "";
	protected int receivedPID = -1;
	/**
	 * Re-stamped on every successful connect; replies are matched against it.
	 */
	protected int ppsMessageID = 0;

	/**
	 * A fresh buffer of this size is allocated per read, so one read returns at most 20480 bytes.
	 */
	private final int buffSize = 20480; // 20k
	private final ITarget target;
	private Job job;
	private TargetServiceFile tsf;
	private TargetServiceFile.TargetFileDescriptor tfd;

	public DebugControl(ITarget target) {
		this.target = target;
		// Only this target type registers the listener; other targets are not disconnected
		// automatically.
		if (target instanceof BBTTargetDescriptor) {
			((BBTTargetDescriptor)target).getTargetConnection().addTargetConnectionListener(this);
		}
	}

	protected boolean connect() {
		// An open channel is reused as is, keeping its message id and reader job.
		if (isConnected()) {
			return true;
		}
		
		// create the target descriptor
		IProject targetProject = ((BBTTargetDescriptor)this.target).getProject();
		FsysTargetResource fTarget;
		try {
			fTarget = new FsysTargetResource(targetProject);
			this.tsf = fTarget.getTargetServiceFile();
			
			//close if It has been opened.
			if (this.tfd != null) {
				// Any earlier descriptor is closed before reopening, so only one stays open per
				// instance.
				this.tfd.close();
			}
			
			//Open pps to listen for the messages
			this.tfd = this.tsf.open(
					getPPSObject(),
					3);
		} catch (IOException e) {
			IStatus status = new Status(IStatus.ERROR,
					"com.alrarix.tools.ide.bbt.debug.core", e.getMessage(), e);
			BBTDebugCore.log(status);
			return false;
		}

		// Example: connecting at 14:05:09 gives id 10000*14 + 100*5 + 9 = 140509.
		stampMsgID();
		// clear open pps job if it exists
		if (job != null)
			job.cancel();

		// open pps and wait for the response
		job = new PPSJob("");
		// The previous job is cancelled first, so only one reader loop runs per connection.
		job.schedule();

		return true;
	}

	private void stampMsgID() {
		Calendar cal = Calendar.getInstance();

		ppsMessageID = (10000 * cal.get(Calendar.HOUR_OF_DAY))
				+ (100 * cal.get(Calendar.MINUTE)) + cal.get(Calendar.SECOND);
	}

	public void disconnect() {
		// Does nothing when not connected.
		if (!this.isConnected()) {
		} else {
			// disconnect - clear the debug context by sending the message
			// msg::clearDebugContext\nid::%s\ndat::\n"
			String msg = "msg::clearDebugContext\nid::" + ppsMessageID
					+ "\ndat::\n";
			try {
				sendMessage(msg);
			} catch (CoreException e) {
				BBTDebugCore.log(e);
			}
			close();
		}
	}

	abstract public String getPPSObject();

	public synchronized String getPPSError() {
		return this.ppsError;
	}

	public synchronized int getReceivedPID() {
		return this.receivedPID;
	}

	public void sendMessage(String msg) throws CoreException {
		// The message is dropped without error when the channel is not connected.
		if (!this.isConnected()) {
			return;
		}
		if (this.tfd == null || !this.tfd.valid()) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.alrarix.tools.ide.bbt.debug.core",
					"The client has not been connected to a pps object."));
		}

		try {
			// Encoded with the platform default charset.
			byte[] output = msg.getBytes();
			TargetServiceFile.write(this.tfd, output, 0, output.length, false);
			LaunchTracing.trace("###### message was sent to pps: \n" + msg);
		} catch (IOException e) {
			IStatus status = new Status(IStatus.ERROR,
					"com.alrarix.tools.ide.sdk.manager.core", e.getMessage(), e);
			BBTDebugCore.log(status);
			throw new CoreException(status);
		}

	}

	public boolean isConnected() {
		if (target.getConnectionStatus() == TargetConnectionStatus.CONNECTED &&
			this.tfd != null && this.tfd.valid()) {
			return true;
		}
		return false;
	}

	protected void close() {
		if (this.job != null) {
			// Cancelling first stops the reader loop; a read failing because of the close is then
			// reported as OK by the job.
			this.job.cancel();
		}
		if (this.tfd != null) {
			try {
				TargetServiceFile.close(this.tfd);
			} catch (IOException e) {
				IStatus status = new Status(IStatus.ERROR,
						"com.alrarix.tools.ide.sdk.manager.core", e.getMessage(), e);
				BBTDebugCore.log(status);
			}
		}
	}

	@Override
	public void connectionChanged(TargetConnectionEvent e) {
		if ("aboutToDisconnect".equals(e.getType())) {
			disconnect();
		}
	}

	/**
	 * Received the message from pps.
	 * @param msg
	 */
	protected abstract void receivedMessage(String msg);

	class PPSJob extends Job {

		public PPSJob(String name) {
			super(name);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// loop until canceled or disconnected
				while (!monitor.isCanceled() && isConnected()) {
					// buffer to store incoming messages from the QNX pps
					// object
					byte[] buff = new byte[buffSize];

					// wait for a response
					int r = TargetServiceFile.read(tfd, buff, 0, buff.length,
							false);
					// A result of zero or less means nothing arrived, and the loop just sleeps.
					if (r > 0) {
						String responseMsg = new String(buff, 0, r);
						LaunchTracing.trace("###### message received from pps:\n" + responseMsg);

						//received the message from the pps
						receivedMessage(responseMsg);
					}

					// sleep before the next loop
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// ignore
					}
				}
			} catch (IOException e) {
				// An IOException after cancellation is expected from close and is not an error.
				if (monitor.isCanceled()) {
					return Status.OK_STATUS;
				} else {
					IStatus status = new Status(IStatus.ERROR,
							"com.alrarix.tools.ide.bbt.debug.core",
							"Failed to read "+getPPSObject()+":\n" + e.getMessage(), e);
					return status;
				}
			} finally {
				BBTDebugCore.log("PPS job is stopped.");
			}
			return Status.OK_STATUS;
		}
	}
}
