/*
 * Expands server-side include tags in text read from a Reader and returns the result as an
 * in-memory stream. process scans each line for tags of the form <!--# directive params -->,
 * copies the text around them, and parses each tag's directive name and quoted parameters.
 * Depending on the directive, it writes an included file, a formatted modification date, a size,
 * or escaped server variables; a config tag writes nothing. File paths resolve against the
 * request's home directory. Settings from config tags live in the Config field and affect only
 * later tags, including tags in later process calls on the same object. An unsupported directive
 * or parameter stops processing with IllegalArgumentException.
 */
package org.calnevel.kws;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.calnevel.kws.utils.DateUtils;
import org.calnevel.kws.utils.StringUtils;

public class SSIProcessor {
	// ssi tags
	private static final String SSI_TAG_START = "<!--#";
	private static final String SSI_TAG_END = "-->";
	private static final String SSI_INCLUDE = "include";
	private static final String SSI_FLASTMOD = "flastmod";
	private static final String SSI_FSIZE = "fsize";
	private static final String SSI_CONFIG = "config";
	private static final String SSI_ECHO = "echo";
	private static final String SSI_PRINTENV = "printenv";

	// config directive parameters
	private static final String SSI_CONF_PARAM_ERRMSG = "errmsg";
	private static final String SSI_CONF_PARAM_TIMEFMT = "timefmt";
	private static final String SSI_CONF_PARAM_SIZEFMT = "sizefmt";

	private static final String SSI_PARAM_FILE = "file";
	private static final String SSI_PARAM_VIRTUAL = "virtual";

	/**
	 * Settings shared by every process call on this object; a null field means the built-in
	 * default is used.
	 */
	private final Config config = new Config();

	private class Config {
		String errMessage;
		String timeFormat;
		String sizeFormat;
	}

	public InputStream process(Reader reader, HttpRequest request) throws IOException {
		BufferedReader br = new BufferedReader(reader);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		String line = null;

		// Column where scanning resumes in the current line; it is reset to 0 after each line.
		int nextTagStart = 0;

		while ((line = br.readLine()) != null) {
			System.out.println(line);
			while (nextTagStart < line.length()) {
				int si = line.indexOf(SSI_TAG_START, nextTagStart);
				// The end tag is searched from the start tag onward, so a --> earlier in the line
				// does not pair with a later start; when si is -1 the search starts at
				// nextTagStart.
				int ei = line.indexOf(SSI_TAG_END, Math.max(si, nextTagStart));

				// A tag must open and close on the same line; otherwise the rest of the line is
				// copied as plain text.
				if (si != -1 && ei != -1 && ei > si) {
					bos.write(line.substring(nextTagStart, si).getBytes());

					// For <!--#include file="a.html" --> this gives include file="a.html", whose
					// text before the first space, include, is the directive.
					String ssiLine = line.substring(si + SSI_TAG_START.length(), ei).trim();

					int spacei = ssiLine.indexOf(' ');
					spacei = spacei == -1 ? ssiLine.length() : spacei;

					String directive = ssiLine.substring(0, spacei);

					String param = null, val = null;

					Map<String, String> params = null;

					// printenv takes no parameters and keeps params null; other directives use one
					// map entry as param/val, and with several parameters the HashMap order
					// decides which one.
					if (!directive.equals(SSI_PRINTENV)) {
						params = parseParams(ssiLine);

						param = params.keySet().iterator().next();
						val = params.get(param);
					}

					System.out.println(directive + " : " + param + "=" + val);

					nextTagStart = ei + SSI_TAG_END.length();

					// Built per tag; each value is computed from the request only when it is read.
					ServerVariables vars = new ServerVariables(request);

					if (directive.equals(SSI_INCLUDE)) {
						File f = null;

						// file resolves against the home directory, virtual against the folder of
						// the current URI: home /www, URI /docs/page.shtml and virtual="inc.html"
						// give /www/docs/inc.html.
						if (param.equals(SSI_PARAM_FILE)) {
							f = new File(request.getHomeDir(), val);
						} else if (param.equals(SSI_PARAM_VIRTUAL)) {
							f = new File(new File(request.getHomeDir(), request.getUri()).getParent(), val);
						} else {
							throw new IllegalArgumentException(config.errMessage == null ? "Parameter [" + param + "] not supported with " + directive + " directive." : config.errMessage);
						}

						// A missing include writes nothing, whereas flastmod and fsize write a
						// not-found marker.
						if (f.isFile() && f.exists()) {

							FileInputStream fis = new FileInputStream(f);

							byte[] buff = new byte[2048];
							int res;

							while ((res = fis.read(buff)) != -1) {
								bos.write(buff, 0, res);
							}

							fis.close();
						}
					} else if (directive.equals(SSI_FLASTMOD)) {
						File f = null;

						if (param.equals(SSI_PARAM_FILE)) {
							f = new File(request.getHomeDir(), val);
						} else if (param.equals(SSI_PARAM_VIRTUAL)) {
							f = new File(new File(request.getHomeDir(), request.getUri()).getParent(), val);
						} else {
							throw new IllegalArgumentException(config.errMessage == null ? "Parameter [" + param + "] not supported with " + directive + " directive." : config.errMessage);
						}

						if (f.exists()) {
							// Uses the configured timefmt when set, otherwise
							// DateUtils.DATE_FORMAT.
							bos.write(DateUtils.format(new Date(f.lastModified()), config.timeFormat == null ? DateUtils.DATE_FORMAT : config.timeFormat).getBytes());
						} else {
							bos.write(("FILE[" + val + "] NOT FOUND").getBytes());
						}
					} else if (directive.equals(SSI_FSIZE)) {

						File f = null;

						if (param.equals(SSI_PARAM_FILE)) {
							f = new File(request.getHomeDir(), val);
						} else if (param.equals(SSI_PARAM_VIRTUAL)) {
							f = new File(new File(request.getHomeDir(), request.getUri()).getParent(), val);
						} else {
							throw new IllegalArgumentException(config.errMessage == null ? "Parameter [" + param + "] not supported with " + directive + " directive." : config.errMessage);
						}

						if (f.exists()) {
							// Only the exact value abbrev selects the abbreviated form; any other
							// sizefmt writes the plain count, e.g. 2048 bytes.
							if ("abbrev".equals(config.sizeFormat)) {
								bos.write(StringUtils.abbreviateFileSize(f.length()).getBytes());
							} else {
								bos.write((f.length() + " bytes").getBytes());
							}
						} else {
							bos.write(("FILE[" + val + "] NOT FOUND").getBytes());
						}

					} else if (directive.equals(SSI_PRINTENV)) {

						ByteArrayOutputStream envOut = new ByteArrayOutputStream();
						vars.printAll(envOut);
						// Escaped so that request-derived values such as the query string appear
						// as text rather than markup.
						bos.write(escapeHtml(new String(envOut.toByteArray())).getBytes());

					} else if (directive.equals(SSI_ECHO)) {

						// The name is upper-cased, so var="query_string" reads QUERY_STRING; an
						// unknown name writes an empty string.
						bos.write(escapeHtml(vars.getValue(val.toUpperCase())).getBytes());

					} else if (directive.equals(SSI_CONFIG)) {

						// Applies the chosen pair, then every pair in the tag, so all keys are
						// set; a single unsupported key throws.
						setConfig(param, val);

						Iterator<String> itr = params.keySet().iterator();

						while (itr.hasNext()) {
							String p = itr.next();
							setConfig(p, params.get(p));
						}

					} else {
						throw new IllegalArgumentException(config.errMessage == null ? "Directive " + directive + " not supported." : config.errMessage);
					}

				} else {
					bos.write(line.substring(nextTagStart).getBytes());

					break;
				}
			}
			// readLine strips line terminators, so each input line, the last one included, is
			// written back with one newline.
			bos.write('\n');
			nextTagStart = 0;

		}

		return new ByteArrayInputStream(bos.toByteArray());
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Unknown config keys are rejected rather than ignored.
	 */
	private void setConfig(String param, String val) {
		if (param.equals(SSI_CONF_PARAM_ERRMSG)) {
			config.errMessage = val;
		} else if (param.equals(SSI_CONF_PARAM_SIZEFMT)) {
			config.sizeFormat = val;
		} else if (param.equals(SSI_CONF_PARAM_TIMEFMT)) {
			config.timeFormat = val;
		} else {
			throw new IllegalArgumentException("Config directive does not support [" + param + "] param.");
		}
	}

	private Map<String, String> parseParams(String ssiLine) {
		Map<String, String> params = new HashMap<String, String>();

		try {
			int nextStartIndex = 0;
			while (nextStartIndex < ssiLine.length()) {
				// Each pass reads name="value": the name runs from after the space to "=", and the
				// value from two characters past "=" to the next quote. For include file="a.html",
				// this gives file mapped to a.html. The next start is 12 + 6 + 2 + 1 = 21, just
				// past the closing quote, which ends the loop at that string's length.
				String param = ssiLine.substring(ssiLine.indexOf(" ", nextStartIndex) + 1, ssiLine.indexOf("=", nextStartIndex));
				String val = ssiLine.substring(ssiLine.indexOf("=", nextStartIndex) + 2, ssiLine.indexOf("\"", ssiLine.indexOf("=", nextStartIndex) + 2));
				params.put(param, val);
				nextStartIndex = ssiLine.indexOf("=", nextStartIndex) + val.length() + 2 + 1;
			}
		} catch (Exception e) {
			// Index errors from malformed input, such as a missing quote, become
			// IllegalArgumentException, with errmsg as the message when configured.
			throw new IllegalArgumentException(config.errMessage == null ? "Error while parsing SSI <!--#" + ssiLine + "--> : " + e : config.errMessage);
		}

		return params;
	}
}
