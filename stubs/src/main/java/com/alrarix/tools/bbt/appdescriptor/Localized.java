/* Stand-in for the maker's EMF model of bar-descriptor.xml (com.alrarix.tools.bbt.appdescriptor): a localized text such as
 * <name>Hello<text xml:lang="fr">Salut</text></name>. */
package com.alrarix.tools.bbt.appdescriptor;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Localized {

	private final Element element;

	Localized(Element element) {
		this.element = element;
	}

	/** @return the element's own text, null when it has none */
	public String getDefaultValue() {
		StringBuilder sb = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		String text = sb.toString().trim();
		return text.isEmpty() ? null : text;
	}

	/** @return the texts of its <text xml:lang="..."> children by language */
	public Map<String, String> getValues() {
		Map<String, String> values = new HashMap<String, String>();
		for (Element text : AppDescriptor.children(element, "text")) { //$NON-NLS-1$
			values.put(text.getAttribute("xml:lang"), text.getTextContent().trim()); //$NON-NLS-1$
		}
		return values;
	}
}
