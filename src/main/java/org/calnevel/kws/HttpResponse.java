/*
 * Assembles an HTTP/1.0 response. send writes the status line, Date, Content-Type, an optional
 * Content-Length and the added headers in insertion order, then copies the body stream and closes
 * it. The text constructor encodes its string as UTF-8 and uses the byte count as the length. With
 * null data only the headers go out, so a caller can stream its own body to the same output
 * afterwards.
 */
package org.calnevel.kws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.calnevel.kws.utils.DateUtils;

/**
 * A status, a content type, extra headers and a body of a given length (-1: up to the end of the
 * data, or none with null data, for a body the caller writes after the headers).
 */
public class HttpResponse {
	private final HttpStatus status;
	private final String mime;
	private final InputStream data;
	private final long length;
	private final Map<String, String> headers = new LinkedHashMap<>();

	public HttpResponse(HttpStatus status, String mime, String text) {
		this(status, mime, text.getBytes(StandardCharsets.UTF_8));
	}

	private HttpResponse(HttpStatus status, String mime, byte[] body) {
		this(status, mime, new ByteArrayInputStream(body), body.length);
	}

	public HttpResponse(HttpStatus status, String mime, InputStream data, long length) {
		this.status = status;
		this.mime = mime;
		this.data = data;
		this.length = length;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Writes the status line and headers, then the body unless head is true.
	 */
	public void send(OutputStream out, boolean head) throws IOException {
		StringBuilder h = new StringBuilder("HTTP/1.0 " + status.description() + "\r\n");
		h.append("Date: " + DateUtils.nowGmt() + "\r\n");
		h.append("Content-Type: " + mime + "\r\n");
		// A negative length leaves out Content-Length, so the client reads until the connection
		// closes.
		if (length >= 0) {
			h.append("Content-Length: " + length + "\r\n");
		}
		for (Map.Entry<String, String> e : headers.entrySet()) {
			h.append(e.getKey() + ": " + e.getValue() + "\r\n");
		}
		h.append("\r\n");
		out.write(h.toString().getBytes(StandardCharsets.UTF_8));

		if (data != null) {
			try {
				byte[] buff = new byte[8192];
				// left caps the copy: 0 for HEAD, so the stream is only closed; the declared
				// length for a file or range; effectively unlimited for -1. Example: length 3 asks
				// read for at most 3 of the 8192 buffer bytes.
				long left = head ? 0 : length < 0 ? Long.MAX_VALUE : length;
				int res;
				while (left > 0 && (res = data.read(buff, 0, (int) Math.min(buff.length, left))) != -1) {
					out.write(buff, 0, res);
					left -= res;
				}
			} finally {
				data.close();
			}
		}
		out.flush();
	}
}
