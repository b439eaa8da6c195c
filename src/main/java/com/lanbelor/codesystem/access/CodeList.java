package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;

/**
 * Redeclares the CodeObject lookups for items and sublists with the same null and exception rules.
 */
public interface CodeList extends CodeObject {

	public CodeItem getCI(String pPath) throws CodeSystemException;  //implementations returning null if not found
	
	public CodeList getCL(String pPath) throws CodeSystemException; //implementations returning null if not found, throws CodeSystemException if INVALID
	
}
