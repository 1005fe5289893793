package com.alrarix.tools.ide.bbt.debug.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

/**
 * Writes the sample BlackBerry project that the tests and the start use: two entry points
 * ("hello", and the headless "hellosvc"), the configurations Device-Debug and Simulator-Debug,
 * a shared library and a QML asset.
 */
public class TestProjects {

	/**
	 * Tests compare files with this text byte for byte and derive other descriptors by text
	 * replacement. Replacing "hello" also renames "hellosvc", the ids and the paths. Device-Debug
	 * packages three binaries (the two entry points and libfoo.so); Simulator-Debug packages only
	 * hello.
	 */
	public static final String BAR_DESCRIPTOR = "<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\">\n" //$NON-NLS-1$
			+ " <id>com.example.hello</id>\n <name>Hello<text xml:lang=\"fr\">Salut</text></name>\n" //$NON-NLS-1$
			+ " <versionNumber>1.0.0</versionNumber>\n <author>Example Inc.</author>\n" //$NON-NLS-1$
			+ " <entryPoint id=\"hello\"><name>Hello</name></entryPoint>\n" //$NON-NLS-1$
			+ " <entryPoint id=\"hellosvc\"><name>Hello Service</name><entryPointType>Qnx/Elf</entryPointType>" //$NON-NLS-1$
			+ "<permission system=\"true\">_sys_run_headless</permission></entryPoint>\n" //$NON-NLS-1$
			+ " <configuration name=\"Device-Debug\"><platformArchitecture>armle-v7</platformArchitecture>\n" //$NON-NLS-1$
			+ "  <asset path=\"arm/o.le-v7-g/hello\" entry=\"true\" type=\"Qnx/Elf\" entryPointId=\"hello\">hello</asset>\n" //$NON-NLS-1$
			+ "  <asset path=\"arm/o.le-v7-g/hellosvc\" type=\"Qnx/Elf\" entryPointId=\"hellosvc\">hellosvc</asset>\n" //$NON-NLS-1$
			+ "  <asset path=\"arm/o.le-v7-g/libfoo.so\" type=\"Qnx/Elf\">lib/libfoo.so</asset>\n </configuration>\n" //$NON-NLS-1$
			+ " <configuration name=\"Simulator-Debug\"><platformArchitecture>x86</platformArchitecture>\n" //$NON-NLS-1$
			+ "  <asset path=\"x86/o-g/hello\" entry=\"true\" type=\"Qnx/Elf\" entryPointId=\"hello\">hello</asset>\n </configuration>\n" //$NON-NLS-1$
			+ " <asset path=\"assets\">assets</asset>\n <env var=\"QML_IMPORT_PATH\" value=\"app/native/imports\"/>\n</qnx>\n"; //$NON-NLS-1$

	/**
	 * Writes the sample project into the workspace and opens it, as the IDE imports a project.
	 */
	public static IProject create(String name) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		File dir = workspace.getRoot().getLocation().append(name).toFile();
		writeFolder(dir);
		return importProject(dir);
	}

	/**
	 * Imports the project folder into the workspace and opens it.
	 */
	public static IProject importProject(File dir) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProjectDescription desc = workspace.loadProjectDescription(new Path(new File(dir, ".project").getPath())); //$NON-NLS-1$
		// A folder directly in the workspace root keeps the default location; any other folder is
		// imported by its path.
		if (new File(dir.getParentFile(), "").equals(workspace.getRoot().getLocation().toFile())) { //$NON-NLS-1$
			desc.setLocation(null);
		} else {
			desc.setLocation(new Path(dir.getPath()));
		}
		IProject project = workspace.getRoot().getProject(desc.getName());
		// A created project is closed until it is opened.
		project.create(desc, null);
		project.open(null);
		return project;
	}

	/**
	 * Writes the sample project's files into the folder, the project named after it.
	 */
	public static void writeFolder(File dir) throws IOException {
		// The project is named after its folder.
		write(dir, ".project", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>" + dir.getName() //$NON-NLS-1$ //$NON-NLS-2$
				+ "</name><natures><nature>com.alrarix.tools.bbt.core.bbtnature</nature>" //$NON-NLS-1$
				+ "<nature>org.eclipse.cdt.core.cnature</nature></natures></projectDescription>\n"); //$NON-NLS-1$
		// Device-Debug is the active configuration; the tests use both ids. managed="true" selects
		// the managed packaging path rule.
		write(dir, ".cproject", "<cproject>\n <configuration id=\"com.qnx.qcc.configuration.exe.debug.1\" name=\"Device-Debug\"" //$NON-NLS-1$ //$NON-NLS-2$
				+ " active=\"true\" managed=\"true\" cpu=\"armle-v7\"/>\n" //$NON-NLS-1$
				+ " <configuration id=\"com.qnx.qcc.configuration.exe.debug.2\" name=\"Simulator-Debug\" managed=\"true\" cpu=\"x86\"/>\n</cproject>\n"); //$NON-NLS-1$
		write(dir, "bar-descriptor.xml", BAR_DESCRIPTOR); //$NON-NLS-1$
		write(dir, "assets/main.qml", "import bb.cascades 1.0\nPage { }\n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String binary : new String[] { "arm/o.le-v7-g/hello", "arm/o.le-v7-g/hellosvc", "arm/o.le-v7-g/libfoo.so", "x86/o-g/hello" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// A 52-byte ELF32 header only. Bytes 0–3 are the magic, and 4–6 mean 32-bit,
			// little-endian, version 1. Byte 16 = 2 marks an executable (libfoo.so included). Byte
			// 18 is the machine: 3 for the x86 folder, 40 for the arm one.
			byte[] elf = new byte[52];
			elf[0] = 0x7f;
			elf[1] = 'E';
			elf[2] = 'L';
			elf[3] = 'F';
			elf[4] = elf[5] = elf[6] = 1;
			elf[16] = 2;
			elf[18] = (byte) (binary.startsWith("x86") ? 3 : 40); //$NON-NLS-1$
			File file = new File(dir, binary);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), elf);
		}
	}

	/**
	 * Writes a text file under the folder, making its parent folders.
	 */
	public static File write(File dir, String path, String content) throws IOException {
		File file = new File(dir, path);
		// Parent folders are made as needed, and an existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
