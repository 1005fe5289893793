/*
 * Keeps a launch toolbar manager's list of launch descriptors in step with the workspace's
 * projects and with launch configurations of two handled types. The manager must come from preInit
 * before postInit runs. postInit builds descriptors for every existing project and then listens
 * for post-change resource deltas. Project add, remove, open or close, and edits to a root-level
 * bar-descriptor.xml, add or remove descriptors built from entry points in the project's app
 * descriptor model. configNameSet holds names of real configurations so that entry point ids
 * already backed by one are not added again.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal;

import com.google.common.collect.Sets;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.EntryPoint;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.core.BBTProjectNature;
import com.alrarix.tools.ide.bbt.core.BBTProjectUtil;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.debug.core.Activator;
import com.alrarix.tools.ide.debug.core.ILaunchConfigurationDescriptor;
import com.alrarix.tools.ide.debug.core.ILaunchConfigurationsProvider;
import com.alrarix.tools.ide.debug.core.LaunchToolBarManager;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.emf.common.util.EList;

public class BBTLaunchConfigurationsProvider implements ILaunchConfigurationsProvider, IResourceChangeListener {

	/**
	 * Set only by preInit; every other method dereferences it, so it must not be called before
	 * preInit.
	 */
	LaunchToolBarManager manager;
	/**
	 * Filled by launchConfigurationAdded and emptied on configuration or project removal; entry
	 * point ids found here are skipped when descriptors are built from a project.
	 */
	private Set<String> configNameSet = new HashSet<String>();
	public static final String BBTLAUNCH_ID = "com.alrarix.tools.ide.bbt.debug.ui.BBTLaunch"; //$NON-NLS-1$
	/**
	 * Type ids this provider claims, checked by launchConfigurationAdded and providesFor.
	 */
	private static Set<String> LAUNCH_CONFIG_TYPES = Sets.newHashSet(BBTLAUNCH_ID,
			"com.alrarix.tools.ide.bbt.debug.unittest"); //$NON-NLS-1$

	public BBTLaunchConfigurationsProvider() {
	}
	
	public void preInit(LaunchToolBarManager manager) {
		this.manager = manager;
	}

	public void postInit() {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (IProject project:projects) {
			try {
				// Each project is wrapped on its own, so a failure is logged and the remaining
				// projects are still scanned.
				handleProjectAdded(project);
			} catch (Exception e) {
				Activator.log(e);
			}
		}		
		// Registered only after the scan, so deltas are applied on top of the descriptors the scan
		// created.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
	}

	public void resourceChanged(IResourceChangeEvent event) {
		try {
			// Returning false from visit stops descent below that resource; returning true lets
			// the visitor reach its children.
			event.getDelta().accept(new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta delta) throws CoreException {
					IResource res = delta.getResource();					
					int flags = delta.getFlags();
					if (res instanceof IProject) {						
						IProject project = (IProject) delta.getResource();
						int kind = delta.getKind();
						if ((kind & IResourceDelta.ADDED) != 0) {
							handleProjectAdded(project);
						} else if ((kind & IResourceDelta.REMOVED) != 0) {
							handleProjectRemoved(project);
						} else if ((kind & IResourceDelta.CHANGED) != 0) {
							// The OPEN flag marks both opening and closing; handleProjectChanged
							// tells them apart through isOpen.
							if ((flags & IResourceDelta.OPEN) != 0) {
								handleProjectChanged((IProject) res);

							} else {
								// A changed project without an open or close flag is descended
								// into so its files can be checked.
								return true;
							}
						}
						return false;
					} else if(res instanceof IFile) {
						// A delta whose only flag is MARKERS is ignored, while one with CONTENT
						// together with MARKERS still passes.
						if(flags != 0 && flags != IResourceDelta.MARKERS){
							
							if(res.getName().equals("bar-descriptor.xml")){
								handleProjectChanged(res.getProject());
								return false;
							}
						}
					}else if(res instanceof IFolder) {
						// Folders are never entered, so only a bar-descriptor.xml directly in the
						// project root triggers a rebuild.
						return false;
					}
					return true;
				}
			});
		} catch (CoreException e) {
			BBTDebugCore.log(e.getStatus());
		}

	}
	
	private void handleProjectAdded(IProject project) {
		Map<String,IProject> projEntries = getProjectEntryPoints(project);
		for(String entryPointId:projEntries.keySet()){
			// This check matters for the fallback app-name entry, which getProjectEntryPoints adds
			// without consulting configNameSet.
			if(configNameSet.contains(entryPointId)){
				continue;
			}
			IProject realProj = projEntries.get(entryPointId);
			// When an asset's source path points into another project, that project is passed
			// along with this one, which owns the descriptor.
			if(project.equals(realProj)){
				manager.addLaunchConfiguration(new BBTLaunchConfigurationDescriptor(this, project, entryPointId));
			}else{
				manager.addLaunchConfiguration(new BBTLaunchConfigurationDescriptor(this, realProj, project, entryPointId));	
			}
		}
	}

	private void handleProjectRemoved(IProject project) {
		// Removes the project's own name, then the names of all descriptors tied to it as project
		// or bar project.
		configNameSet.remove(project.getName());
		removeConfigs(getProjectBBTConfigs(project));
	}
	
	private void removeConfigs(Map<String,ILaunchConfigurationDescriptor> configs){
		for(String descName:configs.keySet()){
			configNameSet.remove(descName);
			manager.removeLaunchConfiguration(configs.get(descName));
		}
	}
	
	/**
	 * Matches on either project name or bar project name; descriptors sharing a name overwrite
	 * each other, so the last one seen is kept.
	 */
	private Map<String,ILaunchConfigurationDescriptor> getProjectBBTConfigs(IProject project){
		Map<String,ILaunchConfigurationDescriptor> configSet = new HashMap<String, ILaunchConfigurationDescriptor>();
		for (ILaunchConfigurationDescriptor desc : manager.getLaunchConfigurations()) {
			if (desc instanceof BBTLaunchConfigurationDescriptor) {
				BBTLaunchConfigurationDescriptor bbtDesc = (BBTLaunchConfigurationDescriptor) desc;
				if(project.getName().equals(bbtDesc.getProjectName()) 
						|| project.getName().equals(bbtDesc.getBarProjectName())){
					configSet.put(desc.getName(),desc);
				}
			}
		}
		return configSet;	
	}
	
	/**
	 * Returns an empty map for projects without the nature or without a descriptor model. For each
	 * entry point, configurations are scanned in order and the first asset naming its id decides
	 * the project; entry points with no such asset are dropped.
	 */
	private Map<String,IProject> getProjectEntryPoints(IProject project){
		Map<String,IProject> projEntries = new HashMap<String,IProject>();
		if (BBTProjectNature.hasNature(project)) {
			AppDescriptor appDescriptor = BBTProjectUtil.getAppDescriptorModel(project);
			if(appDescriptor != null) {
				// Try to look for real entrypoint configurations
				EList<EntryPoint> entryPoints = appDescriptor.getEntryPoints();
				if(entryPoints != null && !entryPoints.isEmpty()){
					for (EntryPoint entryPoint : entryPoints) {
						for (Configuration config : appDescriptor.getConfigurations() ) {
							boolean found = false;
							for (Asset asset : config.getAssets()) {									
								String entryPointId = asset.getEntryPointId();
								if (entryPointId != null && entryPointId.equals(entryPoint.getId())) {
									found = true;
									String sourcePath =  asset.getSourcePath();
									if (sourcePath.startsWith("../")) {
										// Resolving against a file location in the project root
										// makes the path relative to the project directory: with
										// the project at /ws/app, "../lib/main.js" resolves to
										// /ws/lib/main.js.
										URI location = project.getFile("dummy").getLocationURI().resolve(sourcePath);
										IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(location);
										// The first workspace file at that location gives the
										// owning project; if none is found the entry point is
										// dropped.
										if (files.length > 0) {
											IProject realProject = files [0].getProject();
											if(!configNameSet.contains(entryPointId)){
												projEntries.put(entryPointId,realProject);
											}
										}									
									}else{
										if(!configNameSet.contains(entryPointId)){
											projEntries.put(entryPointId,project);
										}								
									}
									break;
								}
							}
							// Leaves the configuration loop once an asset matched, so later
							// configurations cannot override the choice.
							if (found)
								break;
						}
					}
					// The fallback below runs only when the entry point list is null or empty, not
					// when the matching above yields nothing.
					return projEntries;
				}
				// If no entry point config is found, generate one
				String appName = null;
				Localized localizedAppName = appDescriptor.getAppName();
				if(localizedAppName!=null){
					appName = localizedAppName.getDefaultValue();
					if(appName==null){
						appName = localizedAppName.getValues().get("en");
					}
				}
				// Order of preference: the default localized name, then the "en" value, then the
				// project name.
				if (appName == null) {
					appName = project.getName();
				}
				projEntries.put(appName,project);
			}	
		}	
		return projEntries;
	}
	
	/**
	 * Only adds descriptors for entry point ids not yet held by one of this project's descriptors.
	 */
	private void handleProjectChanged(IProject project){
		Map<String,ILaunchConfigurationDescriptor> projConfigs = getProjectBBTConfigs(project);
		Map<String,IProject> projEntries = getProjectEntryPoints(project);	
		for(String entryPointId:projEntries.keySet()){
			boolean addFlag = true;
			for(Map.Entry<String, ILaunchConfigurationDescriptor> projConfigEntry:projConfigs.entrySet()){
				// getProjectBBTConfigs returns only BBT descriptors, so this cast holds.
				BBTLaunchConfigurationDescriptor lcDescriptor = (BBTLaunchConfigurationDescriptor) projConfigEntry.getValue();
				String lcdEntryPointId = lcDescriptor.getEntryPointId();
				if(entryPointId.equals(lcdEntryPointId)){
					addFlag = false;
					break;
				}
			}
			if(addFlag){
				IProject realProj = projEntries.get(entryPointId);
				if(project.equals(realProj)){
					manager.addLaunchConfiguration(new BBTLaunchConfigurationDescriptor(this, project, entryPointId));
				}else{
					manager.addLaunchConfiguration(new BBTLaunchConfigurationDescriptor(this, realProj, project, entryPointId));
				}
			}
		}			
		verifyActiveLaunchConfiguration(project);
	}
	
	/**
	 * For a closed project, an active BBT descriptor tied to it is replaced with the first
	 * remaining descriptor, or null, and listeners are notified. For an open project a descriptor
	 * is chosen only when none is active.
	 */
	private void verifyActiveLaunchConfiguration(IProject project){
		ILaunchConfigurationDescriptor activeLCDescriptor = manager.getActiveLaunchConfiguration();
		if(!project.isOpen()){
			if(activeLCDescriptor instanceof BBTLaunchConfigurationDescriptor){
				BBTLaunchConfigurationDescriptor bbtDesc = (BBTLaunchConfigurationDescriptor) activeLCDescriptor;
				String associatedProjectName = bbtDesc.getProjectName();
				String ownerProjectName = null;
				IResource resources[] = null;
				try {
					// a virtual entry has no configuration yet: it would map the associated project
					resources = bbtDesc.isVirtual() ? null : bbtDesc.getLaunchConfiguration().getMappedResources();
				} catch (CoreException e) {
					BBTDebugCore.log(e.getStatus());
				}
				if(resources != null && resources.length>0){
					// The first mapped resource's project is treated as the configuration's owner.
					ownerProjectName = resources[0].getProject().getName();
				}
				if(project.getName().equals(associatedProjectName) 
						|| project.getName().equals(ownerProjectName)){
					ILaunchConfigurationDescriptor[] descriptors = manager.getLaunchConfigurations();
					if(descriptors.length>0){						
						manager.setActiveLaunchConfiguration(descriptors[0]);
					}else{
						manager.setActiveLaunchConfiguration(null);
					}
					manager.activeLaunchConfigurationChanged();
				}
			}
		}else{
			if(activeLCDescriptor == null){
				ILaunchConfigurationDescriptor[] descriptors = manager.getLaunchConfigurations();
				if(descriptors.length>0){
					manager.setActiveLaunchConfiguration(descriptors[0]);
					manager.activeLaunchConfigurationChanged();
				}
			}			
		}
	}

	/**
	 * Returns true only for configurations of a handled type. A virtual descriptor with the same
	 * name takes the configuration in place, and its name is not recorded; otherwise the name is
	 * recorded and a new descriptor is added. Returns false for other types or when reading the
	 * type fails.
	 */
	public boolean launchConfigurationAdded(ILaunchConfiguration configuration) {
		try {
			if(LAUNCH_CONFIG_TYPES.contains(configuration.getType().getIdentifier())) {				
				
				// check virtual LCs
				for(ILaunchConfigurationDescriptor desc:manager.getLaunchConfigurations()){
					if(desc instanceof BBTLaunchConfigurationDescriptor){
						BBTLaunchConfigurationDescriptor bbtDesc = (BBTLaunchConfigurationDescriptor)desc;
						if(bbtDesc.isVirtual() && bbtDesc.getName().equals(configuration.getName())){
							bbtDesc.setLaunchConfiguration(configuration);
							return true;
						}
					}
				}
				
				configNameSet.add(configuration.getName());
				manager.addLaunchConfiguration(new BBTLaunchConfigurationDescriptor(this, configuration));
				return true;	
			}
		} catch (CoreException e) {
			BBTDebugCore.log(e.getStatus());
		}	
		
		return false;
	}

	public boolean launchConfigurationChanged(ILaunchConfiguration configuration) {
		// Changes are not handled here; returning false reports that.
		return false;
	}

	public boolean launchConfigurationRemoved(ILaunchConfiguration configuration) {
		ILaunchConfigurationDescriptor c = manager.getLaunchConfiguration(configuration.getName());
		// Only a descriptor created by this provider is removed, so same-named descriptors from
		// other providers stay.
		if (c != null && c.getProvider() == this) {
			configNameSet.remove(configuration.getName());
			manager.removeLaunchConfiguration(c);
			return true;
		}
		return false;
	}

	public boolean providesFor(ILaunchConfigurationDescriptor descriptor) {
		ILaunchConfigurationType type = descriptor.getLaunchConfigurationType();
		// A descriptor with no type is never claimed.
		if (type == null)
			return false;
		return LAUNCH_CONFIG_TYPES.contains(type.getIdentifier());
	}	

}
