/* Stand-in for DSF's DsfServicesTracker (org.eclipse.cdt.dsf.service): finds the OSGi services of a session and
 * releases them on dispose. */
package org.eclipse.cdt.dsf.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class DsfServicesTracker {

	private final BundleContext context;
	private final String sessionId;
	private final List<ServiceReference<?>> used = new ArrayList<ServiceReference<?>>();

	public DsfServicesTracker(BundleContext context, String sessionId) {
		this.context = context;
		this.sessionId = sessionId;
	}

	/** @return the session's service of the type, or null */
	public <V> V getService(Class<V> type) {
		try {
			Collection<ServiceReference<V>> refs = context.getServiceReferences(type,
					"(" + DsfSession.PROP_SESSION_ID + "=" + sessionId + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (refs.isEmpty()) {
				return null;
			}
			ServiceReference<V> ref = refs.iterator().next();
			used.add(ref);
			return context.getService(ref);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Releases the services it got. */
	public void dispose() {
		used.forEach(context::ungetService);
		used.clear();
	}
}
