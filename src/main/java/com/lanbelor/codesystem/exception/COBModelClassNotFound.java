/*
 * Checked CodeSystemException subtype that carries either a message or a wrapped cause and adds
 * nothing else.
 */
package com.lanbelor.codesystem.exception;

public class COBModelClassNotFound extends CodeSystemException {

	public COBModelClassNotFound(String e) {
		super(e);
	}

	public COBModelClassNotFound(Throwable e) {
		super(e);
	}

	private static final long serialVersionUID = -6577829971164392993L;

}
