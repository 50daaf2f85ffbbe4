// Stand-in for the REST API of an HMC (Hardware Management Console), so that the capture can run where
// no console is. It is not a console: it logs one user on, serves a recording's hmc.xml and system.xml,
// and answers each CLIRunner job with the recording's file for that command (the layout that -r records).
//
// Start: java stubs/hmc/HmcStub.java USER PASSWORD [RECORDING_DIR]   (default stubs/hmc/recording)
// It listens on localhost:12443 over TLS with a self-signed certificate for localhost that it makes at
// start (keytool) in hmc-stub.p12, password changeit, in its working directory; that file serves as a
// trust store for -s (-Djavax.net.ssl.trustStore=hmc-stub.p12 -Djavax.net.ssl.trustStorePassword=changeit).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class HmcStub {

	static final String UOM = "/rest/api/uom/";
	static final String LOGON = "/rest/api/web/Logon";
	static String user, password, consoleId;
	static File recording;
	static final Set<String> sessions = ConcurrentHashMap.newKeySet();
	static final Map<String, String> jobs = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		user = args[0];
		password = args[1];
		recording = new File(args.length > 2 ? args[2] : "stubs/hmc/recording");
		consoleId = xpath(parse(read("hmc.xml").getBytes(StandardCharsets.UTF_8)), "/feed/entry/id");

		File keystore = new File("hmc-stub.p12");
		keystore.delete();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "hmc", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-validity", "365", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
				"-storepass", "changeit").inheritIO().start();
		if (p.waitFor() != 0) { throw new IllegalStateException("keytool failed"); }
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, "changeit".toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 12443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", HmcStub::handle);
		server.start();
		System.out.println("HMC stand-in listening on https://localhost:12443, serving " + recording.getCanonicalPath());
	}

	static void handle(HttpExchange ex) {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String key = ex.getRequestHeaders().getFirst("X-API-Session");
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals(LOGON) && method.equals("PUT")) {
				Document req = parse(body);
				if (!user.equals(xpath(req, "//UserID")) || !password.equals(xpath(req, "//Password"))) {
					reply(ex, 401, null);
					return;
				}
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				reply(ex, 200, "<LogonResponse schemaVersion=\"V1_0\"><X-API-Session>" + session + "</X-API-Session></LogonResponse>");
			} else if (key == null || !sessions.contains(key)) {
				reply(ex, 401, null);
			} else if (path.equals(LOGON) && method.equals("DELETE")) {
				sessions.remove(key);
				reply(ex, 204, null);
			} else if (method.equals("GET") && path.equals(UOM + "ManagementConsole")) {
				reply(ex, 200, read("hmc.xml"));
			} else if (method.equals("GET") && path.equals(UOM + "ManagedSystem")) {
				reply(ex, 200, read("system.xml"));
			} else if (method.equals("PUT") && path.equals(UOM + "ManagementConsole/" + consoleId + "/do/CLIRunner")) {
				String job = Long.toString(System.nanoTime());
				jobs.put(job, xpath(parse(body), "//JobParameter[ParameterName='cmd']/ParameterValue"));
				reply(ex, 200, "<JobResponse schemaVersion=\"V1_0\"><JobID>" + job + "</JobID><Status>NOT_STARTED</Status></JobResponse>");
			} else if (path.startsWith(UOM + "jobs/") && jobs.containsKey(path.substring(UOM.length() + 5))) {
				String job = path.substring(UOM.length() + 5);
				String cmd = jobs.get(job);
				if (method.equals("DELETE")) {
					jobs.remove(job);
					reply(ex, 204, null);
					return;
				}
				// Unlike a real HMC, the stub runs no command. The answer is the recording's file
				// named by the URL-encoded command, so "lshmc -n" reads "lshmc+-n". A command with
				// no such file gets "No results were found.", and every poll other than DELETE
				// reports COMPLETED_OK.
				File answer = new File(recording, URLEncoder.encode(cmd, "UTF-8"));
				String result = answer.isFile() ? String.join("\n", Files.readAllLines(answer.toPath())) : "No results were found.";
				reply(ex, 200, "<JobResponse schemaVersion=\"V1_0\"><JobID>" + job + "</JobID>"
						+ "<JobRequestInstance><JobParameters>" + parameter("cmd", cmd) + "</JobParameters></JobRequestInstance>"
						+ "<Status>COMPLETED_OK</Status><Results>" + parameter("result", result) + "</Results></JobResponse>");
			} else {
				reply(ex, 404, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	static String parameter(String name, String value) {
		return "<JobParameter><ParameterName>" + name + "</ParameterName><ParameterValue>"
				+ value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</ParameterValue></JobParameter>";
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(recording, name).toPath()), StandardCharsets.UTF_8);
	}

	static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
	}

	static String xpath(Document doc, String expression) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
	}

	static void reply(HttpExchange ex, int code, String xml) throws Exception {
		if (xml == null) {
			ex.sendResponseHeaders(code, -1);
		} else {
			byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
			ex.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
		}
		ex.close();
	}
}
