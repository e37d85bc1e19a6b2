/*
 * Declares two level checks and logging calls from debug to fatal, where warn, error and fatal can
 * also take a throwable.
 */
package de.obvetec.util;

public interface LoggerInterface {

	public boolean isDebugEnabled();

	public boolean isInfoEnabled();

	public void debug(String msg);

	public void info(String msg);

	public void warn(String msg);

	public void warn(String msg, Throwable t);

	public void error(String msg);

	public void error(String msg, Throwable t);

	public void fatal(String msg);

	public void fatal(String msg, Throwable t);
}
