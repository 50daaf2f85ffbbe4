/*
 * Captures the configuration of HMC managed systems into a text file, one tagged record per line,
 * either from a live HMC session or from saved XML when the host is given as "files:<path>". The
 * constructor reads the settings, exiting the JVM on an install-only run or on bad arguments.
 * Settings come from the command line or, when there are no arguments, from a prompt window. run
 * then drives captureFromHMC, which issues CLI commands through HMCRESTConnection, reshapes their
 * output and writes records such as MANAGEDSYSTEM, VIRTUALIO, PROFILE and SIGNATURE. doLparCommon,
 * createVirtualIO and convertCSVToNameValue are helpers it calls for partitions, virtual I/O
 * adapters and header-style CSV output.
 */
package com.ibm.sls.powercapture;

import com.ibm.sls.install.IBMiLabsInstaller;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main implements Runnable {

	/**
	 * Each find yields one comma-free item; the optional leading comma eats the separator, so
	 * "a,,b" yields "a" then "b" and empty items are dropped.
	 */
	private static Pattern listpattern = Pattern.compile(",?([^,]+)");
	/**
	 * Each find yields one CSV field in group 1, either a quoted field (quotes kept, doubled
	 * quotes allowed) or an unquoted run; for the line a,"b,c",d the finds give a, "b,c" and d, so
	 * commas inside quotes do not split.
	 */
	private static Pattern csvpattern = Pattern.compile("(?:,|\n|^)(\"(?:(?:\"\")*[^\"]*)*\"|[^\",\n]*|(?:\n|$))");
	/**
	 * Replaced by build.version from installer.properties, by "notfound" if that key is absent, or
	 * by "exception" if loading throws IOException; printed on errors, on stderr at capture start
	 * and in the CAPTUREVERSION line.
	 */
	String build = "default";
	private String hmc;
	private String userid;
	private String password;
	/**
	 * True unless -e is given; when true, the virtual I/O and SR-IOV logical port queries use the
	 * -F --header form converted to name=value pairs.
	 */
	private boolean extended;
	private File capture;
	/**
	 * Filled from -m; an empty list means every operating managed system is captured.
	 */
	private List<String> sysList;
	/**
	 * Filled from -l; an empty list means every partition is captured.
	 */
	private List<String> lparList;
	private boolean strict;
	/**
	 * Recording directory from -r or POWERCAPTURE_RECORD_PATH; handed to the connection as
	 * debugPath and rejected with "files:" input.
	 */
	private File record;

	/**
	 * Monitor the prompt-waiting thread sleeps on; it rechecks p.isRunning() each time it wakes.
	 */
	Object lock = new Object();
	private File draw_captures;

	/**
	 * The constructor may call System.exit, so run is reached only with a host and output file
	 * set.
	 */
	public static void main(String[] args) {
		Main main = new Main(args);
		main.run();
	}
	
	/**
	 * Settings start as user hscroot, no password, extended output and no filters, then are
	 * overwritten by options; every argument problem is gathered before one exit.
	 */
	private Main(String[] args) {
		this.hmc = null;
		this.userid = "hscroot";
		this.password = null;
		this.extended = true;
		
		this.sysList = new LinkedList<String>();
		this.lparList = new LinkedList<String>();
		this.strict = false;
		this.record = null;
		String cmd = this.getClass().getCanonicalName();
		String help="java "+cmd+" -h hmcName [-u hmcUserid] [-p hmcpassword] [-o outputFileName] [-m managedSystemList] [-l partitionList] {-e] [-s]\r\n";
		String filename = null;
		boolean error = false;

		// With no arguments the installer runs first; if it reports an install, its log is printed
		// and the process exits 0, otherwise setup continues to the prompt.
		if (args.length==0) { 
			IBMiLabsInstaller install = new IBMiLabsInstaller(); 
			install.run();
			if(install.isInstalled()) {
				System.err.print(install.getLog());
				System.err.println("\nInstall Completed");
				System.exit(0);
			}
		} 

		InputStream is = this.getClass().getResourceAsStream("/installer.properties");
		Properties prop = new Properties();
		try {
			prop.load(is);
			is.close();
			this.build=prop.getProperty("build.version", "notfound");
		} catch (IOException e) {
		    this.build="exception";
		}
		// The helper thread blocks until the window stops running and join makes the constructor
		// wait for it; if getArgs returns null the empty args stay, so the checks below report
		// missing -h and -o and exit.
		if (args.length==0) { 
			try {
				final PromptWindow p = new PromptWindow(this); 
				Thread t1 = new Thread() {
					public void run()
					{
						synchronized (lock) {
							while (p.isRunning()) {
								try {
									lock.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}						
						}
					}
					
				};
				t1.start();
				t1.join();
				String[] promptArgs = p.getArgs();
				if (promptArgs!=null) {
					args=promptArgs;
				}
			} catch (HeadlessException e) {
				System.err.println("No GUI available - use command line options\n");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Options that take a value read args[++i]; a trailing option with no value, such as args
		// {"-h"}, reads past the end and is reported as "Missing argument".
		try {
			for(int i=0;i<args.length;i++) {
				String parm = args[i];
				switch(parm) {
				case "-h": 
					this.hmc = args[++i];
					break;
				case "-u":
					this.userid = args[++i];
					break;
				case "-p": 
					this.password = args[++i];
					break;
				case "-o": 
					filename = args[++i];
					break;
				// Repeated -m options append to the same list.
				case "-m": 
					String list=args[++i];
					{
						Matcher m = listpattern.matcher(list);
						while(m.find()) {
							this.sysList.add(m.group(1));
						}
					}
					break;
				case "-l":
					list=args[++i];
					{
						Matcher m = listpattern.matcher(list);
						while(m.find()) {
							this.lparList.add(m.group(1));
						}
					}
					break;
				// The directory is created at parse time, before any validation.
				case "-r": 
					this.record = mkdir(args[++i]);
					break;
				case "-e": 
					this.extended = false;
					break;
				case "-s": 
					this.strict = true;
					break;
				default:
					error = true;
					System.err.println("Unrecognized parameter: "+parm);
					break;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Missing argument");
			error = true;
		}
		// The environment variable applies only when -r was not given.
		if (record ==null) {
			String env = System.getenv("POWERCAPTURE_RECORD_PATH");
			if (env!=null) {
				this.record = mkdir(env);
			}
		}
		if (this.hmc==null) { System.err.println("missing -h hmc name"); error = true; }
		if (filename==null) { System.err.println("missing -o capture file name"); error = true; }
		if ((this.record!=null) && (this.hmc!=null) && this.hmc.startsWith("files:")) { System.err.println("-r record not valid with file input"); error = true; }
		// All errors are printed first, then the help text and versions, then exit status 1.
		if (error) {
			System.err.println(help);
			System.err.println("Java version: "+System.getProperty("java.version","unknown"));
			System.err.println("Tool version:"+this.build);
			System.exit(1);
		}
		// A bare name such as "-o cap.txt" becomes draw_captures/cap.txt, while "-o out/cap.txt"
		// has a parent and is used as given.
		this.capture = new File(filename);

		// place the capture file in the draw_captures directory when no directory is given

		if (this.capture.getParent()==null) {
			this.draw_captures=mkdir("draw_captures");
			this.capture = new File(this.draw_captures,filename);
		}
	}

	/**
	 * Creates the directory tree if absent; failure is only reported on stderr and the File is
	 * returned either way.
	 */
	private File mkdir(String path) {
		File f = new File(path);
		if (!f.exists() && !f.mkdirs()) {
			try {
				System.err.println("Could not make directories: "+f.getCanonicalPath());
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}
		return f;
	}

	public void run() {
		this.captureFromHMC();
	}
	private void captureFromHMC() {
		
		System.err.println("Java version: "+System.getProperty("java.version","unknown"));
		System.err.println("Tool version:"+this.build);
		
		HMCRESTConnection conn = null;
		int exitStatus = 0;
		// The writer is closed by try-with-resources on every exit path that leaves the block; the
		// header lines are written before any HMC work.
		try(PrintWriter writer = new PrintWriter(this.capture)) {
			writer.println("CREATIONDATE:"+(new Date()));
			writer.print("CAPTUREVERSION:");
			writer.print(this.build);
			writer.print(" on java version ");
			writer.println(System.getProperty("java.version", "unknown"));
			// Prompts only when no password was given, a console exists and input is not "files:";
			// a null reply ends the capture with just the header written, and conn is still null
			// so finally skips logoff.
			if (this.password==null && System.console() != null && !this.hmc.startsWith("files:")) {
				char[] cpswd = System.console().readPassword("Password for user %s@%s: ",this.userid,this.hmc);
				if (cpswd==null) return;
				this.password = new String(cpswd);
			}
			conn = new HMCRESTConnection(this.strict);
			// substring(6) drops the "files:" prefix, so "files:/tmp/x" reads /tmp/x; if reading
			// fails, systemXML is set to null and the capture still goes on.
			if (this.hmc.startsWith("files:")) {
				String name = this.hmc.substring(6);
				try {
					conn.readSystemsXMLFromFile(name);
				} catch (Exception e) {
					e.printStackTrace();
					conn.systemXML=null;
				}
			} else {
				if (this.record!=null) {
					conn.debugPath = this.record;
				}
				// A failed logon exits with -2 at once; the finally block below does not run on
				// System.exit.
				if (conn.logon(this.hmc,this.userid,this.password)) {
					System.err.println("Login succeeded...");
					if (this.record!=null) { conn.downloadSystemsXML(null); }
				} else {
					System.err.println("Logon failed!");
					System.exit(-2);
				}
			}
			conn.getHMCXml();
			String sysraw = conn.getJobResults(conn.cliRunner("lssyscfg -r sys"));

			// strip quotes and carriage returns
			sysraw = sysraw.replace("\"", "");
			sysraw = sysraw.replace("\r", "");

			// TreeMap keeps systems sorted by name, so output order is stable; a repeated name
			// keeps its last line, and systems not "Operating" are only logged.
			Map<String, String> systems = new TreeMap<String, String>();

			List<String> sysarray = Arrays.asList(sysraw.split("\n"));
			for (String system : sysarray) {
				String name = extract(system, "name");
				String state = extract(system, "state");
				if (state != null && state.equalsIgnoreCase("Operating")) {
					systems.put(name, system);
				} else {
					System.out.println("Bypassing system " + name + " in state " + state);
				}
			}

			String hmc_version_out = conn.getJobResults(conn.cliRunner("lshmc -v")).replace("\"", "");
			String hmcresults = conn.getJobResults(conn.cliRunner("lshmc -n"));
			hmcresults = hmcresults.replace("\"", ""); // remove quotes
			String hmc_name = extract(hmcresults, "name");

			// Takes the text after the "*RM" and "*TM" line markers in the lshmc -v output; a
			// missing marker yields null, printed as "null".
			String hmc_version = this.extractGroup("(?m)^\\*RM\\s+(.*)$", hmc_version_out, 1);
			String type_model = this.extractGroup("(?m)^\\*TM\\s+(.*)$", hmc_version_out, 1);
			writer.println("HMC," + hmc_name + ":version=" + hmc_version + ",type_model=" + type_model + "," + hmcresults);

			for (String managedSystem : systems.keySet()) {

				// Systems outside a non-empty -m list are skipped before any per-system command
				// runs.
				if (this.sysList != null && (!this.sysList.isEmpty()) && (!this.sysList.contains(managedSystem))) {
					// skip system name not in list.
					continue;
				}

				// Stash the system attributes of this system.
				// Would be nice if one was able to get this in
				// a single command to improve performance
				writer.println("MANAGEDSYSTEM," + managedSystem + ":" + systems.get(managedSystem));
				// Save a hash for validation ...
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				// The digest covers this system's attribute line, each SLOTCHILDREN line and,
				// last, the random number below; no other records feed it.
				md.update(systems.get(managedSystem).getBytes("UTF-8"));

				// Save the capabilities of managed system
				String capabilityCommand = "lssyscfg -r sys -m " + managedSystem + " -F capabilities";
				String capabilities = conn.getJobResults(conn.cliRunner(capabilityCommand));
				capabilities = capabilities.replace("\"", "");
				// String.join over a single string returns it unchanged.
				writer.println("CAPABILITIES," + managedSystem + ":" + String.join(",", capabilities));

				// Save hardware placement hardware (slot info).
				String slots = conn.getJobResults(conn.cliRunner("lshwres -r io --rsubtype slot -m " + managedSystem));
				slots = slots.replace("\"", "");
				for (String slot : slots.split("\n")) {
					writer.println("PHYSICALIO," + managedSystem + ":" + slot);
				}

				String slotchildren = conn.getJobResults(conn.cliRunner("lshwres -r io --rsubtype slotchildren -m " + managedSystem));
				slotchildren = slotchildren.replace("\"", "");
				for (String slot : slotchildren.split("\n")) {
					writer.println("SLOTCHILDREN," + managedSystem + ":" + slot);
					md.update(slot.getBytes("UTF-8"));
				}

				{
					// Groups VLANs per switch in sorted sets: lines "sw1,1,10" and "sw1,0,20" give
					// VSWITCH,sys,sw1:vswitch=sw1,tagged:0 vlan:20,tagged:1 vlan:10; empty output
					// writes nothing.
					String vswitch = conn
							.getJobResults(conn.cliRunner("lshwres -r virtualio --rsubtype vnetwork -m " + managedSystem + " -F vswitch,is_tagged,vlan_id "));

					if (! vswitch.isEmpty()) {
						if (! vswitch.contains("invalid value are --rsubtype")) {
							vswitch = vswitch.replace("\"", "");							
							Map<String,Set<String>> vsw = new TreeMap<>();
							String[] swarray = vswitch.split("\n");
							for (String entry:swarray) {
								entry=entry.replace("\n","");
								entry=entry.replace("\r","");
								String[] array = entry.split(",");
								if (array.length < 3) {
									// "No results were found." or a line short of vswitch,is_tagged,vlan_id
									continue;
								}
								Set<String> tvlan = vsw.get(array[0]);
								if (tvlan==null) {
									tvlan=new TreeSet<>();
									vsw.put(array[0],tvlan);
								}
								tvlan.add("tagged:"+array[1]+" vlan:"+array[2]);
							}
							for(Map.Entry<String,Set<String>> e:vsw.entrySet()) {
								writer.print("VSWITCH," + managedSystem + "," + e.getKey()  + ":vswitch=" + e.getKey() );
								for(String v:e.getValue()) {
									writer.print("," + v );
								}
								writer.println();
							}
						} else {
							writer.println("WARNING," + managedSystem + ": lshwres --rsubtype vnetwork Unsupported - virtual networks may be incomplete");
							System.err.println("WARNING," + managedSystem + ": lshwres --rsubtype vnetwork Unsupported - virtual networks may be incomplete");
						}
					}
				}

				// One call per virtual I/O subtype; each picks its own record tag.
				createVirtualIO(conn, writer, managedSystem, "eth");
				createVirtualIO(conn, writer, managedSystem, "fc");
				createVirtualIO(conn, writer, managedSystem, "scsi");
				createVirtualIO(conn, writer, managedSystem, "vnic");
				createVirtualIO(conn, writer, managedSystem, "vnicbkdev");

				{
					String sriov = conn.getJobResults(conn.cliRunner("lshwres -r sriov --rsubtype adapter -m " + managedSystem));
					sriov = sriov.replace("\"", "");
					for (String sr : sriov.split("\n")) {
						writer.println("SRIOVADAPTER," + managedSystem + ":DeviceType=SRIOVADAPTER," + sr);
					}
				}
				{
					// Physical ports are listed once per level eth, roce and ethc, each line as
					// its own SRIOVPHYSPORT record.
					String sriov = "";
					String[] levels = "eth,roce,ethc".split(",");
					for (String level : levels) {
						sriov = conn.getJobResults(conn.cliRunner("lshwres -r sriov --rsubtype physport --level " + level + " -m " + managedSystem));
						sriov = sriov.replace("\"", "");
						for (String sr : sriov.split("\n")) {
							writer.println("SRIOVPHYSPORT," + managedSystem + ":DeviceType=SRIOVPHYSPORT," + sr);
						}
					}
				}
				// Logical ports are listed twice, with no level and with level eth; in extended
				// mode the header form falls back to the plain listing when the result is null or
				// contains HSCL8016.
				String levels[] = { "", " --level eth" };
				for (String level : levels) {
					String sriov = "";
					if (this.extended) {
						sriov = conn.getJobResults(
								conn.cliRunner("lshwres -r sriov --rsubtype logport" + level + " -m " + managedSystem + " -F --header"));
						if (sriov == null || sriov.contains("HSCL8016")) { // fall back to the plain listing on HSCL8016
							sriov = conn.getJobResults(conn.cliRunner("lshwres -r sriov --rsubtype logport" + level + " -m " + managedSystem));
						} else {
							sriov = this.convertCSVToNameValue(sriov);
						}
					} else {
						sriov = conn.getJobResults(conn.cliRunner("lshwres -r sriov --rsubtype logport" + level + " -m " + managedSystem));
					}

					sriov = sriov.replace("\"", "");
					for (String sr : sriov.split("\n")) {
						writer.println("SRIOVLOGPORT," + managedSystem + ":DeviceType=SRIOVLOGPORT," + sr);
					}
				}

				String profilesraw = conn.getJobResults(conn.cliRunner("lssyscfg -r prof -m " + managedSystem));
				String lparsraw = conn.getJobResults(conn.cliRunner("lssyscfg -r lpar -m " + managedSystem));

				// strip quotes from output
				lparsraw = lparsraw.replace("\"", "");
				// Profiles are fetched once per system and searched per partition inside
				// doLparCommon.
				profilesraw = profilesraw.replace("\"", "");

				// Two passes over the same listing write every CLIENTLPAR record of a system
				// before any VIOLPAR record.
				for (String lpar : lparsraw.split("\n")) {
					String lpar_env = this.extract(lpar, "lpar_env");
					if (lpar_env == null || lpar_env.equals("vioserver")) {
						// skip VIO's on this pass, and "No results were found." when there are no partitions
						continue;
					}
					this.doLparCommon(writer, managedSystem, slots, profilesraw, lpar, "CLIENTLPAR");
				}

				for (String lpar : lparsraw.split("\n")) {
					String lpar_env = this.extract(lpar, "lpar_env");
					if ("vioserver".equals(lpar_env)) {
						// doLparCommon returns false for partitions outside a non-empty -l list,
						// so device queries run only for listed VIOS.
						if (this.doLparCommon(writer, managedSystem, slots, profilesraw, lpar, "VIOLPAR")) {

							String vios = this.extract(lpar, "name");
							String vios_state = this.extract(lpar, "state");

							if (lpar_env.equals("vioserver")) {
								// Only running VIOS are queried; a VIOS whose RMC state is not
								// active gets a WARNING but is still queried.
								if (vios_state.equalsIgnoreCase("running")) {
									String rmcstate = this.extract(lpar, "rmc_state");
									if (!rmcstate.equalsIgnoreCase("active")) {
										writer.println("WARNING," + managedSystem + ":VIOS RMC was not active at capture time for : " + vios);
									}
									// save out ethernet, fibre channel and iscsi device data from vios
									String lsdev = conn.getJobResults(conn.cliRunner("viosvrcmd -m " + managedSystem + " -p " + vios
											+ " -c &quot;lsdev -field name physLoc description -fmt ':'&quot;"));
									// The ':' format makes each line name:physLoc:description,
									// read as array[0], array[1] and array[2].
									String[] lines = lsdev.split("\n");
									for (String line : lines) {
										String array[] = line.split(":");
										// "ent" names also start with "en", so they pass this
										// filter and are told apart by the ent check tested first
										// below.
										if (array[0].startsWith("en") || array[0].startsWith("fcs") || array[0].startsWith("fscsi")
												|| array[0].startsWith("iscsi")) {

											String lsdev_attr_out = conn.getJobResults(
													conn.cliRunner("viosvrcmd -m " + managedSystem + " -p " + vios + " -c &quot;lsdev -dev " + array[0] + " -attr&quot;"));
											// capture lsdev as carefully
											// formatted string
											StringBuffer attrs = new StringBuffer();
											// Each non-header, non-empty attribute line adds its
											// first two whitespace tokens as ",name=value", e.g.
											// "a1 x1 text" adds ",a1=x1".
											for (String item : lsdev_attr_out.split("\n")) {
												if (!item.contains("attribute")) {
													if (!item.isEmpty()) {
														item = item.split("\\s+")[0] + "=" + item.split("\\s+")[1];
														attrs.append("," + item);
													}
												}
											}
											if (array[0].startsWith("ent")) {
												writer.println("DEVICE_ENT," + managedSystem + "," + vios + ":DeviceName=" + array[0] + ",DeviceType=" + array[2] + ",PhysLoc=" + array[1]  + attrs);																							
											} else if (array[0].startsWith("en")) {
												writer.println("DEVICE_EN," + managedSystem + "," + vios + ":DeviceName=" + array[0] + ",DeviceType=" + array[2] + ",PhysLoc=" + array[1]  + attrs);
											} else if (array[0].startsWith("fcs")) {
												// fibre cards
												writer.println("DEVICE_FCS," + managedSystem + "," + vios + ":DeviceName=" + array[0] + ",DeviceType=" + array[2] + ",PhysLoc=" + array[1]  + attrs);
											} else if (array[0].startsWith("fscsi")) {
												writer.println("DEVICE_FSCSI," + managedSystem + "," + vios + ":DeviceName=" + array[0] + ",DeviceType=" + array[2] + ",PhysLoc=" + array[1]  + attrs);
												// capture the child devices
												String fscsilsattr = conn.getJobResults(
														conn.cliRunner("viosvrcmd -m " + managedSystem + " -p " + vios + " -c &quot;lsdev -dev " + array[0] + " -child&quot;"));
												// Child lines other than the "name " header add
												// ",token1:token2" to one DEVICE_FSCSICHILD line
												// ended by println.
												writer.print("DEVICE_FSCSICHILD," + managedSystem + "," + vios + ":DeviceName=" + array[0] + ",DeviceType=FSCSICHILD,PhysLoc=" + array[1]);
												String[] fscsichild = fscsilsattr.split("\n");
												for (String fscsichildline : fscsichild) {
													if (!fscsichildline.startsWith("name ")) {
														if (!fscsichildline.isEmpty()) {
															fscsichildline = fscsichildline.split("\\s+")[0] + ":" + fscsichildline.split("\\s+")[1];
															writer.print("," + fscsichildline);
														}
													}
												}
												writer.println();
											} else if (array[0].startsWith("iscsi")) {
												writer.println("DEVICE_ISCSI," + managedSystem + "," + vios + ":DeviceName=" + array[0] + ",DeviceType=" + array[2] + ",PhysLoc=" + array[1]  + attrs);

												// save the lsiscsi
												String arglistiscsi = "viosvrcmd -m " + managedSystem + " -p " + vios + " -c &quot;lsiscsi -F name,port,address,target_name&quot; --admin";
												String lsiscsiout = conn.getJobResults(conn.cliRunner(arglistiscsi));
												if(!lsiscsiout.contains("HSCL350B")) {
													for (String item : lsiscsiout.split("\n")) {
														String[] fields = item.split(",");
														if (fields.length == 4) {
															writer.println("ELEMENT_ISCSI," + managedSystem + "," + vios + ":name=" + fields[0] + ",port=" + fields[1]
																	+ ",address=" + fields[2] + ",target_name=" + fields[3]);
														} else {
															System.err.println("Could not parse lsiscsi: " + item);
														}
													}
												}
											}
										}
									}
									// show paths between disk and parent devices
									// collect all disk and paths from vios
									// lspath
									{
										// The '=' format gives name=parent=status=connection; any
										// other field count becomes a WARNING record.
										String lspath = conn.getJobResults(conn.cliRunner(
												"viosvrcmd -m " + managedSystem + " -p " + vios + " -c &quot;lspath -field name parent status connection -fmt =&quot;"));
										String[] lsp = lspath.split("\n");
										for (String item : lsp) {
											String[] fields = item.split("=");
											if (fields.length == 4) {
												writer.println("LSPATH," + managedSystem + "," + vios + ":name=" + fields[0] + ",parent=" + fields[1] + ",status=" + fields[2] + ",connection=" + fields[3]);
											} else {
												System.err.println("Could not parse lspath: " + item);
												writer.println("WARNING," + managedSystem + ":Could not parse lspath: " + item);
											}
										}
									}
									// lsmap_npiv
									{
										// split drops a trailing empty field, so "a,b,c,d,e,f,"
										// gives 6 parts; appending a space keeps the empty
										// vfcclientdrc as " " and gives the 7 expected.
										String lsmap = conn.getJobResults(conn.cliRunner(
												"viosvrcmd -m " + managedSystem + " -p " + vios + " -c &quot;lsmap -all -npiv -field name physloc clntid fc fcphysloc vfcclient vfcclientdrc -fmt ,&quot;"));
										String[] lsmapLines = lsmap.split("\n");
										for (String item : lsmapLines) {
											String[] fields = item.split(",");
											if (fields.length == 6) {
												fields = (item + " ").split(",");
											}
											if (fields.length == 7) {
												writer.println("LSMAP_NPIV," + managedSystem + "," + vios + ":name=" + fields[0] + ",physloc=" + fields[1] + ",clntid=" + fields[2] + ",fc=" + fields[3]
														+ ",fcphysloc=" + fields[4] + ",vfcclient=" + fields[5] + ",vfcclientdrc=" + fields[6]);
											} else {
												System.err.println("Could not parse lsmap: " + item);
												writer.println("WARNING," + managedSystem + ":Could not parse lsmap: " + item);
											}
										}
									}
									// lsmap_scsi
									{
										// SCSI mappings are written unparsed, one LSMAP_SCSI
										// record per line.
										String lsmap = conn.getJobResults(conn.cliRunner(
												"viosvrcmd -m " + managedSystem + " -p " + vios + " -c &quot;lsmap -all -field svsa physloc clientid vtd status lun backing bdphysloc mirrored -fmt ,&quot;"));
										String[] lsmapLines = lsmap.split("\n");
										for (String item : lsmapLines) {
											writer.println("LSMAP_SCSI," + managedSystem + "," + vios + ":" + item);
										}
									}
								} else {
									writer.println("WARNING," + managedSystem + ":VIOS was not active at capture time: " + vios);
								}
							}
						}
					}
				}

				// Compute the signature of the managed system and write to file
				Random r = new Random();

				// rc is in 1000..9998, always four digits; it is hashed last and written just
				// before the Base64 digest, e.g. 4821 gives "SIGNATURE,sys:4821" followed by the
				// hash.
				int rc = 1000 + r.nextInt(8999);

				String pass1 = "" + (rc);
				md.update(pass1.getBytes("UTF-8"));
				byte[] bhash = md.digest();
				writer.println("SIGNATURE," + managedSystem + ":" + pass1 + Base64.getEncoder().encodeToString(bhash));
			}
		} catch (Exception e) {
			// Any failure stops the remaining systems, records exit status -1 and still logs off
			// in finally.
			e.printStackTrace(System.err);
			exitStatus = -1;
		} finally {

			if (conn != null && conn.loggedOn()) {
				try {
					conn.logoff();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		// exit only once the finally block has logged off
		if (exitStatus != 0) {
			// Nonzero status exits only after the writer is closed and logoff has run.
			System.exit(exitStatus);
		}
	}

	/**
	 * Writes the partition line, its profile line or a WARNING, and one IOSLOTS line if any slots
	 * are assigned; returns false, writing nothing, when a non-empty -l list excludes the
	 * partition.
	 */
	private boolean doLparCommon(PrintWriter writer, String managedSystem, String slots, String profilesraw, String lpar, String tag) {
		String lpar_name = this.extract(lpar, "name");
		if (this.lparList != null && (!this.lparList.isEmpty()) && (!this.lparList.contains(lpar_name))) {
			// skip lpar name not in list.
			return false;
		}

		String curr_profile = this.extract(lpar, "curr_profile");
		String default_profile = this.extract(lpar, "default_profile");

		// save the lparsraw
		writer.println(tag + "," + managedSystem + "," + lpar_name + ":" + lpar);

		// The current profile is used unless it is empty or the literal "$curr_profile", in which
		// case the default profile is used.
		String profilename = curr_profile;
		if (curr_profile.isEmpty() || curr_profile.equals("$curr_profile")) {
			profilename = default_profile;
		}
		// profilestring
		String psearchp = "(?m)^name=" + Pattern.quote(String.valueOf(profilename)) + ",lpar_name=" + Pattern.quote(String.valueOf(lpar_name)) + ",.+$";
		// Pattern.quote makes names match literally; only the first profile line that starts with
		// name=<profile>,lpar_name=<partition>, is written.
		Pattern pattern = Pattern.compile(psearchp);
		Matcher matcher = pattern.matcher(profilesraw);
		if (matcher.find()) {
			String cprofile = matcher.group();
			writer.println("PROFILE," + managedSystem + "," + lpar_name + ":" + cprofile);
		} else {
			System.err.println("WARNING: Profile " + profilename + " Not found for Lpar " + lpar_name);
			writer.println("WARNING," + managedSystem + ":Profile " + profilename + " Not found for Lpar " + lpar_name);
		}

		// seek lpar io slot placement data and save.
		// save out any io slot placements for the LPAR
		// slotsearch
		int ctr = 0;
		// Every slot line containing ",lpar_name=<partition>," is added to a single record.
		String ssearch = "(?m)^.*,lpar_name=" + Pattern.quote(String.valueOf(lpar_name)) + ",.+$";
		Pattern slotpattern = Pattern.compile(ssearch);
		Matcher slotmatcher = slotpattern.matcher(slots);
		while (slotmatcher.find()) {
			String slot = slotmatcher.group();
			String drc_name = this.extract(slot, "drc_name");
			String description = this.extract(slot, "description");
			// Adapters are numbered from 0 with spaces in descriptions turned into underscores,
			// e.g. "IOSLOTS,sys,lp:io_adapter0=C1,Fibre_Card,io_adapter1=..."; println runs only
			// when ctr is above 0.
			if (ctr==0) {
				// write the label
				writer.print("IOSLOTS," + managedSystem + "," + lpar_name + ":io_adapter"+ctr+"="+ drc_name+","+description.replace(" ","_"));				
			} else {
				writer.print(",io_adapter"+ctr+"="+ drc_name+","+description.replace(" ","_"));				
			}
			ctr++;    		
		}
		if (ctr>0) {
			writer.println();    		
		}
		return true;
	}

	/**
	 * Maps the subtype to its tag (eth and any other value fall to VIRTUALIO); vnicbkdev drops the
	 * default "--level lpar".
	 */
	public void createVirtualIO(HMCRESTConnection conn, PrintWriter writer, String managedSystem, String level) throws Exception {
		String out = "";
		String elt = "VIRTUALIO";
		String levels = " --level lpar"; // default
		switch (level) {
		case "fc":
			elt = "VIRTUALFC";
			break;
		case "scsi":
			elt = "VIRTUALSCSI";
			break;
		case "vnic":
			elt = "VIRTUALVNIC";
			break;
		case "vnicbkdev":
			elt = "VIRTUALVNICBKDEV";
			levels = "";
			break;
		default:
			elt = "VIRTUALIO";
		}
		// first attempt, then one retry with the plain listing when nothing came back
		for (int i = 0; i < 2; i++) {
			// In extended mode the first pass uses the header form and the second the plain form;
			// otherwise both passes run the plain command.
			if (this.extended && i == 0) {
				// filter content by headers and split at newlines
				out = conn.getJobResults(
						conn.cliRunner("lshwres -r virtualio --rsubtype " + level + levels + " -F --header -m " + managedSystem));
				out = this.convertCSVToNameValue(out);
			} else {
				out = conn.getJobResults(conn.cliRunner("lshwres -r virtualio --rsubtype " + level + levels + " -m " + managedSystem));
			}
			// An empty or "No results were found." result is echoed to stdout; after the first
			// pass it retries, after the second it returns without writing, and any other result
			// ends the loop.
			if (out.isEmpty() || out.equalsIgnoreCase("No results were found.")) {
				System.out.println(out);
				if (i != 0) {
					return;
				}
			} else {
				break;
			}
		}

		// Each line is tagged with its own lpar_name, so a line lacking that field carries
		// whatever extract returns for it.
		for (String item : out.split("\n")) {
			String lpar_name = this.extract(item, "lpar_name");
			writer.println(elt + "," + managedSystem + "," + lpar_name + ":DeviceType=" + level.toUpperCase() + "," + item.replace("\"", ""));
		}
	}
	/**
	 * Returns the chosen group of the first match in the text, or null when nothing matches.
	 */
	private String extractGroup(String regex, String hmcResults, int indx) {
		String r = null;
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(hmcResults);
		if (matcher.find()) {
			r = matcher.group(indx);
		}
		return r;
	}
	public String extract(String src, String element) {
		return Utilities.extract(src, element);
	}
	public String convertCSVToNameValue(String result) {
		// The regex covers the whole string, so only a reply that is just that message maps to "".
		if (result.matches("No results were found.")) {
			return "";
		}
		// The first line is the header; each later line becomes header=value pairs, e.g. header
		// "lpar_name,slot" and line "lp1,3" give "lpar_name=lp1,slot=3\n".
		String[] lines = result.split("\n");

		String[] fields = null;
		StringBuffer sb = new StringBuffer();
		for (String line : lines) {
			if (fields == null) {
				// capture field names
				fields = line.split(",");
			} else {
				// capture field values for each line
				String[] values = new String[fields.length];

				// Values are taken in order, one find per header name; values past the header
				// count are ignored and missing ones become "" with a warning.
				Matcher m = csvpattern.matcher(line);

				for (int i = 0; i < fields.length; i++) {
					if (m.find()) {
						values[i] = m.group(1);
					} else {
						System.err.println("WARNING: problem parsing field #" + i + "(" + fields[i] + ") for input: " + line);
						values[i] = "";
					}
				}

				boolean separate = false;

				for (int i = 0; i < values.length; i++) {
					if (separate) {
						sb.append(",");
					}
					separate = true;
					sb.append(fields[i]);
					sb.append("=");
					sb.append(values[i]);
				}
				sb.append("\n");
			}

		}
		return sb.toString();
	}
}
