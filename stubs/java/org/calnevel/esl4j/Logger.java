/*
 * Stand-in for the maker's esl4j logging library, which can't be had here: the logger interface,
 * with only the methods that this project's loggers implement and call.
 */
package org.calnevel.esl4j;

public interface Logger {
	void debug(String message);

	void debug(Throwable t);

	void debug(String message, Throwable t);

	void error(String message);

	void error(Throwable t);

	void error(String message, Throwable t);

	void info(String message);

	void info(Throwable t);

	void info(String message, Throwable t);

	boolean isDebugEnabled();

	boolean isErrorEnabled();

	boolean isInfoEnabled();

	boolean isTraceEnabled();

	boolean isVerboseEnabled();

	boolean isWarnEnabled();

	void trace(String message);

	void trace(Throwable t);

	void trace(String message, Throwable t);

	void verbose(String message);

	void verbose(Throwable t);

	void verbose(String message, Throwable t);

	void warn(String message);

	void warn(Throwable t);

	void warn(String message, Throwable t);
}
