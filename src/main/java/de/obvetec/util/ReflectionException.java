/*
 * Checked exception that wraps a reflection failure. Every constructor except the one taking only
 * a cause writes an error log entry when it runs, naming the method, constructor or field
 * involved. getTargetException unwraps an InvocationTargetException cause, so callers see the
 * exception thrown by the invoked code.
 */
package de.obvetec.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionException extends Exception {

	private static final ErrorLogger logger = ErrorLogger.getLogger(ReflectionException.class);


	public ReflectionException(Throwable cause) {
		super(cause);
	}


	public ReflectionException(IllegalAccessException cause, Method method, Object instance) {
		super(cause);
		logger.error("method " + method + " is not accessable at object " + instance, cause);
	}


	public ReflectionException(IllegalAccessException cause, Constructor constructor, Class clazz) {
		super(cause);
		logger.error("constructor " + constructor + " is not accessable at class " + clazz, cause);
	}


	public ReflectionException(InvocationTargetException cause, Method method) {
		super(cause);
		// Logs the invoked code's own exception rather than the wrapper, matching what
		// getTargetException returns.
		logger.error("exception in called method " + method, cause.getTargetException());
	}


	public ReflectionException(InvocationTargetException cause, Constructor constructor) {
		super(cause);
		logger.error("exception in called constructor " + constructor, cause.getTargetException());
	}


	public ReflectionException(IllegalAccessException cause, Field field) {
		super(cause);
		logger.error("Exception while accessing field " + field, cause);
	}


	public ReflectionException(IllegalAccessException cause, Field field, Object instance) {
		super(cause);
		// instance must be non-null here, because its class name is read for the message.
		logger.error("Exception while accessing field " + field + " at object " + instance + " (" + instance.getClass().getName() + ")", cause);
	}


	public Throwable getTargetException() {
		Throwable cause = getCause();
		// Any other cause is returned unchanged, including a null cause given to the plain
		// constructor.
		return (cause instanceof InvocationTargetException) ? ((InvocationTargetException) cause).getTargetException() : cause;
	}

}
