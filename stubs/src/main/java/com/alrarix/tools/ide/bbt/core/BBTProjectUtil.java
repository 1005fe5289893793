/* Stand-in for BBTProjectUtil of the maker's BlackBerry IDE core (com.alrarix.tools.ide.bbt.core): a project's application descriptor. */
package com.alrarix.tools.ide.bbt.core;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;

import org.eclipse.core.resources.IProject;

public class BBTProjectUtil {

	/** @return the model of the project's bar-descriptor.xml, null without the file */
	public static AppDescriptor getAppDescriptorModel(IProject project) {
		BlackBerryTabletXML xml = BlackBerryTabletXML.read(project);
		return xml == null ? null : xml.getModel();
	}
}
