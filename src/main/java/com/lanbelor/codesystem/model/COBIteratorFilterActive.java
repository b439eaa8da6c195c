package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Filter für den COBIterator, der nur aktive COBs durchlässt.
 * 
 */
public class COBIteratorFilterActive extends COBIteratorFilter {
	/**
	 * Final; c must not be null, since isActive is called directly.
	 */
	public final boolean matches(final CodeObject c) {
		return c.isActive();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ":isActiveTrue";
	}
}
