package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

/**
 * IteratorClassType: handles the iteration over a CodeObject array.</br>
 * Only CodeObjects of given type are returned.
 */
public class IteratorClassType<A extends CodeObject> extends IteratorCOBImpl<A> {
	
	/**
	 * The filtering by classRef is left to COBIteratorFilterClass.
	 */
	public IteratorClassType(Class<?> classRef, ArrayList<CodeObject> listToIterate) {
		super(new COBIteratorFilterClass(classRef), listToIterate);
	}

}
