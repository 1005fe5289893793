/* Stand-in for BarSignerTool of the BlackBerry SDK core (com.alrarix.tools.bbt.core), the SDK's blackberry-signer: signs a BAR. */
package com.alrarix.tools.bbt.core.signing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Iterator;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A signature is a META-INF/&lt;signer&gt;.SF entry of the BAR with the SHA-256 digest of each of its
 * other files. The signing authority (RIM key) is a plain stand-in that signs.
 */
@SuppressWarnings("nls")
public class BarSignerTool {

	private static final String PLUGIN_ID = "com.alrarix.tools.bbt.core";

	public IStatus signWithRIMKey(String barPath, String certificatePath, IProgressMonitor monitor) {
		return sign(barPath, "RDK", "BlackBerry signing authority");
	}

	/** Signs with the developer certificate (a .p12 file); fails when it is missing. */
	public IStatus signWithDeveloperKey(String barPath, String certificatePath, IProgressMonitor monitor) {
		File certificate = new File(certificatePath);
		if (!certificate.isFile()) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Cannot sign " + new File(barPath).getName()
					+ ": the developer certificate '" + certificatePath + "' does not exist");
		}
		return sign(barPath, "AUTHOR", certificate.getName());
	}

	private static IStatus sign(String barPath, String signer, String signedBy) {
		try (FileSystem bar = FileSystems.newFileSystem(Paths.get(barPath)); Stream<Path> files = Files.walk(bar.getPath("/"))) {
			StringBuilder sf = new StringBuilder("Signed-By: " + signedBy + '\n');
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			for (Iterator<Path> it = files.filter(Files::isRegularFile).sorted().iterator(); it.hasNext();) {
				Path file = it.next();
				if (!file.toString().endsWith(".SF")) {
					sf.append("Name: ").append(file.toString().substring(1)).append("\nSHA-256-Digest: ")
							.append(Base64.getEncoder().encodeToString(sha.digest(Files.readAllBytes(file)))).append('\n');
				}
			}
			Files.write(bar.getPath("META-INF", signer + ".SF"), sf.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | NoSuchAlgorithmException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Cannot sign " + barPath + ": " + e.getMessage(), e);
		}
		return Status.OK_STATUS;
	}
}
