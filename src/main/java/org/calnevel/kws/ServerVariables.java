/*
 * Computes CGI-style variables on demand for one request, drawing on the request itself, its host
 * configuration and the file that the URI names under the home directory. getValue is the single
 * lookup. Known names are derived fresh on each call, any other name falls back to the extraVars
 * map, and a missing result becomes an empty string, so callers never receive null. printAll
 * writes every known variable as a "name : value" line to a stream; SSIProcessor uses it for
 * printenv and uses getValue for echo.
 */
package org.calnevel.kws;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServerVariables {
	public static final String AUTH_TYPE = "AUTH_TYPE";
	public static final String DOCUMENT_ROOT = "DOCUMENT_ROOT";
	public static final String LAST_MODIFIED = "LAST_MODIFIED";
	public static final String PATH_INFO = "PATH_INFO";
	public static final String PATH_TRANSLATED = "PATH_TRANSLATED";
	public static final String QUERY_STRING = "QUERY_STRING";
	public static final String REMOTE_ADDR = "REMOTE_ADDR";
	public static final String REMOTE_HOST = "REMOTE_HOST";
	public static final String REMOTE_USER = "REMOTE_USER";
	public static final String REQUEST_METHOD = "REQUEST_METHOD";
	public static final String SCRIPT_NAME = "SCRIPT_NAME";
	public static final String SERVER_NAME = "SERVER_NAME";
	public static final String SERVER_PORT = "SERVER_PORT";
	public static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";
	public static final String SERVER_SOFTWARE = "SERVER_SOFTWARE";

	/**
	 * Exposed through getExtraVars; its entries are read only for names that match none of the
	 * constants above.
	 */
	private final Map<String, String> extraVars = new HashMap<String, String>();

	private final HttpRequest request;

	public ServerVariables(HttpRequest request) {
		this.request = request;
	}

	public void printAll(OutputStream os) throws IOException {
		StringBuffer buff = new StringBuffer();
		buff.append(AUTH_TYPE + " : " + getValue(AUTH_TYPE) + "\n");
		buff.append(DOCUMENT_ROOT + " : " + getValue(DOCUMENT_ROOT) + "\n");
		buff.append(PATH_INFO + " : " + getValue(PATH_INFO) + "\n");
		buff.append(PATH_TRANSLATED + " : " + getValue(PATH_TRANSLATED) + "\n");
		buff.append(LAST_MODIFIED + " : " + getValue(LAST_MODIFIED) + "\n");
		buff.append(QUERY_STRING + " : " + getValue(QUERY_STRING) + "\n");
		buff.append(REQUEST_METHOD + " : " + getValue(REQUEST_METHOD) + "\n");
		buff.append(REMOTE_ADDR + " : " + getValue(REMOTE_ADDR) + "\n");
		buff.append(REMOTE_HOST + " : " + getValue(REMOTE_HOST) + "\n");
		buff.append(REMOTE_USER + " : " + getValue(REMOTE_USER) + "\n");
		buff.append(SCRIPT_NAME + " : " + getValue(SCRIPT_NAME) + "\n");
		buff.append(SERVER_NAME + " : " + getValue(SERVER_NAME) + "\n");
		buff.append(SERVER_PORT + " : " + getValue(SERVER_PORT) + "\n");
		buff.append(SERVER_PROTOCOL + " : " + getValue(SERVER_PROTOCOL) + "\n");
		buff.append(SERVER_SOFTWARE + " : " + getValue(SERVER_SOFTWARE) + "\n");

		// Written with the platform default charset; the line order is set by the appends above.
		os.write(buff.toString().getBytes());
	}

	public String getValue(String var) {
		String res = null;
		// Resolved on every call, even for names that don't use it; home /www and URI /a/b.shtml
		// give /www/a/b.shtml.
		File curFile = new File(request.getHomeDir(), request.getUri());

		if (var.equals(AUTH_TYPE)) {
			// AUTH_TYPE is reported only when the AUTH setting is exactly true; otherwise the
			// result is empty.
			String auth = request.getServerContext().getConfig().get(HostConfig.Key.AUTH);
			if ("true".equals(auth)) {
				res = request.getServerContext().getConfig().get(HostConfig.Key.AUTH_TYPE);
			}
		} else if (var.equals(DOCUMENT_ROOT)) {
			res = request.getServerContext().getConfig().get(HostConfig.Key.HOME);
		} else if (var.equals(PATH_INFO)) {
			res = request.getUri();
		} else if (var.equals(LAST_MODIFIED)) {
			// File.lastModified returns 0 for a missing file, so the epoch date is shown then.
			res = new Date(curFile.lastModified()).toString();
		} else if (var.equals(PATH_TRANSLATED)) {
			res = curFile.getAbsolutePath();
		} else if (var.equals(QUERY_STRING)) {
			res = request.getQueryString();
		} else if (var.equals(REMOTE_ADDR)) {
			res = request.getRemoteIp();
		} else if (var.equals(REMOTE_HOST)) {
			res = HttpUtils.getRemoteHost(request.getRemoteIp());
		} else if (var.equals(REMOTE_USER)) {
			res = "";
		} else if (var.equals(REQUEST_METHOD)) {
			res = request.getMethod();
		} else if (var.equals(SCRIPT_NAME)) {
			res = curFile.getName();
		} else if (var.equals(SERVER_NAME)) {
			res = request.getServerContext().getConfig().getName();
		} else if (var.equals(SERVER_PORT)) {
			res = request.getServerContext().getConfig().get(HostConfig.Key.PORT);
		} else if (var.equals(SERVER_PROTOCOL)) {
			// Only the exact string false gives HTTP; any other SSL value gives HTTPS.
			if (request.getServerContext().getConfig().get(HostConfig.Key.SSL).equals("false")) {
				res = "HTTP";
			} else {
				res = "HTTPS";
			}
		} else if (var.equals(SERVER_SOFTWARE)) {
			// Formatted as the product name, then " v-", then the version.
			res = Kws.getProductProperty(Kws.ProductProperties.NAME) + " v-" + Kws.getProductProperty(Kws.ProductProperties.VERSION);
		} else {
			res = extraVars.get(var);
		}

		return res == null ? "" : res;
	}

	public Map<String, String> getExtraVars() {
		return extraVars;
	}
}
