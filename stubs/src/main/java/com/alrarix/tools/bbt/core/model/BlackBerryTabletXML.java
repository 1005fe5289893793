/* Stand-in for BlackBerryTabletXML of the BlackBerry SDK core (com.alrarix.tools.bbt.core.model): a project's bar-descriptor.xml,
 * parsed with the JDK's DOM; its configurations (IBBTConfiguration) and its AppDescriptor are views over the same document. */
package com.alrarix.tools.bbt.core.model;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptor.children;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.packaging.BBTAsset.BBTAssetType;
import com.alrarix.tools.bbt.core.sdk.BlackBerryEntryPoint;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BlackBerryTabletXML {

	private static final String FILE_NAME = "bar-descriptor.xml"; //$NON-NLS-1$

	private final IProject project;
	private final Document doc;

	private BlackBerryTabletXML(IProject project, Document doc) {
		this.project = project;
		this.doc = doc;
	}

	/** @return the project's bar-descriptor.xml, null when it has none (or it can't be parsed: logged) */
	public static BlackBerryTabletXML read(IProject project) {
		File file = file(project);
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return new BlackBerryTabletXML(project, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
		} catch (Exception e) {
			Platform.getLog(BlackBerryTabletXML.class).log(new Status(IStatus.ERROR, BlackBerryTabletCorePlugin.PLUGIN_ID, file + ": " + e.getMessage(), e)); //$NON-NLS-1$
			return null;
		}
	}

	private static File file(IProject project) {
		IPath location = project.getLocation();
		return location == null ? null : location.append(FILE_NAME).toFile();
	}

	public AppDescriptor getModel() {
		return new AppDescriptor(doc.getDocumentElement());
	}

	/** @return the root configuration (the common assets); getChild(name) gives a build configuration's */
	public IBBTConfiguration getConfiguration() {
		return new Config(doc.getDocumentElement(), null);
	}

	/** Writes the document back to the file and refreshes it in the workspace. */
	public void save() throws CoreException {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file(project)));
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, BlackBerryTabletCorePlugin.PLUGIN_ID, e.getMessage(), e));
		}
		project.getFile(FILE_NAME).refreshLocal(IResource.DEPTH_ZERO, null);
	}

	/** @return the absolute path of an asset's source: variables substituted, a relative path taken from the project */
	public IPath resolve(String path) {
		try {
			path = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(path);
		} catch (CoreException e) {
			// an unknown variable stays as written
		}
		IPath p = new Path(path);
		return p.isAbsolute() ? p : project.getLocation().append(p);
	}

	private class Config implements IBBTConfiguration {
		private final Element element;
		private final Config parent;

		Config(Element element, Config parent) {
			this.element = element;
			this.parent = parent;
		}

		public IBBTConfiguration getChild(String name) {
			for (Element e : children(element, "configuration")) { //$NON-NLS-1$
				if (e.getAttribute("name").equals(name)) { //$NON-NLS-1$
					return new Config(e, this);
				}
			}
			return null;
		}

		public List<BBTAsset> getAssets(boolean inherited) {
			List<BBTAsset> assets = new ArrayList<BBTAsset>();
			for (Element e : children(element, "asset")) { //$NON-NLS-1$
				String name = e.getTextContent().trim();
				boolean elf = "Qnx/Elf".equals(e.getAttribute("type")); //$NON-NLS-1$ //$NON-NLS-2$
				assets.add(new BBTAsset(e.getAttribute("path"), name, "true".equals(e.getAttribute("entry")) ? BBTAssetType.ENTRY_POINT //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						: elf && name.contains(".so") ? BBTAssetType.SHARED_LIBRARY : BBTAssetType.OTHER)); //$NON-NLS-1$
			}
			if (inherited && parent != null) {
				assets.addAll(parent.getAssets(true));
			}
			return assets;
		}

		public BBTAsset getEntryPoint() {
			for (BBTAsset asset : getAssets(true)) {
				if (asset.getType() == BBTAssetType.ENTRY_POINT) {
					return asset;
				}
			}
			return null;
		}

		public BlackBerryEntryPoint getEntryPoint(String id) {
			for (Element asset : children(element, "asset")) { //$NON-NLS-1$
				if (asset.getAttribute("entryPointId").equals(id)) { //$NON-NLS-1$
					boolean headless = false;
					for (Element ep : children(doc.getDocumentElement(), "entryPoint")) { //$NON-NLS-1$
						if (ep.getAttribute("id").equals(id)) { //$NON-NLS-1$
							for (Element permission : children(ep, "permission")) { //$NON-NLS-1$
								headless |= "_sys_run_headless".equals(permission.getTextContent().trim()); //$NON-NLS-1$
							}
						}
					}
					return new BlackBerryEntryPoint(id, headless, resolve(asset.getAttribute("path")).toPortableString()); //$NON-NLS-1$
				}
			}
			return null;
		}

		public BlackBerryEntryPoint getFirstEntryPoint() {
			for (Element ep : children(doc.getDocumentElement(), "entryPoint")) { //$NON-NLS-1$
				BlackBerryEntryPoint entryPoint = getEntryPoint(ep.getAttribute("id")); //$NON-NLS-1$
				if (entryPoint != null) {
					return entryPoint;
				}
			}
			return null;
		}

		public BBTAsset addAsset(BBTAsset asset) {
			Element e = doc.createElement("asset"); //$NON-NLS-1$
			e.setAttribute("path", asset.getPath()); //$NON-NLS-1$
			if (asset.getType() == BBTAssetType.ENTRY_POINT) {
				e.setAttribute("entry", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (asset.getType() != BBTAssetType.OTHER) {
				e.setAttribute("type", "Qnx/Elf"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			e.setTextContent(asset.getName());
			element.appendChild(e);
			return asset;
		}

		public void removeAsset(BBTAsset asset) {
			for (Element e : children(element, "asset")) { //$NON-NLS-1$
				if (e.getAttribute("path").equals(asset.getPath()) && e.getTextContent().trim().equals(asset.getName())) { //$NON-NLS-1$
					element.removeChild(e);
					return;
				}
			}
			if (parent != null) {
				parent.removeAsset(asset);
			}
		}

		public IStatus validate() {
			for (BBTAsset asset : getAssets(true)) {
				if (asset.getType() != BBTAssetType.ENTRY_POINT && !asset.getLocalOSPath(this).toFile().exists()) {
					return new Status(IStatus.ERROR, BlackBerryTabletCorePlugin.PLUGIN_ID, "Asset not found: " + asset.getPath()); //$NON-NLS-1$
				}
			}
			return Status.OK_STATUS;
		}

		public BlackBerryTabletXML getBlackBerryTabletXML() {
			return BlackBerryTabletXML.this;
		}
	}
}
