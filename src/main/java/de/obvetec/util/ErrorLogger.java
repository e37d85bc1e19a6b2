/*
 * Sends each message to a Log4jLogger for the calling class, or to the console if the class-level
 * Log4jLogger could not be built when the class loaded. With no logger, warn, error and fatal
 * print a level prefix and any stack trace to standard error, while info and debug print the bare
 * message to standard output. Instance methods pass their own logger to static helpers that check
 * for null, and the static logError lets code without an instance use the class-level logger.
 */
package de.obvetec.util;

public class ErrorLogger {

	/**
	 * Stays null if the static block failed, and the constructor reads it to decide whether an
	 * instance gets its own Log4jLogger.
	 */
	private static LoggerInterface defaultLogger;
    static {
    	// Catching Throwable also covers errors, not just exceptions, so a failure here leaves
    	// defaultLogger null instead of failing class initialization.
    	try {
    		defaultLogger = new Log4jLogger(ErrorLogger.class);
    	} catch (Throwable t) {
    		System.err.println("Could not initialize log4j logger. std out will be used instead.");
    		t.printStackTrace();
    	}
    }
    
    private final LoggerInterface logger;

    public static ErrorLogger getLogger(Class clazz) {
        return new ErrorLogger(clazz);
    }
    
    public ErrorLogger(Class clazz) {
    	// A failed default logger means no new one is tried for clazz, so the instance logger
    	// stays null for its whole life.
    	if (defaultLogger != null) {
    		this.logger = new Log4jLogger(clazz);
    	} else {
    		this.logger = null;
    	}
	}

    /**
     * With no logger, debug reports off and info reports on, though debug() still prints to
     * standard output.
     */
    public boolean isDebugEnabled() {
        return logger != null && logger.isDebugEnabled();
    }
    
    public boolean isInfoEnabled() {
        return logger == null || logger.isInfoEnabled();
    }
    
    public void debug(String msg) {
        logDebug(logger, msg);
    }

    public void info(String msg) {
        logInfo(logger, msg);
    }

    public void warn(String msg) {
        logWarn(logger, msg, null);
    }

    public void warn(String msg, Throwable t) {
        logWarn(logger, msg, t);
    }

    public void error(String msg) {
        logError(logger, msg, null);
    }

    public void error(String msg, Throwable t) {
        logError(logger, msg, t);
    }
    
    public void fatal(String msg) {
        logFatal(logger, msg,null);
    }
    
    public void fatal(String msg, Throwable t) {
        logFatal(logger, msg, t);
    }
    
    private static void logFatal(LoggerInterface logger, String msg, Throwable t) {
        if (logger != null) {
            if (t != null) {
                logger.fatal(msg, t);
            } else {
                logger.fatal(msg);
            }
        } else {
            System.err.println("FATAL: " + msg);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }

    // logs with the default logger, for use from a static context
	public static void logError(String msg, Throwable t) {
		// The fallback to System.err applies here too, because defaultLogger may be null.
		logError(defaultLogger, msg, t);
	}
    
    private static void logError(LoggerInterface logger, String msg, Throwable t) {
    	if (logger != null) {
    		if (t != null) {
    			logger.error(msg, t);
    		} else {
                logger.error(msg);
            }
    	} else {
    		System.err.println("ERROR: " + msg);
    		if (t != null) {
    			t.printStackTrace();
    		}
    	}
    }

    private static void logWarn(LoggerInterface logger, String msg, Throwable t) {
    	if (logger != null) {
    		if (t != null) {
    			logger.warn(msg, t);
    		} else {
                logger.warn(msg);
            }
    	} else {
    		System.err.println("WARN: " + msg);
    		if (t != null) {
    			t.printStackTrace();
    		}
    	}
    }

    private static void logInfo(LoggerInterface logger, String msg) {
    	if (logger != null) {
    		logger.info(msg);
    	} else {
    		System.out.println(msg);
    	}
    }

    private static void logDebug(LoggerInterface logger, String msg) {
    	if (logger != null) {
    		logger.debug(msg);
    	} else {
    		System.out.println(msg);
    	}
    }
    
}
