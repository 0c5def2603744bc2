/*
 * Answers a request for a directory below a home directory by writing a listing straight to the
 * client stream. The listing is HTML by default, or JSON or XML when that format is both allowed
 * in the config and named as a request parameter. canHandleRequest must run first: only when the
 * path is an existing directory does it store the home directory, request and config that
 * handleRequest later reads. Listing is refused with a 403 response when directory indexing is set
 * to "false". The listing methods write their own status line and body, close the stream and
 * return null, so only the refusal yields a response object.
 */
package org.calnevel.kws.handlers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.calnevel.kws.DirConfig;
import org.calnevel.kws.HostConfig;
import org.calnevel.kws.HttpFileLogger;
import org.calnevel.kws.HttpRequest;
import org.calnevel.kws.HttpResponse;
import org.calnevel.kws.HttpStatus;
import org.calnevel.kws.HttpUtils;
import org.calnevel.kws.Kws;
import org.calnevel.kws.KwsConstants;
import org.calnevel.kws.MimeType;
import org.calnevel.kws.utils.DateUtils;
import org.calnevel.kws.utils.StringUtils;

public class DirectoryIndexRequestHandler implements RequestHandler, KwsConstants {
	/**
	 * These fields carry state from canHandleRequest into handleRequest, and from handleRequest
	 * into the writer methods.
	 */
	private DirConfig config;
	private File homeDir;
	private PrintWriter out;
	private HttpRequest request;

	@Override
	public boolean canHandleRequest(File homeDir, HttpRequest request,
			DirConfig config) {
		boolean handle = false;
		// The request URI is resolved relative to the home directory.
		File f = new File(homeDir, request.getUri());
		if (f.exists() && f.isDirectory()) {
			handle = true;
			// Fields are set only on a true result, so a false result leaves values from any
			// earlier request in place.
			this.homeDir = homeDir;
			this.request = request;
			this.config = config;
		}

		return handle;
	}

	@Override
	public HttpResponse handleRequest(OutputStream out) throws IOException {
		HttpResponse response = null;
		// The directory check is repeated here; if the path is no longer a directory, nothing is
		// written and null is returned.
		File f = new File(homeDir, request.getUri());

		if (f.exists() && f.isDirectory()) {
			// Only the exact string "false" disables listing; any other value, or none, allows it.
			if ("false".equals(config.get(HostConfig.Key.DIR_INDEX))) {
				String msg = "["+request.getRemoteIp()+"] FORBIDDEN: No directory listing.";
				HttpFileLogger.getErrorLog().log(HttpStatus.HTTP_FORBIDDEN.code()+" - "+msg);
				response = new HttpResponse(HttpStatus.HTTP_FORBIDDEN, MimeType.MIME_PLAINTEXT, msg);
			} else {
				// PrintWriter(OutputStream) encodes with the platform default charset.
				this.out = new PrintWriter(out);
				response = serveDirectoryListing();
			}
		}

		return response;
	}

	/**
	 * This writes the status line, content type and blank line. There is no Content-Length, so
	 * under HTTP/1.0 the body ends when the stream is closed.
	 */
	private void sendHeader(String mime) {
		out.print("HTTP/1.0 " + HttpStatus.HTTP_OK.description() + " \r\n");
		out.print("Content-Type: " + mime + "\r\n");
		out.print("\r\n");
		out.flush();
	}

	private HttpResponse serveDirectoryListingAsJson(File directory, String uri) throws IOException {
		// list() gives bare names, or null on an I/O error, in which case the entry array is left
		// out.
		String[] files = directory.list();
		sendHeader(MimeType.MIME_JSON);
		write("{\"index\": {\"path\": \"" + HttpUtils.encodeUri(uri) + "\"");

		// Up one level
		if (uri.length() > 1) {
			String u = uri.substring(0, uri.length() - 1);
			int slash = u.lastIndexOf('/');
			if (slash >= 0 && slash < u.length()) {
				write(",\"parent\": \""
						+ HttpUtils.encodeUri(uri.substring(0, slash + 1))
						+ "\"");
			}
		}

		if("true".equals(config.get(HostConfig.Key.DIR_DOWNLOAD))){
			write(",\"download\": \"true\"");
		}

		if (files != null) {
			write(",\"entry\": [");
			StringBuffer msg = new StringBuffer();
			for (int i = 0; i < files.length; ++i) {
				// Names the config marks as not indexable are skipped before any entry is built.
				if(config.isIndexable(files[i])){
					msg.append("{");
					File curFile = new File(directory, files[i]);
					boolean dir = curFile.isDirectory();
					if (dir) {
						msg.append("\"type\": \"dir\"");
						// The trailing slash marks directories in both name and path; the array
						// slot is reused only within this iteration.
						files[i] = files[i] + "/";
					}else{
						msg.append("\"type\": \"file\"");
					}
					
					msg.append(",\"name\": \"" + HttpUtils.encodeUri(files[i]) + "\"");
					msg.append(",\"path\": \"" + HttpUtils.encodeUri(uri + files[i]) + "\"");
					msg.append(",\"description\": \"\"");
					// File.lastModified() returns 0 for a file that vanished after listing.
					msg.append(",\"lastModified\": \"" + DateUtils.format(new Date(curFile.lastModified())) + "\"");
					if (curFile.isFile()) {
						long len = curFile.length();
						msg.append(",\"size\": \"");
						msg.append(StringUtils.abbreviateFileSize(len));
						msg.append("\"");
					}
					msg.append("}");
					// Every entry gets a trailing comma, and the last one is removed below.
					msg.append(",");
				}
			}
			
			// If no entry passed the filter, the buffer is empty and the output is "[]".
			if(msg.length()>0){
				msg.deleteCharAt(msg.length() - 1);
			}
			
			write(msg.toString() + "]");
		}
		write("}}");
		// Closing the writer closes the client stream, which ends the response.
		out.close();
		return null;
	}
	
	private HttpResponse serveDirectoryListingAsXml(File directory, String uri) throws UnsupportedEncodingException {
		String[] files = directory.list();
		sendHeader(MimeType.MIME_XML);
		write("<?xml version=\"1.0\" ?> <index><path>" + HttpUtils.encodeUri(uri) + "</path>");

		// Up one level
		if (uri.length() > 1) {
			String u = uri.substring(0, uri.length() - 1);
			int slash = u.lastIndexOf('/');
			if (slash >= 0 && slash < u.length()) {
				write("<parent>"
						+ HttpUtils.encodeUri(uri.substring(0, slash + 1))
						+ "</parent>");
			}
		}

		if("true".equals(config.get(HostConfig.Key.DIR_DOWNLOAD))){
			write("<download>true</download>");
		}

		if (files != null) {
			for (int i = 0; i < files.length; ++i) {
				if(config.isIndexable(files[i])){
					// Each entry is built in its own buffer and written at once, so no separators
					// need trimming.
					StringBuffer msg = new StringBuffer();
					msg.append("<entry>");
					File curFile = new File(directory, files[i]);
					boolean dir = curFile.isDirectory();
					if (dir) {
						msg.append("<type>dir</type>");
						files[i] = files[i] + "/";
					}else{
						msg.append("<type>file</type>");
					}
					
					msg.append("<name>" + HttpUtils.encodeUri(files[i]) + "</name>");
					msg.append("<path>" + HttpUtils.encodeUri(uri + files[i]) + "</path>");
					msg.append("<description></description>");
					msg.append("<lastModified>" + DateUtils.format(new Date(curFile.lastModified())) + "</lastModified>");
					if (curFile.isFile()) {
						long len = curFile.length();
						msg.append("<size>");
						msg.append(StringUtils.abbreviateFileSize(len));
						msg.append("</size>");
					}
					msg.append("</entry>");
					write(msg.toString());
				}
			}
		}
		write("</index>");
		out.close();
		return null;
	}

	private HttpResponse serveDirectoryListing() throws IOException {
		String uri = request.getUri();
		final Map<String, String> params = request.getParams();
		
		File directory = new File(homeDir, uri);
		
		final Set<String> formats = new HashSet<String>();
		// The configured format list is split on commas and whitespace, e.g. "json, xml" gives
		// {"json","xml"}. The setting must be present, or split fails on null.
		formats.addAll(Arrays.asList(config.get(HostConfig.Key.DIR_INDEX_FORMAT).split("[,\\s]+")));
		
		// JSON is tried first, so it wins when both formats are allowed and both parameters are
		// given. A parameter only needs to be present; its value is ignored.
		if(formats.contains(JSON) && params.containsKey(JSON)){
			return serveDirectoryListingAsJson(directory, uri);
		}else if(formats.contains(XML) && params.containsKey(XML)){
			return serveDirectoryListingAsXml(directory, uri);
		}

		// The HTML header is sent only after the format choice, since the JSON and XML writers
		// send their own.
		sendHeader(MimeType.MIME_HTML);

		File[] files = directory.listFiles();

		write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\"> ");
		write("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style type=\"text/css\" media=\"screen\"> body { background: #fff; color: #000; }a:link, a:visited { color: blue; background: transparent; }table { font-family: monospace; border: none; width: 80%; border-collapse: collapse; }td, th { width: 20%; vertical-align: top; padding-top: 0.3em; padding-bottom: 0.3em; }th { font-weight: bold; text-align: left; }.small {font-size: 0.8em}</style>");
		// Text content is HTML-escaped, while href values are URI-encoded.
		write("<title>Directory Listing</title></head><body><h1>Index of "+escapeHtml(uri)+"</h1><p></p>");
		write("<table summary=\"Directory listing of " + HttpUtils.encodeUri(uri) + "\">");
		// These column links reload the page with sort=1 (name) or sort=2 (last modified).
		write("<tr><th scope=\"col\"><a href=\""
				+ HttpUtils.encodeUri(uri) + "?sort=1\">Name</a></th>" +
						"<th scope=\"col\"><a href=\""
				+ HttpUtils.encodeUri(uri) + "?sort=2\">Last Modified</a></th>" +
						"<th scope=\"col\">Size</th>" +
						"<th scope=\"col\">Description</th>" +
						"</tr>");

		write("<tr><td colspan=\"4\"><hr/></td></tr>");

		// Up one level
		if (uri.length() > 1) {
			String u = uri.substring(0, uri.length() - 1);
			int slash = u.lastIndexOf('/');
			if (slash >= 0 && slash < u.length()) {
				write("<tr><td colspan=\"4\"><a href=\""
						+ HttpUtils.encodeUri(uri.substring(0, slash + 1))
						+ "\" title=\"Parent Directory\">Parent Directory</a></td></tr>");
			}
		}

		// Sorting of files
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				// The default-locale Collator orders names by language rules rather than by raw
				// character codes.
				private final Collator c = Collator.getInstance();

				@Override
				public int compare(File file1, File file2) {
					// The parameter is parsed on every comparison. If it is missing or not
					// numeric, parseInt throws and the default of 1 stays, so any value other than
					// 2 sorts by name.
					int sort = 1;
					try{
						sort = Integer.parseInt(params.get("sort"));
					}catch(Exception e){}
					
					int i1;
					switch(sort){
					case 2: // Last modified, ascending
						// Long.compare avoids the overflow that subtracting two timestamps could
						// cause.
						i1 = Long.compare(file1.lastModified(), file2.lastModified());
						break;
					default: // Name, ascending
						i1 = c.compare(file1.getName(),file2.getName());
						break;
					}
					return i1;
				}
			});
		}
		
		if (files != null) {
			for (int i = 0; i < files.length; ++i) {
				// Filtering happens after sorting, so hidden names still take part in the sort but
				// are never written.
				if(config.isIndexable(files[i].getName())){
					
					StringBuffer msg = new StringBuffer();
					msg.append("<tr><td>");
					File curFile = files[i];
					boolean dir = curFile.isDirectory();
					if (dir) {
						msg.append("<b>");
					}

					String format = "";
					// The gzip link is offered only for non-directories when compression is
					// "true". For "a.txt" in "/d/", it points to the encoded "/d/a.txt" with GZIP
					// as the query.
					if (!dir && "true".equals(config.get(HostConfig.Key.FILE_COMPRESSION))) {
						format = " <span class=\"small\">(<a href=\""
                        + HttpUtils.encodeUri(uri + curFile.getName()) + "?" + GZIP + "\">gzip</a>)</span>";
					}

					// For directories, the slash is added after encoding, so it is kept literally
					// in the href.
					msg.append("<a href=\""
							+ HttpUtils.encodeUri(uri + curFile.getName())
							+ (dir ? "/" : "") + "\">" + escapeHtml(curFile.getName())
							+ (dir ? "/" : "") + "</a>"+format);

					if (dir) {
						msg.append("</b>");
					}

					msg.append("</td>");

					msg.append("<td>"
							+ DateUtils.format(new Date(curFile.lastModified()))
							+ "</td>");

					if (curFile.isFile()) {
						long len = curFile.length();
						msg.append("<td>");
						msg.append(StringUtils.abbreviateFileSize(len));
						msg.append("</td>");
					} else {
						// Directories get a non-breaking space so the row keeps four cells.
						msg.append("<td>&nbsp;</td>");
					}
					
					msg.append("<td>-</td>");

					msg.append("</tr>");
					write(msg.toString());
				}
			}
		}

		// Download complete directory
		if ("true".equals(config.get(HostConfig.Key.DIR_DOWNLOAD))) {
			// Each archive link is the directory URI followed by the archive constant as its query
			// string.
			write("<tr>"
					+ "<td colspan=\"4\"><hr/></td></tr>"
					+ "<tr><td colspan=\"4\">Download directory <a href=\""
					+ escapeHtml(uri)
					+ "?"
					+ TAR
					+ "\">"
					+ TAR
					+ "</a>"
					+ " | <a href=\""
					+ escapeHtml(uri)
					+ "?"
					+ TGZ
					+ "\">"
					+ TGZ
					+ "</a>"
					+ " | <a href=\""
					+ escapeHtml(uri)
					+ "?"
					+ ZIP
					+ "\">"
					+ ZIP + "</a></td></tr>");
		}

		write("<tr><td colspan=\"4\"><hr/></td></tr></table>");

		// The footer appears only when a product name property is set.
		if (Kws.getProductProperty(Kws.ProductProperties.NAME) != null) {
			write("<address>"
					+ Kws.getProductProperty(Kws.ProductProperties.NAME)
					+ " "
					+ Kws.getProductProperty(Kws.ProductProperties.VERSION)
					+ " - "
					+ Kws.getProductProperty(Kws.ProductProperties.COPYRIGHT)
					+ "</address>");
		}
		
		write("<p><a href=\"http://validator.w3.org/check?uri=referer\"><img src=\"http://www.w3.org/Icons/valid-xhtml10\"  alt=\"Valid XHTML 1.0 Strict\" height=\"31\" width=\"88\" style=\"border:none;\" /></a> </p>"
				+ "</body></html>");
		// Closing the stream here ends the HTML response.
		out.close();
		
		return null;
	}

	// Escapes markup characters so names and paths are shown as text
	private static String escapeHtml(String s) {
		// A null input is passed through unchanged rather than failing.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); ++i) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			// The apostrophe uses a numeric reference, which works in both HTML and XML.
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Each piece is flushed at once so the client receives output as it is built.
	 */
	private void write(String msg) {
		out.print(msg);
		out.flush();
	}
}
