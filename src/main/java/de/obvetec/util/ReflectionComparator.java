/*
 * Orders objects by the value that a named public no-argument method returns on each of them, so a
 * sort key can be chosen at runtime. The method is either looked up once from a given element
 * class or looked up again on each object's own class at every comparison. The two return values
 * are then compared by the optional value comparator or by their natural order.
 */
package de.obvetec.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

public class ReflectionComparator implements Comparator {

	private final String methodName;
	private final Method method;
	private Comparator valueComparator = null;


	public ReflectionComparator(String methodName) {
		this.methodName = methodName;
		this.method = null;
	}


	public ReflectionComparator(String methodName, Class elementClass) throws NoSuchMethodException {
		this.methodName = methodName;
		this.method = elementClass.getMethod(methodName);
	}


	public void setValueComparator(Comparator valueComparator) {
		this.valueComparator = valueComparator;
	}


	public int compare(Object o1, Object o2) {
		int result = 0;
		// Null objects sort before non-null ones and two nulls are equal; compareMethodValues
		// applies the same rule to null return values.
		if (o1 == null) {
			if (o2 != null) {
				result = -1;
			}
		} else if (o2 == null) {
			result = 1;
		} else {
			try {
				if (method != null) {
					result = compareMethodValues(method, method, o1, o2);
				} else {
					// Looking the method up on each object lets o1 and o2 be of unrelated classes
					// that each declare the method.
					Method m1 = o1.getClass().getMethod(methodName);
					Method m2 = o2.getClass().getMethod(methodName);
					result = compareMethodValues(m1, m2, o1, o2);
				}
			} catch (Exception e) {
				// compare cannot throw checked exceptions, so a missing method, a reflection
				// failure or a value that is not Comparable is rethrown as an unchecked exception
				// naming both objects and their classes.
				throw new RuntimeException("could not compare values " + o1 + " (" + o1.getClass() + ") and " + o2 + " (" + o2.getClass() + ")", e);
			}
		}
		return result;
	}


	private int compareMethodValues(Method method1, Method method2, Object obj1, Object obj2) throws IllegalAccessException, InvocationTargetException {
		int result = 0;
		Object value1 = method1.invoke(obj1);
		Object value2 = method2.invoke(obj2);
		if (value1 == null) {
			if (value2 != null) {
				result = -1;
			}
		} else if (value2 == null) {
			result = 1;
		} else {
			// Without a value comparator, value1 must implement Comparable; otherwise the cast
			// fails and compare wraps the failure.
			result = (valueComparator != null) ? valueComparator.compare(value1, value2) : ((Comparable) value1).compareTo(value2);
		}
		return result;
	}

}
