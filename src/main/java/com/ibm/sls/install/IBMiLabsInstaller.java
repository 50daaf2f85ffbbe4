package com.ibm.sls.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Generic IBM i installer executable from a jar.
 * 
 * Works with a properties file in the jar's root called "installer.properties".
 * 
 * If the jar file is run on an IBM i system and the target library or directory is missing, or the
 * {@literal build.version} of the installed properties differs from the one in the jar, then the library
 * specified by {@literal target.library} is updated by extracting the save file found in the jar at
 * {@literal source.savf} into a save file named by {@literal target.savf.obj}, which is then restored
 * to the specified library by a restore command.
 * 
 * The properties are copied to a directory specified by {@literal target.directory} and then the jar
 * is installed to this location with the file system name being the same as the save file object name.
 */
public class IBMiLabsInstaller implements Runnable {

	private boolean installed = false;
	private boolean debugmode = false;
	private PrintWriter installlog = null;
	private StringWriter logWriter = null;

	/**
	 * Create an installer; nothing happens until run is called.
	 */
	public IBMiLabsInstaller () {
		super();
	}

	/**
	 * Output to a log.
	 * Everything is echoed to stderr if debugmode is true.
	 * @param object to output, should be error or String.
	 */
	private void log(Object object) {
		// The log buffer is created on first use, so getLog returns an empty string until
		// something is logged.
		if (installlog == null) {
			installlog = new PrintWriter(logWriter = new StringWriter());
		}
		// A Throwable is recorded twice: first its stack trace, then its toString from the println
		// below.
		if (object instanceof Throwable) {
			Throwable e = (Throwable)object;
			e.printStackTrace(installlog);
			if (debugmode) {
				e.printStackTrace();
			}
		}
		// Concatenating with "" turns a null argument into the text "null" instead of throwing.
		installlog.println(""+object);
		if (debugmode) {
			System.err.println(""+object);
		}
	}

	/**
	 * Log only when debugmode is true.
	 */
	private void debug(Object object) {
		if (debugmode) {
			log(object);
		}
	}

	public String getLog() {
		return logWriter == null ? "" : logWriter.toString();
	}

	/**
	 * Install if the target library or directory is missing, or if the built-in build.version is
	 * different to the one found in the installed properties file.
	 * <br>
	 * Installing restores the save file specified in the current properties file to the target library,
	 * copies the {@literal installer.properties} resource to the target directory and copies this jar there.
	 */
	public void run() {

		// If non-zero, installation of library + properties is performed
		int installNeeded = 0;

		// Standard properties file, always in the jar file root and called this.
		String PROPERTIES_FILENAME = "/installer.properties";

		// Get properties from jar file
		InputStream propertiesInputStream = getClass().getResourceAsStream(PROPERTIES_FILENAME);
		Properties properties = new Properties();


		try {
			properties.load(propertiesInputStream);
			propertiesInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		debug(properties);

		String classpath = System.getProperty("java.class.path", "");
		String hostos = System.getProperty("os.name");
		debug("Classpath is:" + classpath);

		// Get source location: to be updated if file system classpath
		URL sourceURL = null;
		// A null code source leaves sourceURL null, which falls through to the bypass branch
		// below.
		CodeSource sourceCodeSource = getClass().getProtectionDomain().getCodeSource();
		if (sourceCodeSource != null) {
			sourceURL = sourceCodeSource.getLocation();
		}

		// If this jar is embedded, look for file system
		if (sourceURL != null && "rsrc".equals(sourceURL.getProtocol())) {
			File file = new File(classpath);
			try {
				if (file.isFile() && file.exists()) {
					sourceURL = file.toURI().toURL();
				} else {
					log("classpath is not a single jar file:" + classpath);
					return;
				}
			} catch (MalformedURLException e) {
				debug(e);
				log("Cannot determine jar file location from classpath:" + classpath);
				return;
			}
		} else if (sourceURL != null && "file".equals(sourceURL.getProtocol()) && sourceURL.getFile().endsWith(".jar")) {
			// Source exists as file
		} else {
			// Not loaded from jar or other file
			debug("Installer bypassed.  Not loaded from jar file");
			return;
		}

		// Everything past the os.name check runs only on OS/400; elsewhere installNeeded stays 0
		// and installed stays false.
		debug("os.name is " + hostos);

		// Post-processing and update for IBM i
		if (hostos.equalsIgnoreCase("OS/400")) {

			// Package properties, mandatory ready for package install, optional if main properties file placed:
			String TARGET_LIBRARY = properties.getProperty("target.library");
			String TARGET_SAVF_OBJ = properties.getProperty("target.savf.obj");
			String TARGET_DIR = properties.getProperty("target.directory");

			// Source is relative to jar file root, if this is a jar then:
			String SOURCE_SAVF = properties.getProperty("source.savf");
			String BUILD_VERSION = properties.getProperty("build.version");

			// Optional override to main properties file if included in jar file:
			String TARGET_PROPERTIES = properties.getProperty("target.properties", "installer.properties");
			debug(TARGET_LIBRARY);
			debug(TARGET_DIR);
			debug(SOURCE_SAVF);
			debug(BUILD_VERSION);

			// Check objects exist:
			// If the properties are not present or differ, then install from source.
			// For install, create target directory and library, copy properties which trigger reruns on target.

			File library = new File("/QSYS.LIB/"+TARGET_LIBRARY+".LIB");
			// A library appears in the integrated file system as /QSYS.LIB/<name>.LIB, so
			// File.exists tests for the library object.
			if (!library.exists()) {
				// create library
				log("Creating library");
				systemCommand("CRTLIB LIB("+TARGET_LIBRARY+") TEXT('IBM Powerdraw')");
				// A new library always forces a full install without looking at any version.
				installNeeded = 1;
			}

			// Create directory for jar file and version properties file
			File directory = new File(TARGET_DIR);
			if (!directory.exists()) {
				log("Creating directory");
				// mkdir creates only the last path element, so the parent of target.directory must
				// already exist.
				directory.mkdir();
				installNeeded = 1;
			}

			// Check properties file from previous run matches current build properties
			if (installNeeded == 0) {
				// The version check runs only when both the library and the directory already
				// existed.
				log("Looking up existing version");

				File vpropfile = new File(directory, TARGET_PROPERTIES);
				// Check for properties
				if (!vpropfile.exists()) {
					log("No current properties installed");
					installNeeded = 1;
				} else {
					// Check version of installed properties
					FileInputStream fis = null;
						try {
							fis = new FileInputStream(vpropfile);
							Properties cp = new Properties();
							cp.load(fis);
							// A missing build.version reads as "NONE", which differs from any
							// other jar version and triggers an install.
							String vBUILD_VERSION = cp.getProperty("build.version", "NONE");
							log("Found current install version: " + vBUILD_VERSION);

							// vBUILD_VERSION is never null here, so a jar without build.version
							// always compares unequal and reinstalls.
							if (!vBUILD_VERSION.equals(BUILD_VERSION)) {
								log("Found version " + vBUILD_VERSION + "...  Installing.");
								installNeeded = 1;
							}
						} catch (IOException e) {
							// An unreadable properties file is treated the same as an outdated
							// one.
							installNeeded = 1;
						} finally {
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException e) {
									debug(e);
								}
							}
						}
				}
			}


			// If Eclipse or other development execution, then no install:
			if (!classpath.matches(".*\\.jar$")) {
				// This check comes after the library and directory may have been created, so a
				// development run can create them but never restores or copies anything.
				log("Installer bypassed for development execution");
				installNeeded = 0;
				return;
			}

			// Install if required
			if (installNeeded != 0) {
				log("Installing new version");

				// Save file - create and copy to save file
				log("Creating Save file");
				// The save file object must exist before the jar's copy of source.savf is written
				// over it through its /QSYS.LIB/<lib>.LIB/<obj>.FILE path.
				boolean restored = systemCommand("CRTSAVF FILE("+TARGET_LIBRARY+"/"+TARGET_SAVF_OBJ+") TEXT('PowerCapture')");
				try {
					extractFileFromJar(SOURCE_SAVF, new File(library,TARGET_SAVF_OBJ + ".FILE"));
				} catch (IOException e) {
					log(e);
					restored = false;
				}

				// Restore library and object from save file, only when the save file was written whole
				restored = restored && systemCommand("RSTLIB SAVLIB("+TARGET_LIBRARY+") " +
						"DEV(*SAVF) " +
						"SAVF("+TARGET_LIBRARY+"/"+TARGET_SAVF_OBJ+") " +
						"MBROPT(*ALL) " +
						"ALWOBJDIF(*ALL) " +
						"RSTLIB("+TARGET_LIBRARY+")");
				// The save file is deleted after the restore, so the next install's CRTSAVF does
				// not find it already present.
				systemCommand("DLTF FILE("+TARGET_LIBRARY+"/"+TARGET_SAVF_OBJ+")");

				// Copy properties from jar, including version, once the restore worked;
				if (restored) {
					try {
						// The copied file carries the jar's build.version, which the next run compares
						// against to decide whether to reinstall.
						extractFileFromJar(PROPERTIES_FILENAME, new File(directory, TARGET_PROPERTIES));
					} catch (IOException e) {
						log(e);
					}
				} else {
					log("Restore failed: version not recorded, the next run installs again");
				}

				// Copy this jar file to location
				File destination = new File(directory, TARGET_SAVF_OBJ + ".jar");
				// Starting from sourceURL means a URL conversion failure makes both equal, so the
				// copy is skipped.
				URL newsourceURL = sourceURL;
				try {
					newsourceURL = destination.toURI().toURL();
				} catch (MalformedURLException e) {
					debug(e);
				}

				// Skipping when source equals destination stops the running jar from being
				// truncated by opening it for output.
				if (sourceURL != null && !newsourceURL.equals(sourceURL)) {
					InputStream jarInputStream = null;
					OutputStream jarOutputStream = null;
					try {
						jarInputStream = sourceURL.openStream();
						jarOutputStream = new FileOutputStream(destination);
						int out = copy(jarInputStream, jarOutputStream);
						log(out + " bytes copied to " + TARGET_SAVF_OBJ + ".jar");
					} catch (IOException e) {
						log(e);
					} finally {
						if (jarInputStream != null) {
							try {
								jarInputStream.close();
							} catch (IOException e) {
								debug(e);
							}
						}
						if (jarOutputStream != null) {
							try {
								jarOutputStream.close();
							} catch (IOException e) {
								debug(e);
							}
						}
					}
				} else {
					log("Skipping jar copy because source==target or source is null");
				}
			}
		} // End AS/400

		// Fields available for output and debug:
		if (installNeeded != 0) {
			// Bypass paths return earlier, so installed is true only after an IBM i install has
			// run.
			installed = true;
		}
	}

	/**
	 * Extract a file from the jar, which must exist at the resource location specified
	 * in source, and write it to target.
	 * 
	 * @throws FileNotFoundException source does not exist.
	 * @throws IOException target could not be written whole.
	 */
	private void extractFileFromJar(String source, File target) throws IOException {
		// Names without a leading "/" resolve relative to this class's package;
		// PROPERTIES_FILENAME starts with "/" to read the jar root.
		InputStream sourceInputStream = getClass().getResourceAsStream(source);
		if (sourceInputStream == null) {
			throw new FileNotFoundException("source stream file: " + source + " not found");
		}
		OutputStream targetOutputStream = null;
		try {
			targetOutputStream = new FileOutputStream(target);
			int out = copy(sourceInputStream, targetOutputStream);
			log(out + " bytes copied to " + target.getName());
		} finally {
			try {
				sourceInputStream.close();
				if (targetOutputStream != null) {
					targetOutputStream.close();
				}
			} catch (IOException e) {
				debug(e);
			}
		}
	}

	/**
	 * Run a system command, copy its output (read as Cp1047) to the log and wait for completion.
	 * @return true if the command ended with exit status 0
	 */
	@SuppressWarnings("serial")
	private boolean systemCommand(String command) {
		log(command);
		// Standard error is merged into standard output so both reach the log through the single
		// reader below.
		ProcessBuilder pb = new ProcessBuilder("system", command);
		pb.redirectInput(ProcessBuilder.Redirect.INHERIT);
		pb.redirectErrorStream(true);
		try {
			Process p = pb.start();
			InputStream pis = p.getInputStream();
			InputStreamReader reader = new InputStreamReader(pis, "Cp1047");
			// EBCDIC NEL maps to U+0085; turn it into a line feed
			Map<Character,Character> xlat = new HashMap<Character,Character>(){{
				put ('\u0085', '\n');
			}};
			// Command output goes only to installlog and is not echoed to stderr even in debug
			// mode; log must have run first so installlog exists.
			copy(reader, installlog, xlat);
			reader.close();
			installlog.flush();
			// The output is drained before waiting, so a full pipe cannot stall the command before
			// it exits.
			int exitStatus = p.waitFor();
			// A blank line separates the output of consecutive commands in the log.
			installlog.println();
			return exitStatus == 0;
		} catch (IOException e) {
			log(e);
		} catch (InterruptedException e) {
			log(e);
		}
		return false;
	}

	/**
	 * Copy a Reader to a Writer, replacing characters found as keys in xlat (if not null)
	 * with their mapped values.
	 * @return the number of characters copied
	 */
	public int copy(Reader reader, Writer writer, Map<Character,Character> xlat) throws IOException {
		// Translation is done in place on the buffer, only over the readCount characters just
		// read.
		char[] transferBuffer = new char[1024];
		int count = 0;
		int readCount = 0;
		while (-1!=(readCount = reader.read(transferBuffer))) {
			if (xlat != null) {
				for (int i = 0; i < readCount; i++) {
					Character xlatOut = xlat.get(transferBuffer[i]);
					if (xlatOut != null) {
						transferBuffer[i] = xlatOut;
					}
				}
			}
			writer.write(transferBuffer, 0, readCount);
			count+=readCount;
		}
		return count;
	}

	public int copy(Reader reader, Writer writer) throws IOException {
		// A null map copies characters unchanged.
		return copy(reader, writer, null);
	}

	/**
	 * Copy an InputStream to an OutputStream.
	 * @return the number of bytes copied
	 */
	public int copy(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] transferBuffer = new byte[1024];
		int count = 0;
		int readCount = 0;
		while (-1!=(readCount = inputStream.read(transferBuffer))) {
			outputStream.write(transferBuffer, 0, readCount);
			count+=readCount;
		}
		return count;
	}

	/**
	 * Set to true only if an installation operation was performed.
	 */
	public boolean isInstalled() {
		return installed;
	}

	/**
	 * Return true if this class will output activity to stderr.
	 */
	public boolean isDebugmode() {
		return debugmode;
	}

	/**
	 * Set this class to send activity to stderr.
	 * The log is still kept as normal.
	 */
	public void setDebugmode(boolean debugmode) {
		this.debugmode = debugmode;
	}
}
