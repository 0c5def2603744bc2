/*
 * Stand-in for the maker's esl4j logging library, which can't be had here: the factory that
 * LogManager asks for loggers.
 */
package org.calnevel.esl4j;

import java.util.Map;

public interface LogFactory {
	Logger getLogger(Class clazz);

	void setProperties(Map<String, String> map);
}
