/*
 * Lists the statuses this server sends, each a numeric code with its reason phrase. code feeds the
 * error log, and description feeds the status line.
 */
package org.calnevel.kws;

public enum HttpStatus {
	HTTP_OK(200, "OK"),
	HTTP_PARTIAL_CONTENT(206, "Partial Content"),
	HTTP_UNAUTHORIZED(401, "Unauthorized"),
	HTTP_FORBIDDEN(403, "Forbidden"),
	HTTP_NOT_FOUND(404, "Not Found"),
	HTTP_INTERNAL_ERROR(500, "Internal Server Error");

	private final int code;
	private final String reason;

	HttpStatus(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}

	public int code() {
		return code;
	}

	/**
	 * The code and its reason, as a status line carries them: "200 OK".
	 */
	public String description() {
		return code + " " + reason;
	}
}
