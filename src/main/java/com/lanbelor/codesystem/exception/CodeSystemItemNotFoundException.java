package com.lanbelor.codesystem.exception;

/**
 * 
 * Diese Exception wird geworfen wenn ein gesuchtes Element im CodeSystem nicht gefunden werden kann
 * 
 */
public class CodeSystemItemNotFoundException extends CodeSystemException {

	/**
	 * Message only; no cause constructor, so details must go into the text.
	 */
	public CodeSystemItemNotFoundException(String e) {
		super(e);
	}

	private static final long serialVersionUID = -6577829971164392993L;

}
