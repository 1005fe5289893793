/* Stand-in for the maker's EMF model of bar-descriptor.xml (com.alrarix.tools.bbt.appdescriptor): the application
 * (the <qnx> root), a live view over the file's DOM. */
package com.alrarix.tools.bbt.appdescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AppDescriptor {

	private final Element root;

	public AppDescriptor(Element root) {
		this.root = root;
	}

	public EList<EntryPoint> getEntryPoints() {
		return list(root, "entryPoint", EntryPoint::new); //$NON-NLS-1$
	}

	public EList<Configuration> getConfigurations() {
		return list(root, "configuration", Configuration::new); //$NON-NLS-1$
	}

	/** @return the application's name (<name>), null without one */
	public Localized getAppName() {
		List<Element> names = children(root, "name"); //$NON-NLS-1$
		return names.isEmpty() ? null : new Localized(names.get(0));
	}

	/** @return <platformVersion>, null when absent */
	public String getPlatformVersion() {
		return text(root, "platformVersion"); //$NON-NLS-1$
	}

	/** @return the package name (<id>) */
	public String getPackageName() {
		return text(root, "id"); //$NON-NLS-1$
	}

	/** @return <packageId>, null when absent */
	public String getPackageID() {
		return text(root, "packageId"); //$NON-NLS-1$
	}

	static <T> EList<T> list(Element parent, String tag, Function<Element, T> make) {
		EList<T> list = new BasicEList<T>();
		for (Element e : children(parent, tag)) {
			list.add(make.apply(e));
		}
		return list;
	}

	/** @return the child elements of that name */
	public static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** @return the trimmed text of the first child element of that name, null without one */
	private static String text(Element parent, String tag) {
		List<Element> list = children(parent, tag);
		return list.isEmpty() ? null : list.get(0).getTextContent().trim();
	}

	/** @return the attribute, null when absent */
	static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
