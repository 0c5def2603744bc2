/*
 * Maps file extensions to MIME types through one shared static Properties table, where each value
 * is a comma-separated list of types with the preferred type first. initialize fills the table
 * from a classpath resource. loadExternal then merges entries from a file on disk, so calling it
 * after initialize lets external entries replace bundled ones. Lookups go through the instance
 * from getInstance: getMimeTypes and getMimeType go from extension to type, and getExtensions goes
 * from type back to extensions.
 */
package org.calnevel.kws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.calnevel.esl4j.LogManager;
import org.calnevel.esl4j.Logger;

public class MimeType {
	public static final String MIME_PLAINTEXT = "text/plain";
	public static final String MIME_HTML = "text/html";
	public static final String MIME_CSS = "text/css";
	public static final String MIME_XML = "text/xml";
	public static final String MIME_GZIP = "application/gzip";
	public static final String MIME_TGZ = "application/x-compressed";
	public static final String MIME_TAR = "application/x-tar";
	public static final String MIME_ZIP = "application/zip";
	public static final String MIME_M3U = "audio/x-mpequrl";
	public static final String MIME_JSON = "application/json";	
	public static final String MIME_DEFAULT_BINARY = "application/octet-stream";

	/**
	 * Shared by every caller and every instance; keys are extensions as written in the properties
	 * files.
	 */
	protected static Properties mimeTypesBundle = new Properties();

	public static void initialize() {
		try {
			// Read errors are only printed, and the table keeps whatever it held before.
			mimeTypesBundle.load(MimeType.class.getClassLoader().getResourceAsStream("org/calnevel/kws/mimetypes.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static final MimeType instance = new MimeType();
	private static final Logger logger = LogManager.getLogger(MimeType.class);

	/**
	 * The lookup methods are instance methods but read only the static table, so every instance
	 * sees the same data.
	 */
	public static MimeType getInstance() {
		return instance;
	}

	public static void loadExternal(String external) {
		Properties props = new Properties();

		File mimeFile = new File(external);

		// A missing file is only warned about and leaves props empty, so the putAll below then
		// changes nothing.
		if (mimeFile.exists() && mimeFile.isFile()) {

			try (FileInputStream in = new FileInputStream(external)) {
				props.load(in);
			} catch (IOException e) {
				logger.error(e);
			}
		} else {
			logger.warn("mime file [" + external + "] not found.");
		}

		Enumeration<?> names = props.propertyNames();

		logger.debug("External mimes: " + props.size());

		while (names.hasMoreElements()) {
			String propName = (String) names.nextElement();
			logger.debug(propName + ":" + props.get(propName));
		}

		// putAll overwrites existing keys, so an external entry for an extension replaces the
		// bundled one.
		mimeTypesBundle.putAll(props);
	}

	public String[] getMimeTypes(String ext) {
		String[] types = { MIME_DEFAULT_BINARY };

		try {
			// getProperty returns null for an unknown key, so split throws and the catch keeps the
			// default; a value such as "text/html,text/plain" yields two entries, with spaces
			// around commas kept.
			types = mimeTypesBundle.getProperty(ext).split(",");
		} catch (Throwable e) {
			// unknown extension: fall back to the default binary type
		}
		return types;
	}

	public String getMimeType(String ext) {
		// Returns the first listed type, e.g. text/html for "text/html,text/plain".
		return getMimeTypes(ext)[0];
	}

	public String[] getExtensions(String mime) {
		List<String> exts = new ArrayList<String>();

		Enumeration<Object> keys = mimeTypesBundle.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String[] mimeTypes = getMimeTypes(key);
			for (String m : mimeTypes) {
				// The match ignores case but not surrounding spaces, and any entry in the list
				// counts, not only the first; the table's enumeration order decides the order of
				// the result.
				if (m.toLowerCase().equals(mime.toLowerCase())) {
					exts.add(key);
					break;
				}
			}
		}

		return exts.toArray(new String[exts.size()]);
	}

}
