/*
 * Checked CodeSystemException subtype built from a message only, with no extra state.
 */
package com.lanbelor.codesystem.exception;

public class CodeSystemAttributeNotFoundException extends CodeSystemException {

	public CodeSystemAttributeNotFoundException(String e) {
		super(e);
	}

	private static final long serialVersionUID = -6577829971164392993L;

}
