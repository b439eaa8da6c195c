/*
 * Checked base exception for the code system classes, built from a message, a cause, or both.
 * Every other exception shown here extends it.
 */
package com.lanbelor.codesystem.exception;

/**
 * 
 * Allgemeine Exception der CodeSystem Implementation
 * 
 */
public class CodeSystemException extends java.lang.Exception {

	public CodeSystemException(String e) {
		super(e);
	}

	public CodeSystemException(Throwable e) {
		super(e);
	}

	public CodeSystemException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = -6577829971164392993L;

}
