/* Stand-in for the maker's EMF model of bar-descriptor.xml (com.alrarix.tools.bbt.appdescriptor): an <entryPoint> of the application. */
package com.alrarix.tools.bbt.appdescriptor;

import org.w3c.dom.Element;

public class EntryPoint {

	private final Element element;

	EntryPoint(Element element) {
		this.element = element;
	}

	public String getId() {
		return AppDescriptor.attr(element, "id"); //$NON-NLS-1$
	}
}
