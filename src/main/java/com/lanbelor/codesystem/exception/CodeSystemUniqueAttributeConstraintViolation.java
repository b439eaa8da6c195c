/*
 * Checked CodeSystemException subtype built from a message only, with no extra state.
 */
package com.lanbelor.codesystem.exception;

public class CodeSystemUniqueAttributeConstraintViolation extends CodeSystemException {

	public CodeSystemUniqueAttributeConstraintViolation(String e) {
		super(e);
	}

	private static final long serialVersionUID = -6577829971164392993L;

}
