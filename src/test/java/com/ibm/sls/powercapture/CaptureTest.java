/*
 * Starts HmcStub.java once for the class as a single-file source program in target/hmc-stub, and
 * waits for its listening line. Main then runs against it either in this JVM through capture or in
 * a child JVM through run, where the exit code is checked. live builds the localhost logon
 * arguments that every live run shares. Live captures are compared with replays of the same
 * recording through the files: host, so both must give identical lines apart from CREATIONDATE and
 * SIGNATURE.
 */
package com.ibm.sls.powercapture;

import static com.ibm.sls.powercapture.CaptureRuns.MAIN;
import static com.ibm.sls.powercapture.CaptureRuns.RECORDING;
import static com.ibm.sls.powercapture.CaptureRuns.capture;
import static com.ibm.sls.powercapture.CaptureRuns.java;
import static com.ibm.sls.powercapture.CaptureRuns.lines;
import static com.ibm.sls.powercapture.CaptureRuns.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Captures from the HMC stand-in under stubs/hmc, which these tests start on localhost:12443.
 */
public class CaptureTest {

	private static final String PASSWORD = "capture-test-password";
	/**
	 * This is the stub's working folder, where it writes hmc-stub.p12. The strict SSL test uses
	 * that file as its trust store.
	 */
	private static final File STUB_DIR = new File("target/hmc-stub").getAbsoluteFile();
	private static Process stub;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startHmcStub() throws Exception {
		STUB_DIR.mkdirs();
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", new File("stubs/hmc/HmcStub.java").getAbsolutePath(),
				"hscroot", PASSWORD, RECORDING).directory(STUB_DIR).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		StringBuilder seen = new StringBuilder();
		String line;
		// If the stub exits before printing the listening line, readLine returns null and the
		// assert reports everything it printed.
		while ((line = out.readLine()) != null && !line.startsWith("HMC stand-in listening")) {
			seen.append(line).append('\n');
		}
		assertNotNull("HMC stand-in did not start: " + seen, line);
	}

	@AfterClass
	public static void stopHmcStub() {
		stub.destroy();
	}

	private String[] live(String... more) {
		// The user and password match the ones the stub was started with. Extra arguments such as
		// -s or -r are appended after them.
		String[] args = { "-h", "localhost", "-u", "hscroot", "-p", PASSWORD };
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return all;
	}

	private ProcessBuilder liveJava(String... more) {
		ProcessBuilder child = java(MAIN);
		child.command().addAll(List.of(live(more)));
		return child;
	}

	@Test
	public void captureFromTheHmcMatchesAReplayOfItsRecording() throws Exception {
		List<String> captured = capture(tmp.newFile(), live());
		// A replay of the recording must produce exactly what the live capture produced.
		assertEquals(capture(tmp.newFile(), "-h", "files:" + RECORDING), captured);
		assertTrue(captured.contains("LSMAP_SCSI,PowerSys1,vios1:vhost0,U9009.42A.78ABC01-V1-C20,0x00000002,vtscsi0,Available,"
				+ "0x8100000000000000,lv_lpar1,,N/A"));
	}

	@Test
	public void aWrongPasswordFailsTheLogon() throws Exception {
		// The run asserts exit code 254 for the refused logon.
		String output = run(java(MAIN, "-h", "localhost", "-p", "wrong", "-o", tmp.newFile().getPath()), 254);
		assertTrue(output, output.contains("Logon failed!"));
	}

	@Test
	public void strictSslTrustsOnlyTheTrustStore() throws Exception {
		File file = tmp.newFile();
		// With -s and the JDK's default trust store, the stub's self-signed certificate is
		// rejected. The run must exit with 255 and print the hint.
		String output = run(liveJava("-s", "-o", file.getPath()), 255);
		assertTrue(output, output.contains("Hint: try without strict mode"));

		ProcessBuilder trusting = liveJava("-s", "-o", file.getPath());
		// Inserting at index 1 places the -D options right after the java executable and before
		// -cp and the main class. They therefore become JVM system properties rather than
		// arguments to Main.
		trusting.command().addAll(1, List.of("-Djavax.net.ssl.trustStore=" + new File(STUB_DIR, "hmc-stub.p12"),
				"-Djavax.net.ssl.trustStorePassword=changeit"));
		output = run(trusting, 0);
		List<String> captured = lines(file);
		// A last line of kind LSMAP_SCSI shows the capture ran to its end.
		assertTrue(output, output.contains("Login succeeded...") && captured.get(captured.size() - 1).startsWith("LSMAP_SCSI,"));
	}

	@Test
	public void recordThenAnswerFromTheRecordingThenReplayIt() throws Exception {
		File dir = tmp.newFolder();
		ProcessBuilder first = liveJava("-o", tmp.newFile().getPath());
		// The environment variable alone makes this first run write its answers into dir.
		first.environment().put("POWERCAPTURE_RECORD_PATH", dir.getPath());
		run(first, 0);
		assertTrue(new File(dir, "hmc.xml").isFile() && new File(dir, "system.xml").isFile());

		// a second run takes the commands' answers from the recording
		File lshmc = new File(dir, "lshmc+-n");
		// Changing hmc01 to hmc02 only in the recorded file lets the next assert prove that the
		// answer came from dir and not from the stub.
		Files.write(lshmc.toPath(), Files.readString(lshmc.toPath()).replace("hmc01", "hmc02").getBytes());
		List<String> recorded = capture(tmp.newFile(), live("-r", dir.getPath()));
		assertTrue(recorded.get(1).startsWith("HMC,hmc02:"));

		// Replaying dir must give exactly the -r run's lines. The eth listing's file must not
		// exist, so that command was never recorded.
		assertEquals(recorded, capture(tmp.newFile(), "-h", "files:" + dir.getPath() + File.separator));
		assertFalse(new File(dir, "lshwres+-r+virtualio+--rsubtype+eth+--level+lpar+-m+PowerSys1").exists());
	}
}
