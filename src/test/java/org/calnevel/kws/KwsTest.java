/*
 * Integration tests that start Kws from an in-memory properties config. In that config host h
 * serves a temporary home holding a.txt ("hello") and sub/s.txt ("sub"). The tests then talk to it
 * through raw HTTP/1.0 requests over a socket or through URL connections. Each test restarts the
 * server via start or startConfig, which stop any earlier instance and poll until the URLs accept
 * connections; tearDown stops the last one. Responses are split into headers and body at the first
 * blank line, since the server closes each connection after one response.
 */
package org.calnevel.kws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.calnevel.kws.utils.Base64;
import org.calnevel.kws.utils.Crypto;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's features through Kws started from a config, asked by a client on loopback.
 */
public class KwsTest {
	/**
	 * Each test gets a fresh folder for home, config files and logs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File home;
	private Kws kws;

	@Before
	public void setUp() throws IOException {
		home = tmp.newFolder("home");
		write(home, "a.txt", "hello");
		write(home, "sub/s.txt", "sub");
	}

	@After
	public void tearDown() {
		if (kws != null) {
			kws.shutdown();
		}
	}

	/**
	 * Parent directories are created first, so names like "sub/s.txt" work. The file is returned
	 * so a test can set its modification time.
	 */
	private static File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Binding port 0 picks an unused port, which is released for the server to bind.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Starts a config of host "h" serving home on a free port, with the given lines added, and
	 * gives the port once it answers.
	 */
	private int start(String... lines) throws Exception {
		int port = freePort();
		// Host keys carry the "h." prefix and the extra lines are added exactly as given. Root
		// keys such as log.error are therefore passed bare, and host keys with "h.".
		startConfig("hosts=h\nh.home=" + home + "\nh.port=" + port + "\n" + String.join("\n", lines), "http://localhost:" + port + "/");
		return port;
	}

	private void startConfig(String config, String... urls) throws Exception {
		// Only one Kws runs at a time, so a restart stops the previous one first.
		if (kws != null) {
			kws.shutdown();
		}
		kws = new Kws(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
		kws.start();
		for (String url : urls) {
			// Makes up to 101 attempts, 50 ms apart. Only ConnectException is retried, so any HTTP
			// status, even an error, counts as started.
			for (int i = 0;; i++) {
				try {
					((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
					break;
				} catch (ConnectException e) {
					if (i == 100) {
						throw e;
					}
					Thread.sleep(50);
				}
			}
		}
	}

	/**
	 * Sends a raw request and gives the whole response, which ends when the server closes.
	 */
	private static byte[] send(int port, String request) throws IOException {
		try (Socket s = new Socket("localhost", port)) {
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			// readAllBytes returns because the server closes the socket after each response.
			return s.getInputStream().readAllBytes();
		}
	}

	private static String get(int port, String path, String... headers) throws IOException {
		// Each header string must end in CR LF, and the final CR LF ends the header block.
		return new String(send(port, "GET " + path + " HTTP/1.0\r\n" + String.join("", headers) + "\r\n"), StandardCharsets.UTF_8);
	}

	private static byte[] body(byte[] response) {
		// ISO-8859-1 maps each byte to one char and back, so binary archive bodies survive the
		// split unchanged.
		String text = new String(response, StandardCharsets.ISO_8859_1);
		return text.substring(text.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String bodyText(String response) {
		// Example: "HTTP/1.0 200 OK\r\n...\r\n\r\nhello" gives "hello".
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	@Test
	public void configStartsEveryHostAndShutdownStopsThem() throws Exception {
		File other = tmp.newFolder("other");
		write(other, "b.txt", "bee");
		int a = freePort(), b = freePort();
		// Two hosts in one config, each with its own home and port. Only b turns listings off.
		startConfig("hosts=a, b\na.home=" + home + "\na.port=" + a + "\nb.home=" + other + "\nb.port=" + b + "\nb.dir.index=false", "http://localhost:" + a + "/", "http://localhost:" + b + "/");

		assertEquals("hello", bodyText(get(a, "/a.txt")));
		assertEquals("bee", bodyText(get(b, "/b.txt")));
		// a falls back to the default dir.index=true, b has its own
		assertTrue(get(a, "/").startsWith("HTTP/1.0 200 OK"));
		assertTrue(get(b, "/").startsWith("HTTP/1.0 403 Forbidden"));

		// After shutdown the Kws thread ends within the join timeout, and both ports refuse
		// connections.
		kws.shutdown();
		kws.join(5000);
		assertFalse(kws.isAlive());
		for (int port : new int[] { a, b }) {
			try {
				get(port, "/a.txt");
				throw new AssertionError("port " + port + " still served");
			} catch (ConnectException expected) {
			}
		}
	}

	/**
	 * A provider with only a name. When security.provider names this class, Kws is expected to
	 * install it first in the provider list.
	 */
	public static class FirstProvider extends Provider {
		public FirstProvider() {
			super("KwsTestProvider", "1.0", "test");
		}
	}

	@Test
	public void configNamesItsSecurityProviderAndNeedsHosts() throws Exception {
		try {
			// A config without hosts must make the constructor throw.
			new Kws(new ByteArrayInputStream("home=/tmp".getBytes()));
			throw new AssertionError("a config without hosts started");
		} catch (RuntimeException expected) {
		}

		try {
			new Kws(new ByteArrayInputStream(("hosts=h\nsecurity.provider=" + FirstProvider.class.getName()).getBytes()));
			assertEquals("KwsTestProvider", Security.getProviders()[0].getName());
		} finally {
			// Removed in finally, so the provider doesn't stay registered for later tests in the
			// same JVM.
			Security.removeProvider("KwsTestProvider");
		}
	}

	@Test
	public void filesComeWithTheirMimeType() throws Exception {
		write(home, "p.html", "<p>");
		write(home, "d.foo", "foo");
		// mime.file is a root key mapping an extension to a type, here foo to application/x-foo.
		// The built-in types still serve html and txt.
		File mimes = write(tmp.getRoot(), "mimes.properties", "foo=application/x-foo");
		int port = start("mime.file=" + mimes);

		assertTrue(get(port, "/p.html").contains("Content-Type: text/html\r\n"));
		assertTrue(get(port, "/a.txt").contains("Content-Type: text/plain\r\n"));
		assertTrue(get(port, "/d.foo").contains("Content-Type: application/x-foo\r\n"));
		assertTrue(get(port, "/missing.txt").startsWith("HTTP/1.0 404 Not Found"));

		// With mime=false every file is sent as application/octet-stream, whatever its extension.
		port = start("h.mime=false");
		assertTrue(get(port, "/p.html").contains("Content-Type: application/octet-stream\r\n"));
	}

	@Test
	public void listingIsSortedFilteredOrForbidden() throws Exception {
		// The modification times order the files c, b, a from oldest to newest, the reverse of
		// their name order, so the two sorts can be told apart.
		write(home, "c.txt", "c").setLastModified(1000000000000L);
		write(home, "b.log", "b").setLastModified(1500000000000L);
		new File(home, "a.txt").setLastModified(2000000000000L);
		int port = start("log.error=" + tmp.getRoot() + "/error.log");

		String byName = get(port, "/");
		// Entries are found by their ">name<" link text. The default order is by name, and sort=2
		// orders by modification time.
		assertTrue(byName.indexOf(">a.txt<") < byName.indexOf(">b.log<") && byName.indexOf(">b.log<") < byName.indexOf(">c.txt<"));
		String byDate = get(port, "/?sort=2");
		assertTrue(byDate.indexOf(">c.txt<") < byDate.indexOf(">b.log<") && byDate.indexOf(">b.log<") < byDate.indexOf(">a.txt<"));

		// The Java escapes give the properties text .*\\.txt, which loads as the regex .*\.txt.
		// That pattern hides b.log and the directory sub.
		port = start("h.dir.index.pattern=.*\\\\.txt");
		String filtered = get(port, "/");
		assertTrue(filtered.contains(">c.txt<") && !filtered.contains("b.log") && !filtered.contains("sub/"));

		port = start("h.dir.index=false", "log.error=" + tmp.getRoot() + "/error.log");
		assertTrue(get(port, "/").startsWith("HTTP/1.0 403 Forbidden"));
		// The 403 from the disabled listing reaches the error log in the "<code> - <msg>" form.
		assertTrue(new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("error.log"))).contains("403 - [127.0.0.1] FORBIDDEN: No directory listing."));

		// A welcome file wins even with listings off, so /sub/ serves its content.
		write(home, "sub/index.html", "welcome");
		assertEquals("welcome", bodyText(get(port, "/sub/")));
	}

	@Test
	public void listingAsJsonOrXmlWhereEnabled() throws Exception {
		int port = start();
		String json = get(port, "/sub/?json");
		assertTrue(json.contains("Content-Type: application/json"));
		// The JSON listing gives the path with its trailing slash, the parent path, then the
		// entries.
		assertTrue(bodyText(json).startsWith("{\"index\": {\"path\": \"/sub/\",\"parent\": \"/\",\"entry\": [{\"type\": \"file\",\"name\": \"s.txt\""));
		// No trailing slash here: HttpRequest adds one for a directory, so the XML path still
		// reads /sub/.
		String xml = get(port, "/sub?xml");
		assertTrue(bodyText(xml).contains("<path>/sub/</path><parent>/</parent><entry><type>file</type><name>s.txt</name>"));

		port = start("h.dir.index.format=json");
		// A format missing from dir.index.format is ignored, and the HTML listing is sent.
		assertTrue(get(port, "/sub/?xml").contains("Content-Type: text/html"));
	}

	@Test
	public void directoryDownloadsAsTarTgzAndZip() throws Exception {
		// The expected tar holds only s.txt, so the .kwsrc written here is left out of the
		// archive.
		write(home, "sub/.kwsrc", "mime=true");
		int port = start("h.dir.download=true");
		// With dir.download on, the listing links to the archive forms.
		assertTrue(get(port, "/sub/").contains("?tar\">tar</a>"));

		List<String> tar = new ArrayList<>();
		try (TarArchiveInputStream in = new TarArchiveInputStream(new ByteArrayInputStream(body(send(port, "GET /sub/?tar HTTP/1.0\r\n\r\n"))))) {
			for (TarArchiveEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				tar.add(e.getName() + "=" + new String(in.readAllBytes()));
			}
		}
		// Entry names start with the directory's own name, sub/.
		assertEquals(List.of("sub/s.txt=sub"), tar);

		String tgz = get(port, "/sub/?tgz");
		assertTrue(tgz.contains("Content-Disposition: attachment; filename=\"sub.tgz\""));
		try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(body(send(port, "GET /sub/?tgz HTTP/1.0\r\n\r\n")))))) {
			assertEquals("sub/s.txt", in.getNextEntry().getName());
		}

		List<String> zip = new ArrayList<>();
		// Zipping the root names entries after the home folder, as home/... The names are sorted
		// because their order isn't under test.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body(send(port, "GET /?zip HTTP/1.0\r\n\r\n"))))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				zip.add(e.getName());
			}
		}
		zip.sort(null);
		assertEquals(List.of("home/a.txt", "home/sub/s.txt"), zip);

		port = start();
		// Without dir.download the tar parameter is ignored and the HTML listing comes back.
		assertTrue(get(port, "/sub/?tar").contains("Content-Type: text/html"));
	}

	@Test
	public void fileDownloadsGzipCompressed() throws Exception {
		int port = start("h.file.compression=true");
		assertTrue(get(port, "/").contains("a.txt?gzip\">gzip</a>"));
		byte[] gz = send(port, "GET /a.txt?gzip HTTP/1.0\r\n\r\n");
		// The attachment name is the file's name plus ".gz".
		assertTrue(new String(gz, StandardCharsets.ISO_8859_1).contains("filename=\"a.txt.gz\""));
		// The body is gzip data that expands back to the file's text.
		assertEquals("hello", new String(new GZIPInputStream(new ByteArrayInputStream(body(gz))).readAllBytes()));

		port = start();
		// With file.compression off, ?gzip serves the plain file.
		assertEquals("hello", bodyText(get(port, "/a.txt?gzip")));
	}

	@Test
	public void serverSideIncludes() throws Exception {
		// The page covers include, fsize in abbreviated form, flastmod with a year-only format,
		// echo of the query string, and printenv.
		write(home, "sub/page.shtml", "<!--#include file=\"a.txt\" -->|<!--#config sizefmt=\"abbrev\" --><!--#fsize virtual=\"s.txt\" -->"
				+ "|<!--#config timefmt=\"yyyy\" --><!--#flastmod file=\"a.txt\" -->|<!--#echo var=\"query_string\" -->|<!--#printenv -->");
		write(home, "bad.shtml", "<!--#exec cmd=\"ls\" -->");
		// A fixed modification time gives flastmod a known year.
		new File(home, "a.txt").setLastModified(1000000000000L);
		int port = start("h.ssi=true");

		String page = bodyText(get(port, "/sub/page.shtml?x=<y>"));
		// echo escapes the raw query's angle brackets as HTML entities. printenv writes "NAME :
		// value" lines, with AUTH_TYPE first and empty here.
		assertTrue(page, page.startsWith("hello|3 bytes|2001|x=&lt;y&gt;|AUTH_TYPE : \n"));
		assertTrue(page.contains("SERVER_NAME : h\n"));
		String bad = get(port, "/bad.shtml");
		// An unsupported directive turns the whole page into a 500 whose body is the processor's
		// message.
		assertTrue(bad.startsWith("HTTP/1.0 500 Internal Server Error") && bad.endsWith("Directive exec not supported."));

		port = start();
		// With ssi off, the .shtml file is served as written.
		assertTrue(get(port, "/bad.shtml").endsWith("<!--#exec cmd=\"ls\" -->"));
	}

	@Test
	public void basicAuthentication() throws Exception {
		int port = start("h.auth=true", "h.auth.realm=R", "h.auth.users=joe,ann", "h.auth.password.joe=secret");
		String refused = get(port, "/a.txt");
		// Without credentials, the challenge names realm R under the basic scheme.
		assertTrue(refused.startsWith("HTTP/1.0 401 Unauthorized") && refused.contains("WWW-Authenticate: Basic realm=\"R\"\r\n"));
		// A wrong password, an unlisted user, and a digest header on a basic host are all refused.
		assertTrue(get(port, "/a.txt", "Authorization: Basic " + Base64.encode("joe:wrong") + "\r\n").startsWith("HTTP/1.0 401"));
		assertTrue(get(port, "/a.txt", "Authorization: Basic " + Base64.encode("bob:secret") + "\r\n").startsWith("HTTP/1.0 401"));
		assertTrue(get(port, "/a.txt", "Authorization: Digest username=\"joe\"\r\n").startsWith("HTTP/1.0 401"));
		assertEquals("hello", bodyText(get(port, "/a.txt", "Authorization: Basic " + Base64.encode("joe:secret") + "\r\n")));
	}

	@Test
	public void digestAuthentication() throws Exception {
		int port = start("h.auth=true", "h.auth.type=digest", "h.auth.realm=R", "h.auth.users=joe", "h.auth.password.joe=secret");
		String challenge = get(port, "/a.txt");
		assertTrue(challenge.startsWith("HTTP/1.0 401") && challenge.contains("WWW-Authenticate: Digest realm=\"R\", qop=\"auth\", nonce=\""));
		// The nonce is taken from the challenge and sent back by the client below.
		String nonce = challenge.replaceAll("(?s).*nonce=\"(\\w+)\".*", "$1");

		String ha2 = Crypto.digest(Crypto.MD5, "GET:/a.txt");
		for (String password : new String[] { "wrong", "secret" }) {
			String ha1 = Crypto.digest(Crypto.MD5, "joe:R:" + password);
			// The client builds the digest the same way authorized checks it, with nc 00000001,
			// cnonce c and qop auth. Only the right password's response is accepted.
			String response = Crypto.digest(Crypto.MD5, ha1 + ":" + nonce + ":00000001:c:auth:" + ha2);
			String answer = get(port, "/a.txt", "Authorization: Digest username=\"joe\", realm=\"R\", nonce=\"" + nonce + "\", uri=\"/a.txt\", qop=auth, nc=00000001, cnonce=\"c\", response=\"" + response + "\"\r\n");
			assertEquals(password.equals("secret"), answer.startsWith("HTTP/1.0 200 OK"));
		}
	}

	@Test
	public void rangeAndHead() throws Exception {
		int port = start();
		String part = get(port, "/a.txt", "Range: bytes=1-3\r\n");
		// Bytes 1 through 3 of "hello" are "ell", and Content-Range gives the full length, 5.
		assertTrue(part.startsWith("HTTP/1.0 206 Partial Content") && part.contains("Content-Range: bytes 1-3/5\r\n"));
		assertEquals("ell", bodyText(part));
		assertEquals("llo", bodyText(get(port, "/a.txt", "Range: bytes=2-\r\n")));
		// a range past the end gives the whole file
		assertTrue(get(port, "/a.txt", "Range: bytes=9-12\r\n").startsWith("HTTP/1.0 200 OK"));

		// HEAD still declares the full Content-Length but sends no body.
		String head = new String(send(port, "HEAD /a.txt HTTP/1.0\r\n\r\n"), StandardCharsets.UTF_8);
		assertTrue(head.contains("Content-Length: 5\r\n"));
		assertEquals("", bodyText(head));
	}

	@Test
	public void httpsFromAKeystore() throws Exception {
		int port = freePort(), sslPort = freePort();
		// With http=false only the HTTPS listener runs. The keystore path is relative to the
		// working directory.
		startConfig("hosts=h\nh.home=" + home + "\nh.port=" + port + "\nh.http=false\nh.ssl=true\nh.ssl.port=" + sslPort
				+ "\nh.ssl.keystore=target/dyndns.p12\nh.ssl.keystore.pass=changeit\nh.ssl.keystore.keypass=changeit", "https://localhost:" + sslPort + "/");
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://localhost:" + sslPort + "/a.txt").openConnection();
		try (InputStream in = conn.getInputStream()) {
			assertEquals("hello", new String(in.readAllBytes()));
		}
		// The plain port is never bound, so connecting fails.
		try {
			get(port, "/a.txt");
			throw new AssertionError("HTTP served with http=false");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void kwsrcSetsADirectorysOwnSettings() throws Exception {
		// The .kwsrc turns off listing for sub only, and the root keeps the default.
		write(home, "sub/.kwsrc", "dir.index=false");
		int port = start();
		assertTrue(get(port, "/sub/").startsWith("HTTP/1.0 403"));
		assertFalse(get(port, "/sub/s.txt?json").contains(".kwsrc"));
		assertTrue(get(port, "/").startsWith("HTTP/1.0 200"));

		// With kwsrc=false the .kwsrc isn't read, so sub lists again, and isIndexable still keeps
		// the file itself out of the listing.
		port = start("h.kwsrc=false");
		assertFalse(get(port, "/sub/").contains(".kwsrc"));
		assertTrue(get(port, "/sub/").startsWith("HTTP/1.0 200"));
	}

	@Test
	public void accessAndErrorLogsAppendOrOverwrite() throws Exception {
		File access = write(tmp.getRoot(), "logs/access.log", "old\n");
		File error = write(tmp.getRoot(), "logs/error.log", "old\n");
		// The access log keeps its old content by appending, while the error log is overwritten.
		int port = start("log.access=" + access, "log.error=" + error, "log.error.overwrite=true");
		get(port, "/a.txt?x=1");
		get(port, "/none");
		kws.shutdown();

		String accessLog = new String(Files.readAllBytes(access.toPath()));
		assertTrue(accessLog.startsWith("old\n") && accessLog.contains("] [127.0.0.1] GET /a.txt?x=1\n"));
		String errorLog = new String(Files.readAllBytes(error.toPath()));
		// The error log holds exactly one timestamped line, the 404, because overwrite dropped
		// "old".
		assertTrue(errorLog.matches("\\[[^\\]]+\\] 404 - \\[127.0.0.1\\] NOT FOUND: /none\n"));
	}

	@Test
	public void postedFormParametersJoinTheQuery() throws Exception {
		int port = start();
		// The body "json" becomes a parameter named json alongside sort from the query, so the
		// listing comes back as JSON.
		String urlEncoded = new String(send(port, "POST /sub/?sort=1 HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 4\r\n\r\njson"), StandardCharsets.UTF_8);
		assertTrue(urlEncoded.contains("Content-Type: application/json"));

		// A multipart field named xml joins the parameters in the same way and selects the XML
		// listing.
		String form = "--XyZ\r\nContent-Disposition: form-data; name=\"xml\"\r\n\r\n1\r\n--XyZ--\r\n";
		String multipart = new String(send(port, "POST /sub/ HTTP/1.0\r\nContent-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + form.length() + "\r\n\r\n" + form), StandardCharsets.UTF_8);
		assertTrue(multipart.contains("Content-Type: text/xml"));
	}
}
