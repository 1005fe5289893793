/* Stand-in for DSF's DsfSession (org.eclipse.cdt.dsf.service): a debug session, with its id and the executor
 * (one thread) its services run on. Its services are OSGi services with the session's id as a property. */
package org.eclipse.cdt.dsf.service;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.FrameworkUtil;

public class DsfSession {

	/** The service property holding the id of the session of a DSF service. */
	static final String PROP_SESSION_ID = "org.eclipse.cdt.dsf.service.IDsfService.session_id"; //$NON-NLS-1$

	private static final AtomicInteger lastId = new AtomicInteger();
	private static final Map<String, DsfSession> sessions = new ConcurrentHashMap<String, DsfSession>();

	private final String id = Integer.toString(lastId.incrementAndGet());
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "DSF session " + id); //$NON-NLS-1$
		thread.setDaemon(true);
		return thread;
	});

	/** Starts a new session with its own executor. */
	public static DsfSession startSession() {
		DsfSession session = new DsfSession();
		sessions.put(session.id, session);
		return session;
	}

	/** @return the session with the id, or null */
	public static DsfSession getSession(String id) {
		return sessions.get(id);
	}

	public String getId() {
		return id;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	/**
	 * Stand-in-only (DSF's AbstractDsfService.register): registers a service of this session with OSGi under the
	 * names of the given types.
	 */
	public void registerService(Object service, Class<?>... types) {
		FrameworkUtil.getBundle(DsfSession.class).getBundleContext().registerService(
				Arrays.stream(types).map(Class::getName).toArray(String[]::new), service,
				new Hashtable<String, Object>(Map.of(PROP_SESSION_ID, id)));
	}
}
