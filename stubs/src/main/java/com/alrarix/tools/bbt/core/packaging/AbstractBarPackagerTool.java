/* Stand-in for AbstractBarPackagerTool of the BlackBerry SDK core (com.alrarix.tools.bbt.core): the BAR packager's settings and what it answers. */
package com.alrarix.tools.bbt.core.packaging;

import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.internal.core.packaging.BARManifest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Packages a configuration of bar-descriptor.xml into a BAR (see the concrete packager).
 */
public abstract class AbstractBarPackagerTool {

	public enum PackagingMethod {
		DEVELOPMENT, RELEASE
	}

	protected IBBTConfiguration configuration;
	protected String architecture;
	protected String debugToken;
	protected String runtimeWrapper;
	protected String platformVersion;
	protected Map<String, String> environment = new HashMap<String, String>();
	protected String[] arguments = new String[0];
	protected List<BBTAsset> assets = new ArrayList<BBTAsset>();

	public void setConfiguration(IBBTConfiguration configuration) {
		this.configuration = configuration;
	}

	public void setPackageArchitecture(String architecture) {
		this.architecture = architecture;
	}

	public void setDebugToken(String debugToken) {
		this.debugToken = debugToken;
	}

	public void setRuntimeWrapper(String runtimeWrapper) {
		this.runtimeWrapper = runtimeWrapper;
	}

	public void setPlatformVersion(String platformVersion) {
		this.platformVersion = platformVersion;
	}

	public void setEnvironmentVariables(Map<String, String> environment) {
		this.environment = environment;
	}

	public void setArguments(String[] arguments) {
		this.arguments = arguments;
	}

	public void setAssets(List<BBTAsset> assets) {
		this.assets = assets;
	}

	/** Command line options of the SDK's packager: the stand-in has no command line, so they are not used. */
	public void setExtraPackagingOptions(String options) {
	}

	/** Writes the whole BAR: its manifest and its assets. */
	public abstract SDKToolResult packageBar(String barPath, File workDir, PackagingMethod method, IProgressMonitor monitor)
			throws CoreException;

	/** Writes the BAR of the manifest alone; the result's output is the assets map. */
	public abstract SDKToolResult packageSyncBar(String barPath, File workDir, PackagingMethod method,
			IProgressMonitor monitor) throws CoreException;

	/**
	 * Writes the assets map of a sync packaging: one "device-relative path=local file" line per file.
	 */
	public void getTargetFileMap(SDKToolResult result, File mappingFile) throws IOException {
		Files.write(mappingFile.toPath(), result.getOutput().getBytes(StandardCharsets.UTF_8));
	}

	/** @return Package-Name.Package-Id of the BAR's manifest, or null when it can't be read */
	public String getPackageFullName(File bar) {
		try {
			BARManifest manifest = new BARManifest(bar);
			return manifest.getFirstAttribute("Package-Name") + '.' + manifest.getFirstAttribute("Package-Id"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			return null;
		}
	}
}
