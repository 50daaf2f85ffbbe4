package com.ibm.sls.powercapture;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs Main as its users do, in this JVM or in a child one, and reads the capture file.
 */
public final class CaptureRuns {

	public static final String RECORDING = new File("stubs/hmc/recording").getAbsolutePath() + File.separator;
	public static final String MAIN = Main.class.getName();

	/** Runs Main.main with args and -o file; returns the capture's lines but CREATIONDATE and SIGNATURE. */
	public static List<String> capture(File file, String... args) throws Exception {
		List<String> all = new ArrayList<>(Arrays.asList(args));
		all.addAll(Arrays.asList("-o", file.getPath()));
		Main.main(all.toArray(new String[0]));
		return lines(file);
	}

	public static List<String> lines(File file) throws Exception {
		List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath()));
		lines.removeIf(line -> line.startsWith("CREATIONDATE:") || line.startsWith("SIGNATURE,"));
		return lines;
	}

	/** A child process of this JVM's java with the test class path, standard error joined to its output. */
	public static ProcessBuilder java(String... args) {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	/** Runs the child to its end, checks its exit code and returns what it printed. */
	public static String run(ProcessBuilder child, int exitCode) throws Exception {
		Process process = child.start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, exitCode, process.waitFor());
		return output;
	}
}
