package com.lanbelor.codesystem.access;

public interface CodeProperty extends CodeObject {

	/**
	 * Reads this property's own text, while getCPText on CodeObject first looks up a named
	 * property.
	 */
	public String getText(); //implementations returning null if not found
		
}
