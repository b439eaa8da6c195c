/*
 * Checked CodeSystemException subtype that takes a message alone or a message with a cause, so an
 * underlying exception can travel with the message.
 */
package com.lanbelor.codesystem.exception;

/**
 * 
 * Spezialisierte Exception der CodeSystem Implementation
 * 
 */
public class CodeSystemReaderException extends CodeSystemException {

	private static final long serialVersionUID = 6140144889489741405L;

	public CodeSystemReaderException(String message) {
		super(message);
	}

	public CodeSystemReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
