/*
 * Talks to an HMC REST interface over HTTPS on port 12443. It can also replay the same data from
 * files. Logon exchanges a user id and password for a session key, which every later request sends
 * as the X-API-Session header. With the key, the class can download managed-system and
 * management-console XML, submit a CLI command as a job and poll that job until it finishes. When
 * readSystemsXMLFromFile is called before logon, filepath switches the class to file mode: no
 * network calls are made, and command results are read from files named after the URL-encoded
 * command. A non-null debugPath saves the fetched XML and command output, and cliRunner reuses
 * saved output it finds there.
 */
package com.ibm.sls.powercapture;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Connection class for handling communications with and capture the XML output
 * from an HMC via the REST interface.
 */
public class HMCRESTConnection {

	/**
	 * Managed-system XML, either downloaded or read from file; the systems node list is derived
	 * from it.
	 */
	protected Document systemXML = null;
	/**
	 * Session key taken from the logon response; any non-null value makes loggedOn true.
	 */
	protected String APIkey = null;
	protected String hmc=null;
	/**
	 * Directory prefix joined directly to file names such as "system.xml", so it needs a trailing
	 * separator. A non-null value means file mode.
	 */
	protected String filepath=null;
	protected boolean recordXml = false;
	/**
	 * ManagedSystem elements of systemXML; stays null until a systems document has been loaded.
	 */
	NodeList systems = null;
	/**
	 * Set when every system is downloaded without a name filter; nothing shown here resets it.
	 */
	boolean multiple = false;
	private Document HMCXml;
	/**
	 * Console id read from /feed/entry/id by getHMCXml; cliRunner puts it in the CLIRunner job
	 * URL.
	 */
	private String HMCUid=null;
	/**
	 * When non-null, fetched XML and command results are written to this directory.
	 */
	public File debugPath=null;
	private boolean strict = false;

	/**
	 * With strict false, the JVM-wide default socket factory and hostname verifier are replaced.
	 * This affects every HttpsURLConnection opened afterwards in the process, not just this
	 * object's connections.
	 */
	public HMCRESTConnection(boolean strict) {
		this.strict = strict;
		//Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] {new X509ExtendedTrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) { }
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) { }
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
					throws CertificateException { }
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
					throws CertificateException { }
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
					throws CertificateException { }
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
					throws CertificateException { }
		}};

		// Create a host name verifier that only warns about mismatched names
		HostnameVerifier allHostsValid = new HostnameVerifier() {
			// Captured when the verifier is created, before setDefaultHostnameVerifier installs
			// it, so verify delegates to the previous default and not to itself.
			HostnameVerifier orighv = HttpsURLConnection.getDefaultHostnameVerifier();

			@Override
			public boolean verify(String hostname, SSLSession session) {
				if (orighv != null) {
					if (orighv.verify(hostname, session)) { return true ; }
				}
				// A name the previous verifier rejects is only reported, with both host names, and
				// the connection still goes ahead.
				System.err.println("Security Warning: URL Host: "+hostname+" vs. "+session.getPeerHost());
				return true; 
			}
		};
		
		// Ignore the SSL information
		if (!strict ) {
			try {
				SSLContext sc;
				sc = SSLContext.getInstance("SSL");
				// If getInstance or init fails, the trace is printed and the JVM defaults are left
				// unchanged; construction still succeeds.
				sc.init(null, trustAllCerts, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
				HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}    
		}
	}
	
	/**
	 * Returns 0 until a systems document has been loaded.
	 */
	public int getSystemsCount() {
		if (systems != null) {
			return systems.getLength();
		} else {
			return 0;
		}
	}
	
	public boolean isMultiple() {
		return multiple;
	}

	/**
	 * A null name fetches every managed system and sets multiple. Otherwise a search URL filters
	 * on SystemName, with the name inserted as given.
	 */
	protected void downloadSystemsXML(String managedSystem) throws Exception {
		
		if ( ! loggedOn() ) { throw new RuntimeException("Not logged on"); }
		
		if (managedSystem != null) {
			systemXML = parseXMLDocument("https://" + hmc + ":12443/rest/api/uom/ManagedSystem/search/(SystemName==" + managedSystem + ")");
		} else {
			systemXML = parseXMLDocument("https://" + hmc + ":12443/rest/api/uom/ManagedSystem"); 
			multiple = true;
		}
		if (debugPath != null) { Utilities.writeXMLFile(systemXML,debugPath,"system.xml"); }
		// Refreshes systems from the document just fetched.
		initializeSystemsNodeList();
	}
	
	/**
	 * Loads the console XML once and caches it. In file mode it reads filepath + "hmc.xml" and
	 * needs no session; otherwise it needs a session. HMCUid is filled in as a side effect.
	 */
	protected Document getHMCXml() throws Exception {
		if (HMCXml != null) { return HMCXml; }
		
		if (filepath != null) {
			HMCXml = Utilities.parseXMLFile( filepath + "hmc.xml" );
		} else {
			if ( ! loggedOn() ) { throw new RuntimeException("Not logged on"); }
			HMCXml = parseXMLDocument("https://" + hmc + ":12443/rest/api/uom/ManagementConsole");
		}
		XPath xpath = XPathFactory.newInstance().newXPath();
		// Extract some of the data out
		HMCUid = (String) xpath.compile("/feed/entry/id").evaluate(HMCXml, XPathConstants.STRING);
		if (debugPath != null) Utilities.writeXMLFile(HMCXml,debugPath,"hmc.xml");
		return HMCXml;
	}
	
	/**
	 * Matching on local-name() finds ManagedSystem elements at any depth, whatever namespace
	 * prefix the feed uses.
	 */
	private void initializeSystemsNodeList() throws XPathExpressionException {

		XPath xpath = XPathFactory.newInstance().newXPath();

		// Extract some of the data out
		this.systems = (NodeList) xpath.compile("//*[local-name()='ManagedSystem']").evaluate(systemXML, XPathConstants.NODESET);
	}

	protected void readSystemsXMLFromFile(String string) throws Exception {
		// Setting filepath first makes loggedOn true and puts logon, cliRunner and getJobResults
		// into file mode.
		this.filepath = string;
				
		systemXML = Utilities.parseXMLFile( string + "system.xml" );
			
		initializeSystemsNodeList();
	}
	
	protected boolean loggedOn() {
		return APIkey != null || this.filepath != null;
	}
	
	/**
	 * Returns 0 without a session or in file mode; otherwise it returns the HTTP status of the
	 * DELETE on the Logon resource. APIkey is not cleared.
	 */
	protected int logoff() throws IOException {
		if ( ! loggedOn() ) { return 0; }

		if (filepath != null) { return 0; }

		System.out.println("Logging off");

		URL url = new URL("https://" + hmc + ":12443/rest/api/web/Logon");
		HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

		httpConnection.setRequestProperty("X-API-Session", APIkey);

		final int CRTimeoutInMilliSeconds = 20000;
		final int ReadTimeoutInMilliSeconds = 20000;
		
		httpConnection.setRequestMethod("DELETE");

		httpConnection.setConnectTimeout(CRTimeoutInMilliSeconds);
		httpConnection.setReadTimeout(ReadTimeoutInMilliSeconds);

		return httpConnection.getResponseCode();
	}

	/**
	 * The host is stored even in file mode, which returns true at once. Otherwise an XML logon
	 * request is sent with PUT: 401 gives false, and a successful parse stores the session key and
	 * gives true.
	 */
	protected boolean logon(String hmc, String userid, String passwd) throws Exception { 
		this.hmc = hmc;	
		
		if (filepath != null) {
			return true;
		}
		
		String logonRequestXML = 
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"+System.getProperty("line.separator")+
				"<LogonRequest xmlns=\"http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/\" schemaVersion=\"V1_0\">"+System.getProperty("line.separator")+
				"<UserID>"+escapeXml(userid)+"</UserID>"+System.getProperty("line.separator")+
				"<Password>"+escapeXml(passwd)+"</Password>"+System.getProperty("line.separator")+
				"</LogonRequest>";
		
		InputStream in = null;
		
		try{
			URL url = new URL("https://" + hmc + ":12443/rest/api/web/Logon");
			HttpsURLConnection httpConnection = (HttpsURLConnection) url.openConnection();
			
			final int CRTimeoutInMilliSeconds = 20000;
			final int ReadTimeoutInMilliSeconds = 20000;
			
			httpConnection.setConnectTimeout(CRTimeoutInMilliSeconds);
			httpConnection.setReadTimeout(ReadTimeoutInMilliSeconds);
			
			httpConnection.setDoOutput(true );
			httpConnection.setUseCaches ( false );
			httpConnection.setRequestMethod( "PUT" );
			httpConnection.setRequestProperty("Accept", "application/vnd.ibm.powervm.web+xml; type=LogonResponse");
			httpConnection.setRequestProperty("Content-Type", "application/vnd.ibm.powervm.web+xml; type=LogonRequest");

			OutputStream out = null;
			try {
				out = httpConnection.getOutputStream();
				out.write(logonRequestXML.getBytes("UTF-8"));
				out.flush();
			}catch (SSLHandshakeException e) {
				if (strict) {
					System.err.println("Hint: try without strict mode");
					throw e;
				}
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e2) {
						// ignore, close of stream error
					} 
				}
			}

			// Only 401 is mapped to false. For other error statuses, HttpURLConnection's
			// getInputStream throws an IOException that propagates.
			int responseCode  = httpConnection.getResponseCode();
			// 401 means the logon was rejected
			if(responseCode == 401){
				return false;
			}
			
			// Get input stream and convert it to DOM
			in = httpConnection.getInputStream();
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document logonResponse = builder.parse( in );
			XPath xpath = XPathFactory.newInstance().newXPath();

			// XPath STRING evaluation gives an empty string rather than null if the element is
			// missing.
			APIkey = (String) xpath.compile("/LogonResponse/X-API-Session").evaluate(logonResponse, XPathConstants.STRING);
			return true;
		} finally {
			if ( in != null ) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore, close stream error
				}
			}
		}
	}
	
	/**
	 * Returns either a job id from the HMC or a "CMD:" token holding the encoded command;
	 * getJobResults accepts both. HMCUid must be known before the job URL can be built, so the
	 * console XML is loaded first.
	 */
	protected String cliRunner(String command) throws Exception {
		if ( ! loggedOn() ) { throw new RuntimeException("Not logged on"); }
		if (HMCUid == null) { getHMCXml(); }
		
		System.out.println("Command: "+command);
		
		// The encoded command is the file name for saved results, for example lssyscfg -r sys
		// becomes lssyscfg+-r+sys.
		String useable_command = URLEncoder.encode(command.replace("&quot;", "\""), "UTF-8");
		
		if (filepath != null) {
			return "CMD:" + useable_command;
		}
		
		if (debugPath != null) {
			// A saved result for this command in the debug directory skips the HMC call, and the
			// result is read back from that file.
			if ( (new File(debugPath, useable_command ) ).exists() ) {
				return "CMD:" + useable_command;
			}
		}

		String cliRunnerXML =
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"+System.getProperty("line.separator")+
				"<JobRequest:JobRequest"+System.getProperty("line.separator")+
				" xmlns:JobRequest=\"http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/\""+System.getProperty("line.separator")+
				" xmlns=\"http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/\""+System.getProperty("line.separator")+
				" xmlns:ns2=\"http://www.w3.org/XML/1998/namespace/k2\" schemaVersion=\"V1_0\">"+System.getProperty("line.separator")+
				"    <Metadata>"+System.getProperty("line.separator")+
				"        <Atom/>"+System.getProperty("line.separator")+
				"    </Metadata>"+System.getProperty("line.separator")+
				"    <RequestedOperation kxe=\"false\" kb=\"CUR\" schemaVersion=\"V1_0\">"+System.getProperty("line.separator")+
				"        <Metadata>"+System.getProperty("line.separator")+
				"            <Atom/>"+System.getProperty("line.separator")+
				"        </Metadata>"+System.getProperty("line.separator")+
				"        <OperationName kxe=\"false\" kb=\"ROR\">CLIRunner</OperationName>"+System.getProperty("line.separator")+
				"        <GroupName kxe=\"false\" kb=\"ROR\">ManagementConsole</GroupName>"+System.getProperty("line.separator")+
				"    </RequestedOperation>"+System.getProperty("line.separator")+
				"    <JobParameters kxe=\"false\" kb=\"CUR\" schemaVersion=\"V1_0\">"+System.getProperty("line.separator")+
				"        <Metadata>"+System.getProperty("line.separator")+
				"            <Atom/>"+System.getProperty("line.separator")+
				"        </Metadata>"+System.getProperty("line.separator")+
				"      <JobParameter schemaVersion=\"V1_0\">"+System.getProperty("line.separator")+
				"            <Metadata>"+System.getProperty("line.separator")+
				"                <Atom/>"+System.getProperty("line.separator")+
				"            </Metadata>"+System.getProperty("line.separator")+
				"            <ParameterName kxe=\"false\" kb=\"ROR\">cmd</ParameterName>"+System.getProperty("line.separator")+
				"            <ParameterValue kxe=\"false\" kb=\"CUR\">"+command+"</ParameterValue>"+System.getProperty("line.separator")+
				"        </JobParameter>"+System.getProperty("line.separator")+
				"      <JobParameter schemaVersion=\"V1_0\">"+System.getProperty("line.separator")+
				"            <Metadata>"+System.getProperty("line.separator")+
				"                <Atom/>"+System.getProperty("line.separator")+
				"            </Metadata>"+System.getProperty("line.separator")+
				"            <ParameterName kxe=\"false\" kb=\"ROR\">acknowledgeThisAPIMayGoAwayInTheFuture</ParameterName>"+System.getProperty("line.separator")+
				"            <ParameterValue kxe=\"false\" kb=\"CUR\">true</ParameterValue>"+System.getProperty("line.separator")+
				"        </JobParameter>"+System.getProperty("line.separator")+
				"    </JobParameters>"+System.getProperty("line.separator")+
				"</JobRequest:JobRequest>";

		InputStream in = null;
		OutputStream out = null;
		
		try {
			URL url = new URL("https://" + hmc + ":12443/rest/api/uom/ManagementConsole/" + HMCUid + "/do/CLIRunner");
			HttpsURLConnection httpConnection = (HttpsURLConnection) url.openConnection();
		
			final int CRTimeoutInMilliSeconds = 20000;
			final int ReadTimeoutInMilliSeconds = 20000;

			httpConnection.setConnectTimeout(CRTimeoutInMilliSeconds);
			httpConnection.setReadTimeout(ReadTimeoutInMilliSeconds);

			httpConnection.setDoOutput(true);
			httpConnection.setUseCaches(false);

			httpConnection.setRequestMethod("PUT");
	
			httpConnection.setRequestProperty("X-API-Session", APIkey);
			httpConnection.setRequestProperty("Accept", "*/*");
			httpConnection.setRequestProperty("Content-Type","application/vnd.ibm.powervm.web+xml; type=JobRequest");
			
			try {
				out = httpConnection.getOutputStream();
				out.write(cliRunnerXML.getBytes("UTF-8"));
				out.flush();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						// ignore, close stream error
					}
				}
			}

			int responseCode = httpConnection.getResponseCode();
			// Any status other than 200 aborts, with the code in the message.
			if(responseCode != 200) {
				throw new RuntimeException("Bad Response code for CLIRunner = "+responseCode);
			}

			in = httpConnection.getInputStream();
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document cliRunnerStatus = builder.parse( in );
			XPath xpath = XPathFactory.newInstance().newXPath();

			// The job id is the text of JobResponse/JobID.
			return (String) xpath.compile("//JobResponse/JobID/text()").evaluate(cliRunnerStatus, XPathConstants.STRING);
		} finally {
			if ( in != null ) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore, close stream failure
				}
			}
		}

	}
	
	/**
	 * "CMD:" tokens are answered from a file; job ids are polled on the HMC until a terminal
	 * status. On completion the job is deleted and the text of its "result" parameter is returned.
	 */
	protected String getJobResults(String jobIDStatus) throws Exception {

		if ( ! loggedOn() ) { throw new RuntimeException("Not logged on"); }
		
		if (jobIDStatus.startsWith("CMD:")) {
			String path = null;
			if (filepath != null) {
				path = filepath;
			} else if (debugPath != null) {
				// Canonical path plus separator matches the prefix form used for filepath.
				path = debugPath.getCanonicalPath()+File.separator;
			}
			FileReader fr = null;
			BufferedReader br = null;
			StringBuffer buf = new StringBuffer();
			try {
				// substring(4) drops the "CMD:" prefix, leaving the file name.
				fr = new FileReader( path + jobIDStatus.substring(4) );
				br = new BufferedReader(fr);
				String line = br.readLine();
				// Lines are joined with \n and no trailing newline, so "a\nb\n" reads back as
				// "a\nb".
				while (line != null) {
					buf.append(line);
					line = br.readLine();
					if (line != null) {
						buf.append("\n");
					}
				}
				return buf.toString();
			} finally {
				try {
					if ( br!= null) {
						br.close();
					}
				} catch (IOException ignore) {}
				try {
					if (fr!= null) {
						fr.close();
					}
				} catch (IOException ignore) {}
			}
			
		}

		String statusString = "NOTFOUND";
		Document jobResults = null;
		XPath xpath = XPathFactory.newInstance().newXPath();
		long timerStart = System.currentTimeMillis();
		long lastprint = 0;
		long windowSize = 100; // milliseconds
		// Poll the job until it finishes, slowing down after the first few seconds
		while (true) {
			// The first sleep is 100 ms, later ones 1000 ms; once more than 5000 ms have passed
			// since the start, each sleep is 5000 ms.
			Thread.sleep(windowSize);
			windowSize = 1000;
			long tick = System.currentTimeMillis();
			if ( tick - timerStart > 5000)  {
				windowSize = 5000;
			}
			jobResults = parseXMLDocument("https://" + hmc + ":12443/rest/api/uom/jobs/" + jobIDStatus);
			statusString = (String) xpath.compile("//JobResponse/Status/text()").evaluate(jobResults, XPathConstants.STRING);
			if(statusString.equals("RUNNING")) {
				// lastprint starts at 0, so the first RUNNING poll prints "RUNNING" and a dot.
				// After that a dot appears only when more than 5000 ms have passed since the last
				// one.
				if (lastprint == 0) { System.out.print("\nRUNNING"); }
				if (tick > lastprint+5000) { System.out.print("."); lastprint = tick; }
				continue;
			} else { System.out.print("\nStatus is: "+statusString); }

			// Statuses that are neither RUNNING nor terminal are printed, and polling continues.
			if(statusString.startsWith("COMPLETED") || statusString.startsWith("FAILED") || statusString.startsWith("CANCELED")) {
				long timerEnd = System.currentTimeMillis();
				// Elapsed whole seconds by integer division, for example 12345 ms prints (12).
				System.out.println("("+((timerEnd-timerStart)/1000)+")");
				// Finds the ParameterValue whose sibling ParameterName is "result".
				String result = (String) xpath.compile("//JobResponse/Results/JobParameter/ParameterName[text()=\"result\"]/../ParameterValue/text()").evaluate(jobResults, XPathConstants.STRING);
				String command = (String) xpath.compile("//JobResponse/JobRequestInstance/JobParameters/JobParameter/ParameterName[text()=\"cmd\"]/../ParameterValue/text()").evaluate(jobResults, XPathConstants.STRING);
				// The finished job is deleted on the HMC after its result and command have been
				// read.
				parseXMLDocument("https://" + this.hmc + ":12443/rest/api/uom/jobs/" + jobIDStatus,"DELETE");
				if (!statusString.equals("COMPLETED_OK")) {
					System.out.println("--- Detail results for status "+statusString);
					System.out.println(result);
					System.out.println("--- End");
				}
				if (debugPath != null && !jobIDStatus.startsWith("CMD:")) {
					// Output is saved under the URL-encoded command text taken from the job's cmd
					// parameter, matching the file names that cliRunner checks in the debug
					// directory.
					String filename = URLEncoder.encode(command,"UTF-8");
					FileWriter fw = null;
					try {
						fw = new FileWriter( new File(debugPath,filename) );
						fw.write(result);
					} catch (IOException ignore) {
						ignore.printStackTrace();
					} finally {
						try {
							if (fw!= null) {
								fw.close();
							}
						} catch (IOException ignore) {}
					}
				}
				
				// Non-OK terminal statuses also return their result text, after it has been
				// printed.
				return result;
			}
		}
	}
	
	protected Document parseXMLDocument(String stringURL) throws Exception {
		// Defaults to GET.
		return parseXMLDocument(stringURL, "GET");
	}
	
	/**
	 * Sends the session key and, except for DELETE, an Atom XML Accept header. Timeouts are 60 s,
	 * compared with 20 s for logon and CLIRunner. A 204 gives null for DELETE and an
	 * IllegalArgumentException for any other method.
	 */
	protected Document parseXMLDocument(String stringURL, String method) throws Exception {
		
		URL url = new URL(stringURL);
		HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
		
		httpConnection.setRequestProperty("X-API-Session", this.APIkey);
		if (!method.equals("DELETE")) { httpConnection.setRequestProperty("Accept", "application/atom+xml; charset=UTF-8"); }

		int CRTimeoutInMilliSeconds = 60000;
		int ReadTimeoutInMilliSeconds = 60000;
		
		httpConnection.setConnectTimeout(CRTimeoutInMilliSeconds);
		httpConnection.setReadTimeout(ReadTimeoutInMilliSeconds);

		httpConnection.setUseCaches(false);

		httpConnection.setRequestMethod(method); 

		InputStream in = null;
		try {
			int responseCode = httpConnection.getResponseCode();
			if(responseCode == 204 && method.equals("DELETE")) {
				return null;
			} else if(responseCode == 204 ) {
				throw new IllegalArgumentException("Nothing found for " + stringURL);
			}
			in = httpConnection.getInputStream(); 
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(in);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// ignore, close exception
			}
		}
	}

	// Parser factory that does not resolve external entities or DTDs
	static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException if the parser implementation does not
		// support a feature, so a parser without these features cannot be created here.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}

	// Escapes text for use as XML element content
	private static String escapeXml(String value) {
		if (value == null) { return null; }
		// & is replaced first so the entities added by later replacements are not escaped again;
		// "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
