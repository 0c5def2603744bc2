/*
 * Runs one host's listener on its own thread. run opens the server socket, resolves home, and
 * hands each accepted socket to a fixed pool, where serve parses the request, logs it, writes the
 * response and closes the socket. respond tries its cases in order: authentication, directory
 * archive, welcome file or listing, 404, gzip download, server-side includes, and finally the file
 * itself with an optional single byte range. shutdown clears running and closes the socket, which
 * makes the blocked accept throw and ends run.
 */
package org.calnevel.kws;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

import org.calnevel.esl4j.LogManager;
import org.calnevel.esl4j.Logger;
import org.calnevel.jtar.TarOutputStream;
import org.calnevel.kws.HostConfig.Key;
import org.calnevel.kws.handlers.DirectoryIndexRequestHandler;
import org.calnevel.kws.handlers.RequestHandler;
import org.calnevel.kws.utils.Archiver;
import org.calnevel.kws.utils.Base64;
import org.calnevel.kws.utils.Crypto;
import org.calnevel.kws.utils.StringUtils;

/**
 * Serves one host over HTTP: each accepted connection carries one request, handled on a pool of
 * request.pool threads, and is closed after the response.
 */
public class HttpServer extends Thread implements KwsConstants {
	private static final Logger logger = LogManager.getLogger(HttpServer.class);
	/**
	 * Only "bytes=first-last" or the open-ended "bytes=first-" matches. Multiple ranges and suffix
	 * forms such as "bytes=-5" fall through to the whole file.
	 */
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	/**
	 * Group 2 holds a quoted value and group 3 a bare token, as in qop=auth or nc=00000001.
	 */
	private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	protected final HostConfig config;
	protected int port;
	protected ServerSocket serverSocket;
	private volatile boolean running = true;
	/**
	 * There is one nonce per server object. It goes out in every digest challenge and must come
	 * back unchanged.
	 */
	private final String nonce = Crypto.digest(Crypto.MD5, UUID.randomUUID().toString());

	public HttpServer(HostConfig config) {
		this.config = config;
		this.port = StringUtils.toInt(config.get(Key.PORT), Integer.parseInt(Key.PORT.defaultValue()));
	}

	/**
	 * The backlog is 10. A null bind address listens on all local addresses.
	 */
	protected void initializeServer() throws Exception {
		serverSocket = new ServerSocket(port, 10, bindAddress());
	}

	/**
	 * The address of the bind setting, or null where it is empty.
	 */
	protected InetAddress bindAddress() throws UnknownHostException {
		return !StringUtils.isEmpty(config.get(Key.BIND)) ? InetAddress.getByName(config.get(Key.BIND)) : null;
	}

	@Override
	public void run() {
		ExecutorService pool = Executors.newFixedThreadPool(StringUtils.toInt(config.get(Key.REQUEST_POOL), 10));
		try {
			initializeServer();
			final File home = new File(config.get(Key.HOME)).getCanonicalFile();
			final ServerContext context = new ServerContext(config);
			String ip = HttpUtils.getLocalIp();
			context.setServerIp(ip != null ? ip : "localhost");
			logger.info("Serving " + home + " at " + (this instanceof HttpsServer ? "https" : "http") + "://" + context.getServerIp() + ":" + port + "/");

			while (running) {
				final Socket socket = serverSocket.accept();
				// Set before the hand-off, so a client that stalls while sending makes the read
				// throw after request.timeout milliseconds instead of holding a pool thread.
				socket.setSoTimeout(StringUtils.toInt(config.get(Key.REQUEST_TIMEOUT), 15000));
				pool.execute(new Runnable() {
					public void run() {
						serve(socket, home, context);
					}
				});
			}
		} catch (Exception e) {
			// Once shutdown has cleared running, the exception from the closed socket is expected
			// and isn't logged.
			if (running) {
				logger.error("Server on port " + port + " failed: " + e);
			}
		} finally {
			// shutdownNow interrupts requests still running. Calling shutdown here also closes the
			// socket when run ended on an error.
			pool.shutdownNow();
			shutdown();
		}
	}

	/**
	 * Closes the server socket, which ends run.
	 */
	public void shutdown() {
		running = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private void serve(Socket socket, File home, ServerContext context) {
		try {
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			HttpRequest request = new HttpRequest(new BufferedInputStream(socket.getInputStream()), socket.getInetAddress().getHostAddress(), home, context);
			HttpFileLogger.getAccessLog().log("[" + request.getRemoteIp() + "] " + request.getMethod() + " " + request.getUri() + (request.getQueryString() != null ? "?" + request.getQueryString() : ""));

			HttpResponse response = respond(request, home, out);
			if (response != null) {
				// A null response means respond has already written everything itself, as download
				// does.
				response.send(out, HTTP_HEAD.equals(request.getMethod()));
			}
		} catch (Exception e) {
			logger.error("Request from " + socket.getInetAddress().getHostAddress() + " failed: " + e);
			HttpFileLogger.getErrorLog().log("[" + socket.getInetAddress().getHostAddress() + "] " + e);
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Gives the response to send, or null where the body was written to out already.
	 */
	private HttpResponse respond(HttpRequest request, File home, OutputStream out) throws Exception {
		File f = new File(home, request.getUri());
		// Settings come from the requested directory, or from a file's parent directory, so a
		// .kwsrc also covers the files beside it.
		DirConfig dirConfig = new DirConfig(config, f.isDirectory() ? f : f.getParentFile());
		Map<String, String> params = request.getParams();
		boolean head = HTTP_HEAD.equals(request.getMethod());

		// This check runs before the existence check, so a client without credentials gets 401
		// even for a missing path.
		if ("true".equals(dirConfig.get(Key.AUTH)) && !authorized(request, dirConfig)) {
			HttpResponse response = error(HttpStatus.HTTP_UNAUTHORIZED, "[" + request.getRemoteIp() + "] UNAUTHORIZED: " + request.getUri());
			String realm = dirConfig.get(Key.AUTH_REALM);
			response.addHeader("WWW-Authenticate", "digest".equals(dirConfig.get(Key.AUTH_TYPE)) ? "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + nonce + "\"" : "Basic realm=\"" + realm + "\"");
			return response;
		}

		if (f.isDirectory()) {
			// Only the first of tar, tgz and zip present counts, in that order. Without
			// dir.download the parameter is ignored and the welcome file or listing is served.
			String format = params.containsKey(TAR) ? TAR : params.containsKey(TGZ) ? TGZ : params.containsKey(ZIP) ? ZIP : null;
			if (format != null && "true".equals(dirConfig.get(Key.DIR_DOWNLOAD))) {
				return download(out, f.getCanonicalFile(), format, dirConfig.get(Key.DIR_INDEX_PATTERN), head);
			}

			File welcome = new File(f, dirConfig.get(Key.DIR_WELCOME));
			if (!welcome.isFile()) {
				RequestHandler handler = new DirectoryIndexRequestHandler();
				// A null result here means serve sends nothing more.
				return handler.canHandleRequest(home, request, dirConfig) ? handler.handleRequest(out) : null;
			}
			f = welcome;
		}

		if (!f.isFile()) {
			return error(HttpStatus.HTTP_NOT_FOUND, "[" + request.getRemoteIp() + "] NOT FOUND: " + request.getUri());
		}

		String name = f.getName();
		// gzip is honoured only with file.compression on; otherwise the plain file is served.
		if (params.containsKey(GZIP) && "true".equals(dirConfig.get(Key.FILE_COMPRESSION))) {
			return download(out, f, GZIP, null, head);
		}

		// The expanded page has no known length, so it is sent up to its end. An
		// IllegalArgumentException from the processor becomes a 500 carrying its message.
		if ((name.endsWith(".shtml") || name.endsWith(".shtm")) && "true".equals(dirConfig.get(Key.SSI))) {
			try (FileReader reader = new FileReader(f)) {
				return new HttpResponse(HttpStatus.HTTP_OK, MimeType.MIME_HTML, new SSIProcessor().process(reader, request), -1);
			} catch (IllegalArgumentException e) {
				return error(HttpStatus.HTTP_INTERNAL_ERROR, e.getMessage());
			}
		}

		// The type is looked up by the text after the last dot, lower-cased. A name without a dot
		// uses the whole name, since lastIndexOf gives -1 and the substring starts at 0.
		String mime = "true".equals(dirConfig.get(Key.MIME)) ? MimeType.getInstance().getMimeType(name.substring(name.lastIndexOf('.') + 1).toLowerCase()) : MimeType.MIME_DEFAULT_BINARY;
		// end is inclusive. An empty file gives end -1 and a length of 0.
		long length = f.length(), start = 0, end = length - 1;
		boolean partial = false;
		// String.valueOf turns a missing header into "null", which never matches, so no Range
		// means the whole file.
		Matcher range = RANGE.matcher(String.valueOf(request.getHeader(HEADER_RANGE)));
		if (range.matches()) {
			long first = Long.parseLong(range.group(1));
			// Example with a 5-byte file: "bytes=1-3" gives bytes 1 to 3 with Content-Range "bytes
			// 1-3/5". "bytes=2-" gives 2 to 4. "bytes=9-12" clamps last to 4, which is below 9, so
			// the whole file goes out with 200.
			long last = range.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(range.group(2)));
			// A range that holds no byte of the file gives the whole file.
			partial = first <= last;
			if (partial) {
				start = first;
				end = last;
			}
		}

		InputStream in = new FileInputStream(f);
		in.skip(start);
		HttpResponse response = new HttpResponse(partial ? HttpStatus.HTTP_PARTIAL_CONTENT : HttpStatus.HTTP_OK, mime, in, end - start + 1);
		if (partial) {
			response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		return response;
	}

	/**
	 * Sends a directory as a tar, tgz or zip archive, or a file gzip-compressed, as an attachment
	 * named after it.
	 */
	private HttpResponse download(OutputStream out, File f, String format, String pattern, boolean head) throws Exception {
		String mime = ZIP.equals(format) ? MimeType.MIME_ZIP : TGZ.equals(format) ? MimeType.MIME_TGZ : TAR.equals(format) ? MimeType.MIME_TAR : MimeType.MIME_GZIP;
		// Null data and length -1 make send write only the headers. The archive then streams onto
		// the same output with no Content-Length and ends when the connection closes.
		HttpResponse response = new HttpResponse(HttpStatus.HTTP_OK, mime, null, -1);
		// Example: directory sub with tgz gives "sub.tgz"; file a.txt with gzip gives "a.txt.gz".
		response.addHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + (GZIP.equals(format) ? ".gz" : "." + format) + "\"");
		response.send(out, head);

		if (!head) {
			if (ZIP.equals(format)) {
				ZipOutputStream zos = new ZipOutputStream(out);
				Archiver.zip(null, f, pattern, zos);
				zos.close();
			} else if (GZIP.equals(format)) {
				GZIPOutputStream gos = new GZIPOutputStream(out);
				Archiver.gzip(f, gos);
				gos.close();
			} else {
				// For tgz the tar writer writes into a gzip stream; for tar it writes straight to
				// out.
				TarOutputStream tos = new TarOutputStream(TGZ.equals(format) ? new GZIPOutputStream(out) : out);
				Archiver.tar(null, f, pattern, tos);
				tos.close();
			}
		}
		return null;
	}

	/**
	 * Basic: the user is one of auth.users and the password its auth.password.<user>. Digest (MD5,
	 * qop auth or none): the response is the one that user's password gives with this server's
	 * nonce.
	 */
	private boolean authorized(HttpRequest request, DirConfig config) {
		String auth = request.getHeader(HTTP_AUTHORIZATION);
		// Passwords are looked up per user under "auth.password.<user>", and an absent one reads
		// as "".
		List<String> users = Arrays.asList(config.get(Key.AUTH_USERS).split(","));
		String prefix = Key.AUTH_PASSWORD.value() + ".";

		if (auth == null) {
			return false;
		} else if ("digest".equals(config.get(Key.AUTH_TYPE))) {
			Map<String, String> d = new HashMap<>();
			Matcher m = DIGEST_PARAM.matcher(auth);
			while (m.find()) {
				// A parameter that appears twice keeps its last value.
				d.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
			}
			String user = d.get("username");
			// HA1 is MD5 of user:realm:password, for example of "joe:R:secret". HA2 is MD5 of
			// method:uri, using the uri the client sent, for example of "GET:/a.txt".
			String ha1 = Crypto.digest(Crypto.MD5, user + ":" + config.get(Key.AUTH_REALM) + ":" + config.get(prefix + user));
			String ha2 = Crypto.digest(Crypto.MD5, request.getMethod() + ":" + d.get("uri"));
			// With qop, the hashed text is HA1:nonce:nc:cnonce:qop:HA2, for example
			// HA1:nonce:00000001:c:auth:HA2. Without qop it is HA1:nonce:HA2.
			String qop = d.containsKey("qop") ? d.get("nc") + ":" + d.get("cnonce") + ":" + d.get("qop") + ":" : "";
			// The scheme, a listed user, this server's own nonce and a matching response are all
			// required.
			return auth.startsWith("Digest ") && users.contains(user) && nonce.equals(d.get("nonce")) && Crypto.digest(Crypto.MD5, ha1 + ":" + nonce + ":" + qop + ha2).equals(d.get("response"));
		} else if (auth.startsWith("Basic ")) {
			// Dropping the 6 characters of "Basic " leaves the encoded part. The decoded text
			// splits at its first colon only, so a password may itself contain colons.
			String[] credentials = Base64.decode(auth.substring(6)).split(":", 2);
			return credentials.length == 2 && users.contains(credentials[0]) && credentials[1].equals(config.get(prefix + credentials[0]));
		}
		return false;
	}

	private HttpResponse error(HttpStatus status, String msg) {
		HttpFileLogger.getErrorLog().log(status.code() + " - " + msg);
		return new HttpResponse(status, MimeType.MIME_PLAINTEXT, msg);
	}
}
