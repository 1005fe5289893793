/* Stand-in for the maker's EMF model of bar-descriptor.xml (com.alrarix.tools.bbt.appdescriptor): an <asset> of a configuration. */
package com.alrarix.tools.bbt.appdescriptor;

import org.w3c.dom.Element;

public class Asset {

	private final Element element;

	Asset(Element element) {
		this.element = element;
	}

	/** @return its entryPointId, null when it is no entry point's binary */
	public String getEntryPointId() {
		return AppDescriptor.attr(element, "entryPointId"); //$NON-NLS-1$
	}

	/** @return its path attribute: the file on this machine, relative to the project unless absolute */
	public String getSourcePath() {
		return element.getAttribute("path"); //$NON-NLS-1$
	}
}
