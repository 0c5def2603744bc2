/*
 * Parses one request from the connection as the object is built. The request line gives the
 * method, the decoded path and the raw query. Header lines are then read up to the blank line, and
 * finally a POST body is consumed. Query parameters enter params first, so a form field with the
 * same name replaces one from the query. The stream must start at the request line, and IOUtils
 * reads line by line without reading ahead, so the body bytes are still there for the POST step.
 */
package org.calnevel.kws;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.calnevel.kws.utils.IOUtils;
import org.calnevel.kws.utils.StringUtils;

/**
 * One request read from a connection: the request line, the headers (names in lower case) and, for
 * a POST, the form's parameters, which join those of the query.
 */
public class HttpRequest implements KwsConstants {
	private final String method;
	private String uri;
	private String queryString;
	private final Map<String, String> params = new HashMap<>();
	private final Map<String, String> headers = new HashMap<>();
	private final String remoteIp;
	private final File homeDir;
	private final ServerContext serverContext;

	public HttpRequest(InputStream in, String remoteIp, File homeDir, ServerContext serverContext) throws Exception {
		this.remoteIp = remoteIp;
		this.homeDir = homeDir;
		this.serverContext = serverContext;

		String[] line = IOUtils.readLine(in).split(" ");
		method = line[0];
		int q = line[1].indexOf('?');
		// Only the path is URL-decoded here. The query string is kept raw for getQueryString and
		// decoded separately into params.
		uri = URLDecoder.decode(q < 0 ? line[1] : line[1].substring(0, q), UTF_8);
		if (q >= 0) {
			queryString = line[1].substring(q + 1);
			params.putAll(HttpUtils.decodeParams(queryString));
		}
		// A directory's path ends in "/", as the listing's links expect.
		if (!uri.endsWith("/") && new File(homeDir, uri).isDirectory()) {
			// Example: "/sub" naming a directory under home becomes "/sub/".
			uri += "/";
		}

		for (String h = IOUtils.readLine(in); h.length() > 0; h = IOUtils.readLine(in)) {
			int colon = h.indexOf(':');
			// Names are stored lower-cased, so lookups match only lower-case names. A repeated
			// header keeps its last value.
			headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
		}

		if (HTTP_POST.equals(method)) {
			String type = getHeader(HEADER_CONTENT_TYPE);
			if (type != null && type.startsWith(HEADER_CT_MULTIPART_FORM_DATA)) {
				// Takes everything after "boundary=", which is 9 characters long, with surrounding
				// quotes trimmed. Example: boundary="XyZ" gives XyZ.
				String boundary = StringUtils.trim(type.substring(type.indexOf("boundary=") + 9), '"');
				for (MultipartItem item : new MultipartParser().parse(in, boundary)) {
					// File parts are parsed but never become parameters.
					if (!item.isFileItem()) {
						params.put(item.getName(), item.getValue());
					}
				}
			} else {
				// A missing Content-Length gives an empty body. readFully waits for that many
				// bytes and fails if the stream ends first or the socket timeout passes.
				byte[] body = new byte[StringUtils.toInt(getHeader(HEADER_CONTENT_LENGTH), 0)];
				new DataInputStream(in).readFully(body);
				params.putAll(HttpUtils.decodeParams(new String(body, UTF_8)));
			}
		}
	}

	public String getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}

	public String getQueryString() {
		return queryString;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public File getHomeDir() {
		return homeDir;
	}

	public ServerContext getServerContext() {
		return serverContext;
	}
}
