/*
 * Adapts a log4j Logger to LoggerInterface. The constructor fetches the logger for the given class
 * once, and every method passes its message, and its throwable where one is given, to the log4j
 * call of the same name. Level checks and output therefore follow the log4j configuration for that
 * class.
 */
package de.obvetec.util;

import org.apache.log4j.Logger;

/**
 * A LoggerInterface over a log4j Logger.
 */
public class Log4jLogger implements LoggerInterface {

	private final Logger logger;

	public Log4jLogger(Class clazz) {
		this.logger = Logger.getLogger(clazz);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

	public void warn(String msg, Throwable t) {
		logger.warn(msg, t);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void error(String msg, Throwable t) {
		logger.error(msg, t);
	}

	public void fatal(String msg) {
		logger.fatal(msg);
	}

	public void fatal(String msg, Throwable t) {
		logger.fatal(msg, t);
	}
}
