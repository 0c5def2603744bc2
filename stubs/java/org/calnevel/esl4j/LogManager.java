/*
 * Stand-in for the maker's esl4j logging library, which can't be had here: hands out loggers from
 * the factory given to setFactory, by default one that prints every level to the console.
 */
package org.calnevel.esl4j;

import java.util.Date;
import java.util.Map;

public class LogManager {
	private static LogFactory factory = new LogFactory() {
		@Override
		public Logger getLogger(Class clazz) {
			return new ConsoleLogger(clazz.getName());
		}

		@Override
		public void setProperties(Map<String, String> map) {
		}
	};

	public static void setFactory(LogFactory factory) {
		LogManager.factory = factory;
	}

	public static Logger getLogger(Class clazz) {
		return factory.getLogger(clazz);
	}

	private static final class ConsoleLogger implements Logger {
		private final String name;

		ConsoleLogger(String name) {
			this.name = name;
		}

		private void print(String level, String message, Throwable t) {
			System.out.println("[" + new Date() + "] " + level + " " + name + ": " + (message != null ? message : t));
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}

		public void debug(String message) { print("DEBUG", message, null); }

		public void debug(Throwable t) { print("DEBUG", null, t); }

		public void debug(String message, Throwable t) { print("DEBUG", message, t); }

		public void error(String message) { print("ERROR", message, null); }

		public void error(Throwable t) { print("ERROR", null, t); }

		public void error(String message, Throwable t) { print("ERROR", message, t); }

		public void info(String message) { print("INFO", message, null); }

		public void info(Throwable t) { print("INFO", null, t); }

		public void info(String message, Throwable t) { print("INFO", message, t); }

		public boolean isDebugEnabled() { return true; }

		public boolean isErrorEnabled() { return true; }

		public boolean isInfoEnabled() { return true; }

		public boolean isTraceEnabled() { return true; }

		public boolean isVerboseEnabled() { return true; }

		public boolean isWarnEnabled() { return true; }

		public void trace(String message) { print("TRACE", message, null); }

		public void trace(Throwable t) { print("TRACE", null, t); }

		public void trace(String message, Throwable t) { print("TRACE", message, t); }

		public void verbose(String message) { print("VERBOSE", message, null); }

		public void verbose(Throwable t) { print("VERBOSE", null, t); }

		public void verbose(String message, Throwable t) { print("VERBOSE", message, t); }

		public void warn(String message) { print("WARN", message, null); }

		public void warn(Throwable t) { print("WARN", null, t); }

		public void warn(String message, Throwable t) { print("WARN", message, t); }
	}
}
