/*
 * Checked CodeSystemException subtype taking only a message, adding nothing else.
 */
package com.lanbelor.codesystem.exception;

public class CodeSystemNotExistsException extends CodeSystemException {

	public CodeSystemNotExistsException(String e) {
		super(e);
	}

	private static final long serialVersionUID = -6577829971164392993L;

}
