package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Subclasses here test the active flag or an attribute; COBCHILDS uses COBIteratorFilterClass.
 */
public abstract class COBIteratorFilter {
	/**
	 * Liefert true wenn das mitgegebene COB das Filter Kriterium erfüllt und somit verwendet werden kann
	 * @param o das zu prüfende COB
	 * @return true wenn das COB dem Filter entspricht
	 */
	public abstract boolean matches(CodeObject o);
}
