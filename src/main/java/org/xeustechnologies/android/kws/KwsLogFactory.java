/*
 * Supplies esl4j loggers that write to the Android log, a shared in-memory buffer, registered UI
 * Handlers and, optionally, a size-rotated file under external storage. initialize sets the static
 * level, file flag and size limit, clears the buffer and, when file logging is on, moves the
 * previous log aside. Every KwsLogger reads these statics, so initialize should run before logging
 * starts. Only the plain-message forms of debug, error, info and verbose produce output; the other
 * methods do nothing.
 */
package org.xeustechnologies.android.kws;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.calnevel.esl4j.LogFactory;
import org.calnevel.esl4j.Logger;

public class KwsLogFactory implements LogFactory {
	private static final String LOG_FILE = "kws.log";
	private static final String LOG_DIR = "kws/logs";
	private static final String DATE_FORMAT = "hh.mm.ss-dd-MM-yyyy";
	public static final String LOG_KEY = "MSG";
	/**
	 * Levels are compared by code: a higher code lets more messages through.
	 */
	private static LogLevel logLevel = LogLevel.INFO;
	private static boolean writeToFile = false;
	/**
	 * Limit in KiB: write rotates the file once it exceeds bufferSize * 1024 bytes.
	 */
	private static int bufferSize;
	private static final List<Handler> logHandlers = new ArrayList<Handler>();
	/**
	 * Shared by all loggers; it holds the text of every message passed to send since the last
	 * initialize or clearBuffer.
	 */
	private static final StringBuffer buffer = new StringBuffer();

	public static void initialize(LogLevel logLevel, boolean writeToFile, int bufferSize) {
		KwsLogFactory.logLevel = logLevel;
		KwsLogFactory.writeToFile = writeToFile;
		KwsLogFactory.bufferSize = bufferSize;

		buffer.delete(0, buffer.length());

		if(KwsLogFactory.writeToFile) {
			moveLog();
		}
	}

	public static void addHandler(Handler lh) {
		// The same handler is never added twice; removeHandler takes it off again.
		if(!logHandlers.contains(lh)) {
			logHandlers.add(lh);
		}
	}

	public static void removeHandler(Handler lh) {
		logHandlers.remove(lh);
	}

	/**
	 * Renames kws.log by appending its last-modified time in DATE_FORMAT, so each initialize with
	 * file logging starts a new file.
	 */
	private static void moveLog() {
		File f = new File(Environment.getExternalStorageDirectory(), LOG_DIR + "/" + LOG_FILE);

		if(f.exists()) {
			f.renameTo(new File(Environment.getExternalStorageDirectory(), LOG_DIR + "/" + LOG_FILE + "-" + org.calnevel.kws.utils.DateUtils.format(new Date(f.lastModified()), DATE_FORMAT)));
		}
	}

	/**
	 * Returns the live shared buffer, so the caller sees later appends.
	 */
	public StringBuffer getBuffer() {
		return buffer;
	}

	public void clearBuffer() {
		buffer.delete(0, buffer.length());
	}

	@Override
	public Logger getLogger(Class clazz) {

		return new KwsLogger(clazz.getName());
	}

	@Override
	public void setProperties(Map<String, String> map) {

	}

	public static final class KwsLogger implements Logger {
		private final String name;

		public KwsLogger(String name) {
			this.name = name;
		}

		@Override
		public void debug(String message) {
			// Needs DEBUG (code 3), the highest level. Unlike info, debug goes to the Android log
			// and the file but never to the buffer or the handlers.
			if(logLevel.code() >= LogLevel.DEBUG.code()) {
				Log.d(name, message);

				String msg = "\n[" + org.calnevel.kws.utils.DateUtils.now() + "] " + message;

				if(writeToFile) {
					write(msg);
				}
			}
		}

		@Override
		public void debug(Throwable t) {}

		@Override
		public void debug(String message, Throwable t) {}

		@Override
		public void error(String message) {
			// Error and info messages are sent at every level; they do not check logLevel.
			Log.e(name, message);
			send(message);
		}

		@Override
		public void error(Throwable t) {}

		@Override
		public void error(String message, Throwable t) {}

		@Override
		public void info(String message) {
			Log.i(this.getClass().getName(), message);
			send(message);

		}

		@Override
		public void info(Throwable t) {}

		@Override
		public void info(String message, Throwable t) {}

		@Override
		public boolean isDebugEnabled() {
			return false;
		}

		@Override
		public boolean isErrorEnabled() {
			return false;
		}

		@Override
		public boolean isInfoEnabled() {
			return false;
		}

		@Override
		public boolean isTraceEnabled() {
			return false;
		}

		@Override
		public boolean isVerboseEnabled() {
			return false;
		}

		@Override
		public boolean isWarnEnabled() {
			return false;
		}

		public void setProperties(Map<String, String> map) {

		}

		@Override
		public void trace(String message) {}

		@Override
		public void trace(Throwable t) {}

		@Override
		public void trace(String message, Throwable t) {}

		@Override
		public void verbose(String message) {
			// Passes at VERBOSE or DEBUG.
			if(logLevel.code() >= LogLevel.VERBOSE.code()) {
				Log.d(name, message);

				send(message);
			}
		}

		@Override
		public void verbose(Throwable t) {}

		@Override
		public void verbose(String message, Throwable t) {}

		@Override
		public void warn(String message) {}

		@Override
		public void warn(Throwable t) {}

		@Override
		public void warn(String message, Throwable t) {}

		/**
		 * The lock is this logger instance, so different loggers can run send at the same time.
		 * Each handler gets its own new Message, with the timestamped text stored under LOG_KEY.
		 */
		private synchronized void send(String message) {
			String msg = "\n[" + org.calnevel.kws.utils.DateUtils.now() + "] " + message;

			buffer.append(msg);
			if(writeToFile) {
				write(msg);
			}
			Handler lh = null;
			Message m;
			Bundle b;
			for(int i = 0; i < logHandlers.size(); i++) {
				lh = logHandlers.get(i);

				m = new Message();
				b = new Bundle();
				b.putString(LOG_KEY, msg);
				m.setData(b);

				lh.sendMessage(m);
			}
		}

		/**
		 * Creates the log directory on each call, then rotates kws.log when it is over the limit,
		 * so the append goes to a fresh file. With bufferSize 0 any non-empty file is rotated
		 * before every write. Any exception is only reported to the Android log.
		 */
		private void write(String msg) {
			try {
				new File(Environment.getExternalStorageDirectory(), LOG_DIR).mkdirs();
				File f = new File(Environment.getExternalStorageDirectory(), LOG_DIR + "/" + LOG_FILE);

				if(f.length() > bufferSize * 1024) {
					f.renameTo(new File(Environment.getExternalStorageDirectory(), LOG_DIR + "/" + LOG_FILE + "-" + org.calnevel.kws.utils.DateUtils.format(new Date(f.lastModified()), DATE_FORMAT)));
				}

				FileOutputStream fos = new FileOutputStream(f, true);
				try {
					fos.write(msg.getBytes());
					fos.flush();
				}finally {
					fos.close();
				}
			}catch(Exception e) {
				Log.e(name, "ERROR: " + e.getMessage());
			}
		}
	}

	/**
	 * fromCode maps 1 to 3 back to a level and returns null for any other code.
	 */
	public static enum LogLevel {
		INFO(1), VERBOSE(2), DEBUG(3);

		int code;

		LogLevel(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		public static LogLevel fromCode(int code) {
			switch(code) {
				case 1:
					return INFO;
				case 2:
					return VERBOSE;
				case 3:
					return DEBUG;
				default:
					return null;
			}
		}
	}
}
