package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.bbt.nativepackager.CascadesAssetsIndexGenerator;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.utils.target.TargetFileSystemUtil;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Listens for resource changes to the project's assets folder and copies them into the app sandbox
 * on the target. It then writes tmp/reload.index so the running app reloads.
 */
public class BBTDevelopmentSupportListener implements IResourceChangeListener {

    private static final String ASSETS_ROOT_NAME = "assets"; //$NON-NLS-1$
    private static final String ASSETS_INDEX_FILE = ".assets.index"; //$NON-NLS-1$
	private static final String RELOAD_INDEX_FILE = "reload.index"; //$NON-NLS-1$
	private static final String RELOAD_INDEX_CONTENT = "asset:///main.qml"; //$NON-NLS-1$
    
    private final IProject project;
    private final IPath appSandboxPath;
    private final TargetServiceFile fileService;

    /**
     * Pending changes, keyed by path relative to the assets root, with the delta kind as value.
     * Guarded by this, and a later change to the same path overwrites the earlier kind.
     */
    private final Map<IPath,Integer> changes = new HashMap<IPath,Integer>();
    
    /**
     * Shared by all listeners and created lazily in getGenerator().
     */
    private static CascadesAssetsIndexGenerator assetsIndexGenerator = null;
    
    /**
     * True from scheduling an upload job until that job takes the pending changes.
     */
    private volatile boolean listAccess = false;
    
    public BBTDevelopmentSupportListener(IProject project, IPath appSandboxPath, TargetServiceFile fileService) {
        this.project = project;
        this.appSandboxPath = appSandboxPath;
        this.fileService = fileService;
    }

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		BBTDebugCore.log(IStatus.INFO, "BBTDevelopmentSupportListener: resourceChanged()"); //$NON-NLS-1$

		IResourceDelta delta = event.getDelta();
		// Some events, such as pre-close and pre-delete, carry no delta and have nothing to
		// upload.
		if (delta == null) {
			return;
		}

		// find assets root folder
		IResourceDelta assetsRootDelta = findAssetsRootDelta(delta);
		if (assetsRootDelta == null) {
			return;
		}

		// Check if changes occurred in the same project
		IProject deltaProject = assetsRootDelta.getResource().getProject();
		// Only the first folder named "assets" found in the delta is examined, and only when it
		// belongs to this listener's project.
		if (deltaProject != null && project.equals(deltaProject)) {
			IPath assetsRoot = assetsRootDelta.getResource().getLocation();

			findAssetsChanges(assetsRootDelta, assetsRoot);
		}
	}
    
	/**
	 * Convenience method for determining if a resource delta represents main
	 * content change.
	 * 
	 * @param delta
	 * @return {@code true} if resource was modified otherwise {@code false}
	 */
    private static boolean isResourceContentChanged(IResourceDelta delta) {
    	// A CHANGED delta without the CONTENT flag, such as a marker change, is not treated as an
    	// edit.
    	if (((delta.getKind() & IResourceDelta.CHANGED) != 0)
    		&& (delta.getFlags() & IResourceDelta.CONTENT) != 0) {
    		return true;
    	}
    	return false;
    }
    
	/**
	 * Convenience method for determining if a resource delta represents adding
	 * new resource.
	 * 
	 * @param delta
	 * @return {@code true} if resource was added otherwise {@code false}
	 */
    private static boolean isResourceAdded(IResourceDelta delta) {
    	if ((delta.getKind() & IResourceDelta.ADDED) != 0) {
    		return true;
    	}
    	return false;
    }
    
	/**
	 * Convenience method for determining if a resource delta represents removing
	 * resource.
	 * 
	 * @param delta
	 * @return {@code true} if resource was removed otherwise {@code false}
	 */
    private static boolean isResourceRemoved(IResourceDelta delta) {
    	if ((delta.getKind() & IResourceDelta.REMOVED) != 0) {
    		return true;
    	}
    	return false;
    }
	    
	/**
	 * Searches for the "assets" root directory among the affected children.
	 * 
	 * @param delta
	 *            an {@link IResourceDelta} containing all possible changes
	 * @return {@link IResourceDelta} representing "assets" root directory, or
	 *         {@code null}
	 */
	private static IResourceDelta findAssetsRootDelta(IResourceDelta delta) {

		IResourceDelta[] affectedChildren;
		if ((affectedChildren = delta.getAffectedChildren()).length != 0) {
			for (IResourceDelta ch : affectedChildren) {
				IResource res = ch.getResource();
				if (res != null) {
					// Exact name match at any depth, searched depth first. The first match wins.
					if (res.getName().compareTo(ASSETS_ROOT_NAME) == 0) {
						return ch;
					}
				}
				IResourceDelta assetsRootDelta = findAssetsRootDelta(ch);
				if (assetsRootDelta != null) {
					return assetsRootDelta;
				}
			}
		}

		return null;
	}
	
    private static CascadesAssetsIndexGenerator getGenerator() {
        if (null == assetsIndexGenerator) {
            assetsIndexGenerator = new CascadesAssetsIndexGenerator();
        }
        return assetsIndexGenerator;
    }
    
	/**
	 * Seeks for changes only inside of "assets" directory and also ignores hidden
	 * files.
	 * 
	 * @param delta
	 *            a {@link IResourceDelta}
	 * @param assetsRootPath
	 *            a {@link IPath} to "assets" directory
	 */
	private void findAssetsChanges(IResourceDelta delta, IPath assetsRootPath) {

		boolean needRegenerateAssetsIndex = false;

		IResourceDelta[] affectedChildren;
		if ((affectedChildren = delta.getAffectedChildren()).length != 0) {
			for (IResourceDelta ch : affectedChildren) {
				IResource res = ch.getResource();
				if (null != res) {
					if (res instanceof IFile) {
						boolean hidenFile = res.getName().startsWith(".");
						// A substring test on the workspace path. Every file below the assets root
						// passes it.
						boolean isAsset = res.getFullPath().toString().contains(ASSETS_ROOT_NAME);
						if (isAsset && !hidenFile) {
							if (isResourceContentChanged(ch) || isResourceAdded(ch)
									|| isResourceRemoved(ch)) {
								// Path of new resource on target
								IPath changePath = res.getLocation().makeRelativeTo(assetsRootPath);
								// Example: /ws/proj/assets/img/a.png relative to /ws/proj/assets
								// gives img/a.png, which is reused on the target.
								addChange(ch.getKind(), changePath, assetsRootPath);
							}
							
							// Content edits keep the file list unchanged, so only adds and removes
							// rebuild the index.
							if (isResourceAdded(ch) || isResourceRemoved(ch)) {
								needRegenerateAssetsIndex = true;
							}
						}
					} else if (res instanceof IFolder) {
						// A subfolder is handled in its own call, which rebuilds the index itself
						// if it had adds or removes.
						findAssetsChanges(ch, assetsRootPath);
					}
				}
			}
		}	
		
		if (needRegenerateAssetsIndex) {
			try {
				File assetsIndex = new File(assetsRootPath.toOSString() + File.separator + ASSETS_INDEX_FILE);
				// An existing index is recreated empty before the generator writes into it.
				if (assetsIndex.exists()) {
					assetsIndex.delete();
					assetsIndex.createNewFile();
				}
				getGenerator().createIndexFile(assetsRootPath.toFile(), assetsIndex);
				
				IPath indexPath = Path.fromOSString(ASSETS_INDEX_FILE);
				// The rebuilt index is uploaded like an edited file at the root of the target
				// assets folder.
				addChange(IResourceDelta.CHANGED, indexPath, assetsRootPath);
			} catch (IOException e) {
				BBTDebugCore.log(e);
			}
		}
	}

	/**
	 * Adds a change to {@code changes} list in thread-safe manner.
	 * 
	 * @param kind
	 *            an {@link Integer} represents a change type
	 * @param changePath
	 *            an {@link IPath} to file or folder that should be changed remotely
	 * @param assetsRootPath
	 *            an {@link IPath} to "assets" folder
	 */
    private void addChange(int kind, IPath changePath, IPath assetsRootPath) {
        synchronized(this) {
        	
        	// Emptiness is checked before the put, so only a change into an empty map can schedule
        	// a job.
        	boolean listEmpty = changes.isEmpty();
        	
            changes.put(changePath, kind);
            
            // If the list of changes non-empty that means job exists and it will 
            // upload this change. It will be wasteful to create another job and
            // cause resource consumption from there. 
            if (listEmpty && !listAccess) {
                new BBTDevelopmentSupportUploadJob(
                        "DevelopmentSupport upload job", //$NON-NLS-1$
                        assetsRootPath).schedule(500); 
                listAccess = true;
            }
        }
    }
    
	private class BBTDevelopmentSupportUploadJob extends WorkspaceJob {
        private final IPath localAssetsRootPath;
        private final IPath targetAssetsRootPath;
        
        public BBTDevelopmentSupportUploadJob(String name,
                IPath localAssetsRootPath) {
            super(name);
            
            this.localAssetsRootPath = localAssetsRootPath;
            // Example: <sandbox> becomes <sandbox>/app/native/assets.
            targetAssetsRootPath = appSandboxPath
                    .append("app") //$NON-NLS-1$
                    .append("native") //$NON-NLS-1$
                    .append("assets"); //$NON-NLS-1$
            // A system job, kept out of the progress view.
            setSystem(true);
        }

		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {

			// Make a copy of changes list in order to make operations with 
			// it thread-safe.
			Map<IPath,Integer> tmpChanges;
			synchronized(BBTDevelopmentSupportListener.this) {
				// Taking the snapshot and resetting the flag in one lock means a change arriving
				// afterwards schedules a new job.
				tmpChanges = new HashMap<IPath,Integer>(changes);
				changes.clear();
				
				listAccess = false;
			}
			
			uploadAssetsToDevice(tmpChanges);
			
			return Status.OK_STATUS;
		}
        
		/**
		 * Upload changes to target
		 * 
		 * @param changes
		 *            a Map with changes to process
		 */
		private void uploadAssetsToDevice(Map<IPath, Integer> changes) {

			BBTDebugCore.log(IStatus.INFO, "BBTDevelopmentSupportListener: uploadAssetsToDevice()");

			for (IPath changePath : changes.keySet()) {
				int changeKind = changes.get(changePath);

				IPath localAssetPath = localAssetsRootPath.append(changePath);
				IPath targetAssetPath = targetAssetsRootPath.append(changePath);


				try {
					// Removed paths are deleted on the target, and added or changed ones are
					// copied from the workspace.
					if ((changeKind&IResourceDelta.REMOVED)!=0) {
						fileService.rm(targetAssetPath.toString());
					} else {
						// Parent folders are created first. For img/icons/a.png this means img and
						// then img/icons under the target assets root.
						ensurePathExists(changePath.removeLastSegments(1));
						TargetFileSystemUtil.copyFileToTarget(fileService, localAssetPath,
								targetAssetPath.toString(), null);
					}
				} catch (IOException e) {
					// A failed file is logged and skipped. The other files are still uploaded and
					// the reload file is still written.
					BBTDebugCore.log(e);
				}

			}

			// Notify the app by writing tmp/reload.index
			try {
				notifyTargetAssetsChanged();
			} catch (IOException e) {
				BBTDebugCore.log(e);
			}
				
		}
		
		/**
		 * Writes "tmp/reload.index" file in order to reload assets in running Cascades
		 * application.
		 * 
		 * @throws IOException
		 */
		private void notifyTargetAssetsChanged() throws IOException {
			IPath reloadIndexPath = appSandboxPath
					.append("tmp") //$NON-NLS-1$
					.append(RELOAD_INDEX_FILE);
			
			// 0644 is octal: the owner may read and write, and everyone else may only read.
			TargetServiceFile.TargetFileDescriptor tfd = fileService.creat(reloadIndexPath.toString(), 0644);
			try {
				TargetServiceFile.write(tfd, RELOAD_INDEX_CONTENT.getBytes());
			} finally {
				tfd.close();
			}
		}
		
		private void ensurePathExists(IPath targetPath) throws IOException {
			IPath basePath = targetAssetsRootPath;
			for (String segment : targetPath.segments()) {
				basePath = basePath.append(segment);
				if (!TargetFileSystemUtil.isTargetDirectory(fileService, basePath.toString())) {
					// 0777 is octal: read, write and search for everyone.
					fileService.mkdir(basePath.toString(), 0777);
				}
			}
		}
    }

	
}
