package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

/**
 * IteratorClassType: handles the iteration over a CodeObject array.</br>
 * Only CodeObjects of given type are returned.
 */
public class IteratorClassType<A extends CodeObject> extends IteratorCOBImpl<A> {
	
	/**
	 * The cast on listToIterate changes nothing at runtime. The filtering by classRef is left to
	 * COBIteratorFilterClass.
	 */
	@SuppressWarnings("unchecked")
	public IteratorClassType(Class<?> classRef, ArrayList<CodeObject> listToIterate) {
		super(new COBIteratorFilterClass(classRef), (ArrayList<CodeObject>)listToIterate);
	}

}
