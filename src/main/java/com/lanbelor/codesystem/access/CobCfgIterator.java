package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.IteratorCOBImpl;

/**
 * Configuration value that generates an IteratorCOB over the child COBs matching the given filter.
 * @param <A> specifies return type of iterator
 */
public class CobCfgIterator<A extends CodeObject> extends COBCfgValueBase<IteratorCOB<A>> {

	private COBIteratorFilter type;

	public CobCfgIterator() {
	}

	/**
	 * @param type filter selecting the child COBs
	 * @param valuecls return type of the iterator (A extends CodeObject)
	 */
	public CobCfgIterator(COBIteratorFilter type, Class forClass, Class valuecls, boolean mandatory, String description) {
		// The filter must not be null, since its toString() is passed to the base class before the
		// field is set. The value class is passed only by name.
		super(forClass, COBCfgValueResolver.COB_ONLY, valuecls.getName(), null, mandatory, type.toString(), description);
		this.type = type;
	}

	protected IteratorCOB<A> readValue(CodeObject cob) throws CodeSystemException{
		// Each read builds a new iterator over the given COB's current children, filtered by the
		// stored type.
		return new IteratorCOBImpl<A>(cob.getChilds(), type);
	}
}
