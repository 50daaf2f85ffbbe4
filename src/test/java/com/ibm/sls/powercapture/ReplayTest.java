/*
 * Replays stubs/hmc/recording through the files: host, with no network. Captures are checked by
 * their kinds of line, meaning the first field before a comma or colon, in order of first
 * appearance. Three tests run Main in this JVM; the no-results test runs it in a child JVM. A
 * default replay leaves PowerSys2 out, while -m PowerSys2 alone yields just two kinds.
 */
package com.ibm.sls.powercapture;

import static com.ibm.sls.powercapture.CaptureRuns.RECORDING;
import static com.ibm.sls.powercapture.CaptureRuns.MAIN;
import static com.ibm.sls.powercapture.CaptureRuns.capture;
import static com.ibm.sls.powercapture.CaptureRuns.java;
import static com.ibm.sls.powercapture.CaptureRuns.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplayTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Splitting "CLIENTLPAR,PowerSys1,lpar1:..." on commas and colons gives "CLIENTLPAR". distinct
	 * keeps the first-seen order, so the expected strings also check the order of the kinds.
	 */
	private static String kinds(List<String> lines) {
		return lines.stream().map(line -> line.split("[,:]")[0]).distinct().collect(Collectors.joining(" "));
	}

	@Test
	public void replayWritesEveryKindOfLineIntoDrawCaptures() throws Exception {
		// A bare -o name lands in draw_captures under the working folder. The nanoTime suffix
		// keeps it clear of files from other runs.
		String name = "replay-" + System.nanoTime() + ".txt";
		File file = new File("draw_captures", name);
		try {
			Main.main(new String[] { "-h", "files:" + RECORDING, "-o", name });
			List<String> lines = CaptureRuns.lines(file);
			assertEquals("CAPTUREVERSION HMC MANAGEDSYSTEM CAPABILITIES PHYSICALIO SLOTCHILDREN VSWITCH VIRTUALIO VIRTUALFC"
					+ " VIRTUALSCSI SRIOVADAPTER SRIOVPHYSPORT SRIOVLOGPORT CLIENTLPAR PROFILE VIOLPAR IOSLOTS DEVICE_EN DEVICE_ENT"
					+ " DEVICE_FCS DEVICE_FSCSI DEVICE_FSCSICHILD DEVICE_ISCSI ELEMENT_ISCSI LSPATH LSMAP_NPIV LSMAP_SCSI", kinds(lines));
			assertTrue(lines.contains("HMC,hmc01:version=V10R3.1050.0,type_model=7063-CR2,hostname=hmc01,domain=example.test,"
					+ "ipaddr_eth0=192.0.2.10,ssh=enable,remote_webui_access=enable"));
			assertFalse(String.join("\n", lines).contains("PowerSys2"));
			assertTrue(lines.contains("IOSLOTS,PowerSys1,vios1:io_adapter0=U78D2.001.WZS0001-P1-C2,PCIe3_4-Port_10GbE_SR_Adapter,"
					+ "io_adapter1=U78D2.001.WZS0001-P1-C3,PCIe3_2-Port_16Gb_FC_Adapter"));
			// the -F --header listing, its quoted field kept whole
			assertTrue(lines.contains("VIRTUALIO,PowerSys1,vios1:DeviceType=ETH,lpar_name=vios1,lpar_id=1,slot_num=2,state=1,"
					+ "is_required=1,is_trunk=1,trunk_priority=1,ieee_virtual_eth=1,port_vlan_id=1,vswitch=ETHERNET0,"
					+ "addl_vlan_ids=100,200,mac_addr=FA0E7A000002,allowed_os_mac_addrs=all,qos_priority=none"));
			// wwpns= with nothing after it ends the extended listing's line.
			assertTrue(lines.contains("VIRTUALFC,PowerSys1,vios1:DeviceType=FC,lpar_name=vios1,lpar_id=1,slot_num=10,adapter_type=server,"
					+ "state=1,is_required=0,remote_lpar_id=2,remote_lpar_name=lpar1,remote_slot_num=10,wwpns="));
		} finally {
			file.delete();
			// This removes draw_captures only when nothing else is left in it.
			new File("draw_captures").delete();
		}
	}

	@Test
	public void listsNarrowTheCaptureToTheNamedSystemsAndPartitions() throws Exception {
		// With lpar1 as the only partition, the kinds stop at PROFILE. No VIOLPAR kind or later
		// kind appears.
		List<String> lines = capture(tmp.newFile(), "-h", "files:" + RECORDING, "-m", "PowerSys1,PowerSys2", "-l", "lpar1");
		assertEquals("CAPTUREVERSION HMC MANAGEDSYSTEM CAPABILITIES PHYSICALIO SLOTCHILDREN VSWITCH VIRTUALIO VIRTUALFC VIRTUALSCSI"
				+ " SRIOVADAPTER SRIOVPHYSPORT SRIOVLOGPORT CLIENTLPAR PROFILE", kinds(lines));
		assertEquals(2, kinds(capture(tmp.newFile(), "-h", "files:" + RECORDING, "-m", "PowerSys2")).split(" ").length);
	}

	@Test
	public void bypassingExtendedCaptureTakesThePlainListings() throws Exception {
		List<String> lines = capture(tmp.newFile(), "-h", "files:" + RECORDING, "-e");
		// With -e the virtual FC line ends at remote_slot_num=10, with no wwpns field.
		assertTrue(lines.contains("VIRTUALFC,PowerSys1,vios1:DeviceType=FC,lpar_name=vios1,lpar_id=1,slot_num=10,adapter_type=server,"
				+ "state=1,is_required=0,remote_lpar_id=2,remote_lpar_name=lpar1,remote_slot_num=10"));
		// An empty listing still yields a line that carries the no-results text.
		assertTrue(lines.contains("SRIOVLOGPORT,PowerSys1:DeviceType=SRIOVLOGPORT,No results were found."));
	}

	@Test
	public void noResultsForVirtualNetworksOrPartitionsStillCaptureTheSystem() throws Exception {
		File dir = tmp.newFolder();
		// Changes go into a copy, so the shared recording stays as the other tests expect.
		for (File recorded : new File(RECORDING).listFiles()) {
			Files.copy(recorded.toPath(), new File(dir, recorded.getName()).toPath());
		}
		for (String command : new String[] { "lshwres+-r+virtualio+--rsubtype+vnetwork+-m+PowerSys1+-F+vswitch%2Cis_tagged%2Cvlan_id+",
				"lssyscfg+-r+lpar+-m+PowerSys1" }) {
			// These two files now hold the no-results answer, which removes VSWITCH and every kind
			// from CLIENTLPAR onward. The system's own kinds must still be captured.
			Files.write(new File(dir, command).toPath(), "No results were found.\n".getBytes());
		}
		File file = tmp.newFile();
		run(java(MAIN, "-h", "files:" + dir + File.separator, "-o", file.getPath()), 0);
		assertEquals("CAPTUREVERSION HMC MANAGEDSYSTEM CAPABILITIES PHYSICALIO SLOTCHILDREN VIRTUALIO VIRTUALFC VIRTUALSCSI"
				+ " SRIOVADAPTER SRIOVPHYSPORT SRIOVLOGPORT", kinds(CaptureRuns.lines(file)));
	}
}
