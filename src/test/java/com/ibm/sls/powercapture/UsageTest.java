/*
 * Each bad command line runs Main in a child JVM inside a temporary working folder. The test
 * asserts exit code 1 and output that holds the message, then the usage line, then the Java and
 * tool versions.
 */
package com.ibm.sls.powercapture;

import static com.ibm.sls.powercapture.CaptureRuns.MAIN;
import static com.ibm.sls.powercapture.CaptureRuns.RECORDING;
import static com.ibm.sls.powercapture.CaptureRuns.java;
import static com.ibm.sls.powercapture.CaptureRuns.run;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UsageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void assertUsage(String message, String... args) throws Exception {
		ProcessBuilder main = java(MAIN).directory(tmp.getRoot());
		main.command().addAll(List.of(args));
		String output = run(main, 1);
		// DOTALL lets .* cross lines and \R matches any line break. "Tool version:" must be
		// followed directly by a digit.
		Pattern usage = Pattern.compile(Pattern.quote(message) + "\\R.*"
				+ Pattern.quote("java " + MAIN + " -h hmcName [-u hmcUserid]") + ".*\\R+Java version: \\S+\\RTool version:\\d", Pattern.DOTALL);
		assertTrue(output, usage.matcher(output).find());
	}

	@Test
	public void usageErrorsPrintTheirMessageThenTheUsage() throws Exception {
		assertUsage("missing -h hmc name", "-o", "capture.txt");
		assertUsage("missing -o capture file name", "-h", "files:" + RECORDING);
		assertUsage("Unrecognized parameter: -x", "-h", "files:" + RECORDING, "-o", "capture.txt", "-x");
		assertUsage("Missing argument", "-o", "capture.txt", "-h");
		// -r is refused when the host is a files: recording.
		assertUsage("-r record not valid with file input", "-r", "recorded", "-h", "files:" + RECORDING, "-o", "capture.txt");
	}
}
