/*
 * Each test runs the packaged installer in a child JVM through install, which puts stubs/ibmi
 * ahead of the inherited PATH so that the installer's commands resolve there first, and returns
 * its joined output after asserting exit code 0. The tests then check the actual paths
 * /QSYS.LIB/PWRCAPTURE.LIB and /home/powercapture on this machine. removeWhatTheInstallMade
 * deletes both after each test, so every test starts with no recorded version. The second install
 * in each test depends on what the first one left behind.
 */
package com.ibm.sls.install;

import static com.ibm.sls.powercapture.CaptureRuns.run;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * The packaged jar's installer run twice on the IBM i stand-in (stubs/ibmi first on PATH), with os.name
 * OS/400 on a JDK that starts processes under that name.
 */
public class InstallerIT {

	private static final File LIBRARY = new File("/QSYS.LIB/PWRCAPTURE.LIB");
	private static final File DIRECTORY = new File("/home/powercapture");

	/** The JDK that ibmi.java.home names: a folder, or a glob on its last name such as temurin-25-jdk-*. */
	private static Path javaHome() throws IOException {
		// The property is split into its parent folder and last name, and that name is used as a
		// glob over the parent. The first match is taken, so the directory stream's order decides
		// among several JDKs, and with no match next() throws NoSuchElementException.
		Path home = Paths.get(System.getProperty("ibmi.java.home"));
		try (DirectoryStream<Path> found = Files.newDirectoryStream(home.getParent(), home.getFileName().toString())) {
			return found.iterator().next();
		}
	}

	private static String install() throws Exception {
		ProcessBuilder install = new ProcessBuilder(javaHome() + "/bin/java", "-Dos.name=OS/400",
				"-cp", System.getProperty("jar"), "Install").redirectErrorStream(true);
		// Prepending puts the stubs/ibmi commands ahead of any same-named commands found later on
		// the inherited PATH.
		install.environment().put("PATH", new File("stubs/ibmi").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		return run(install, 0);
	}

	@After
	public void removeWhatTheInstallMade() throws IOException {
		for (File made : new File[] { LIBRARY, DIRECTORY }) {
			if (made.exists()) {
				try (Stream<Path> paths = Files.walk(made.toPath())) {
					// Reverse order sorts each child path before its parent, so files and
					// subfolders are deleted before the folder that holds them. Failed deletes are
					// ignored.
					paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
		}
		// Also removes /QSYS.LIB, which succeeds only when it is empty.
		LIBRARY.getParentFile().delete();
	}

	@Test
	public void installsOnceThenFindsTheSameVersion() throws Exception {
		String first = install();
		for (String expected : new String[] { "Library PWRCAPTURE created.", "Save file PWRCAPTURE/PWRCAPTURE created.",
				"0 bytes copied to PWRCAPTURE.FILE", "Library PWRCAPTURE restored from save file PWRCAPTURE/PWRCAPTURE.",
				"File PWRCAPTURE/PWRCAPTURE deleted.", "bytes copied to installer.properties", "bytes copied to PWRCAPTURE.jar",
				"Installer installed something - here is the log:" }) {
			assertTrue(expected + " in:\n" + first, first.contains(expected));
		}
		assertTrue(new File(DIRECTORY, "installer.properties").isFile() && new File(DIRECTORY, "PWRCAPTURE.jar").isFile());
		// The save file must be gone once the library has been restored from it.
		assertTrue(LIBRARY.isDirectory() && !new File(LIBRARY, "PWRCAPTURE.FILE").exists());

		String second = install();
		// The second run must find the version that the first run recorded and install nothing.
		// endsWith makes that message the last line of output.
		assertTrue(second, second.contains("Found current install version") && second.endsWith("Nothing was installed\n"));
	}

	@Test
	public void aFailedRestoreRecordsNoVersionSoTheNextRunInstallsAgain() throws Exception {
		File saveFile = new File(LIBRARY, "PWRCAPTURE.FILE");
		// no save file can be made where a folder stands
		saveFile.mkdirs();
		String first = install();
		assertTrue(first, first.contains("Restore failed") && !first.contains("restored from save file"));
		// A failed restore writes no installer.properties, so no version is recorded.
		assertFalse(new File(DIRECTORY, "installer.properties").exists());

		// Removing the empty folder lets the next run create the save file and restore it.
		saveFile.delete();
		String second = install();
		assertTrue(second, second.contains("Library PWRCAPTURE restored from save file PWRCAPTURE/PWRCAPTURE.")
				&& new File(DIRECTORY, "installer.properties").isFile());
	}
}
