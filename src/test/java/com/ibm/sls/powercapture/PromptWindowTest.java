/*
 * Main.main runs on the test thread with no arguments, which shows a Swing frame; the test expects
 * it to return only after the capture the frame asks for has finished. A second thread plays the
 * user: it polls for the showing frame, fills three fields on the event thread and clicks the
 * first button. The capture file is then read back to check the partition filter.
 */
package com.ibm.sls.powercapture;

import static com.ibm.sls.powercapture.CaptureRuns.RECORDING;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Main started with no arguments on a display (xvfb-run), its window filled in and OK pressed.
 */
public class PromptWindowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The panel must list each label immediately followed by its field. A label that is the last
	 * component throws IndexOutOfBoundsException.
	 */
	private static Component fieldAfter(Container panel, String label) {
		List<Component> row = Arrays.asList(panel.getComponents());
		for (int i = 0; i < row.size(); i++) {
			if (row.get(i) instanceof JLabel && ((JLabel) row.get(i)).getText().equals(label)) {
				return row.get(i + 1);
			}
		}
		throw new AssertionError("no row " + label);
	}

	private static void fillAndPressOk(File output) throws Exception {
		Frame frame = null;
		// Polls every 100 ms with no limit of its own. The test's 60 second timeout bounds the
		// wait.
		while (frame == null) {
			Thread.sleep(100);
			frame = Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElse(null);
		}
		Container content = ((javax.swing.JFrame) frame).getContentPane();
		// The first ColumnPanel child is taken as the form and the first other child as the button
		// row. Button 0 is treated as OK.
		Container panel = (Container) Arrays.stream(content.getComponents()).filter(c -> c instanceof ColumnPanel).findFirst().get();
		Container buttons = (Container) Arrays.stream(content.getComponents()).filter(c -> !(c instanceof ColumnPanel)).findFirst().get();
		// Swing components are changed on the event dispatch thread, so the window's own setup
		// cannot interleave with these edits.
		SwingUtilities.invokeAndWait(() -> {
			((JTextComponent) fieldAfter(panel, "HMC Name:")).setText("files:" + RECORDING);
			((JTextComponent) fieldAfter(panel, "Output Filename:")).setText(output.getPath());
			((JTextComponent) fieldAfter(panel, "Partition List (optional):")).setText("lpar1");
			((AbstractButton) buttons.getComponent(0)).doClick();
		});
	}

	@Test(timeout = 60000)
	public void okRunsTheCaptureThatTheFieldsAskFor() throws Exception {
		assertFalse("needs a display: run under xvfb-run", GraphicsEnvironment.isHeadless());
		File output = new File(tmp.getRoot(), "prompted.txt");
		Thread user = new Thread(() -> {
			try {
				fillAndPressOk(output);
			} catch (Exception e) {
				// This ends only the user thread. The test sees it as the timeout or as a missing
				// capture file.
				throw new IllegalStateException(e);
			}
		});
		user.start();
		Main.main(new String[0]);

		String capture = String.join("\n", CaptureRuns.lines(output));
		// With the partition list set to lpar1, lpar1 appears as a client partition and no VIO
		// server line is written.
		assertTrue(capture, capture.contains("CLIENTLPAR,PowerSys1,lpar1:"));
		assertFalse(capture, capture.contains("VIOLPAR"));
		// the checked "Bypass Extended Capture" takes the plain listings
		assertTrue(capture, capture.contains("remote_slot_num=10\n"));
	}
}
