/*
 * Keeps two process-wide writers, one for access and one for errors. Until initializeLogs runs,
 * both have no writer and log discards every message. initializeLogs closes the current pair
 * before opening new ones from the root properties. HttpServer reaches them through the static
 * getters from many request threads at once, so log is synchronized and lines don't interleave.
 */
package org.calnevel.kws;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import org.calnevel.esl4j.LogManager;
import org.calnevel.esl4j.Logger;
import org.calnevel.kws.utils.DateUtils;
import org.calnevel.kws.utils.StringUtils;

/**
 * The access and error logs, each a file named in the root config ("log.access", "log.error").
 * A file is appended to unless its "overwrite" setting is true; a log with no file writes nothing.
 */
public class HttpFileLogger {
	private static final Logger logger = LogManager.getLogger(HttpFileLogger.class);

	private static HttpFileLogger accessLog = new HttpFileLogger(null);
	private static HttpFileLogger errorLog = new HttpFileLogger(null);

	private final PrintWriter out;

	private HttpFileLogger(PrintWriter out) {
		this.out = out;
	}

	public static void initializeLogs(Properties root) {
		closeLogs();
		accessLog = open(root.getProperty("log.access"), root.getProperty("log.access.overwrite"));
		errorLog = open(root.getProperty("log.error"), root.getProperty("log.error.overwrite"));
	}

	private static HttpFileLogger open(String file, String overwrite) {
		PrintWriter out = null;
		if (!StringUtils.isEmpty(file)) {
			File f = new File(file).getAbsoluteFile();
			// With the absolute path, a bare file name still has a parent directory, and mkdirs
			// creates any missing directories.
			f.getParentFile().mkdirs();
			try {
				// FileWriter's append flag is the negation of overwrite, so any value but "true"
				// appends. Autoflush makes each println reach the file at once.
				out = new PrintWriter(new FileWriter(f, !"true".equals(overwrite)), true);
			} catch (IOException e) {
				logger.error("Log file [" + file + "] can't be opened: " + e.getMessage());
			}
		}
		// A file that can't be opened still gives a logger, but one without a writer that drops
		// its messages.
		return new HttpFileLogger(out);
	}

	public static HttpFileLogger getAccessLog() {
		return accessLog;
	}

	public static HttpFileLogger getErrorLog() {
		return errorLog;
	}

	public synchronized void log(String msg) {
		if (out != null) {
			out.println("[" + DateUtils.now() + "] " + msg);
		}
	}

	public static void closeLogs() {
		for (HttpFileLogger log : new HttpFileLogger[] { accessLog, errorLog }) {
			if (log.out != null) {
				log.out.close();
			}
		}
	}
}
