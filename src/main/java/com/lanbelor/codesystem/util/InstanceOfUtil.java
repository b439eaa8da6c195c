package com.lanbelor.codesystem.util;

/**
 * Utility class to check if an object is instance of a given class.
 * 
 */
public class InstanceOfUtil {

	/**
	 * Returns false when b is null and throws NullPointerException when classRef is null.
	 */
	public static boolean isInstanceof(Class<?> classRef, Object b) {
		return classRef.isInstance(b);
	}

}
