/* Stand-in for NativeBarPackagerTool of the BlackBerry SDK's native packager (com.alrarix.bbt.nativepackager): packages a native app into a BAR. */
package com.alrarix.bbt.nativepackager;

import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A BAR is a zip of META-INF/MANIFEST.MF ("Name: value" lines) and the assets under native/&lt;asset name&gt;.
 */
public class NativeBarPackagerTool extends AbstractBarPackagerTool {

	private static final String PLUGIN_ID = "com.alrarix.tools.bbt.core"; //$NON-NLS-1$

	@Override
	public SDKToolResult packageBar(String barPath, File workDir, PackagingMethod method, IProgressMonitor monitor) {
		return write(barPath, method, true);
	}

	@Override
	public SDKToolResult packageSyncBar(String barPath, File workDir, PackagingMethod method, IProgressMonitor monitor) {
		return write(barPath, method, false);
	}

	@SuppressWarnings("nls")
	private SDKToolResult write(String barPath, PackagingMethod method, boolean withAssets) {
		Object model = configuration.getBlackBerryTabletXML().getModel();
		AppDescriptor app = model instanceof AppDescriptor ? (AppDescriptor) model : null;
		if (app == null || app.getPackageName() == null) {
			return new SDKToolResult(new Status(IStatus.ERROR, PLUGIN_ID, "Package name not set in bar-descriptor.xml"), "");
		}
		Map<String, File> files = new TreeMap<String, File>();
		for (BBTAsset asset : assets) {
			File file = asset.getLocalOSPath(configuration).toFile();
			if (!file.exists()) {
				return new SDKToolResult(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot find asset " + file), "");
			}
			collect(files, "native/" + asset.getName(), file);
		}
		String id = app.getPackageID() != null ? app.getPackageID()
				: AbstractPackager.generatePackageId(app.getPackageName(), method == PackagingMethod.DEVELOPMENT);
		StringBuilder mf = new StringBuilder("Package-Name: " + app.getPackageName() + "\nPackage-Id: " + id + '\n');
		line(mf, "Package-Architecture", architecture);
		line(mf, "Package-Debug-Token", debugToken);
		line(mf, "Package-Platform-Version", platformVersion != null ? platformVersion : app.getPlatformVersion());
		line(mf, "Entry-Point", configuration.getEntryPoint() != null ? configuration.getEntryPoint().getName() : null);
		line(mf, "Entry-Point-Wrapper", runtimeWrapper);
		for (String argument : arguments) {
			line(mf, "Entry-Point-Argument", argument);
		}
		for (Map.Entry<String, String> e : new TreeMap<String, String>(environment).entrySet()) {
			line(mf, "Entry-Point-Environment", e.getKey() + '=' + e.getValue());
		}
		StringBuilder map = new StringBuilder();
		for (Map.Entry<String, File> e : files.entrySet()) {
			line(mf, "Archive-Asset-Name", e.getKey());
			map.append(e.getKey()).append('=').append(e.getValue().getAbsolutePath()).append('\n');
		}
		File bar = new File(barPath);
		bar.getAbsoluteFile().getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bar))) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write(mf.toString().getBytes(StandardCharsets.UTF_8));
			for (Map.Entry<String, File> e : files.entrySet()) {
				if (withAssets) {
					zip.putNextEntry(new ZipEntry(e.getKey()));
					zip.write(Files.readAllBytes(e.getValue().toPath()));
				}
			}
		} catch (IOException e) {
			return new SDKToolResult(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot write " + barPath, e), "");
		}
		return new SDKToolResult(Status.OK_STATUS, withAssets ? "Info: Package created: " + barPath + '\n' : map.toString());
	}

	private static void line(StringBuilder mf, String name, String value) {
		if (value != null && !value.isEmpty()) {
			mf.append(name).append(": ").append(value).append('\n'); //$NON-NLS-1$
		}
	}

	/** Adds the file, or every file of the folder, under the entry name. */
	private static void collect(Map<String, File> files, String name, File file) {
		File[] children = file.listFiles();
		if (children == null) {
			files.put(name, file);
			return;
		}
		for (File child : children) {
			collect(files, name + '/' + child.getName(), child);
		}
	}
}
