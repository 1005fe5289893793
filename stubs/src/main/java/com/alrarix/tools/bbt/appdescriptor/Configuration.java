/* Stand-in for the maker's EMF model of bar-descriptor.xml (com.alrarix.tools.bbt.appdescriptor): a <configuration> (one per build configuration). */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Element;

public class Configuration {

	private final Element element;

	Configuration(Element element) {
		this.element = element;
	}

	public EList<Asset> getAssets() {
		return AppDescriptor.list(element, "asset", Asset::new); //$NON-NLS-1$
	}
}
