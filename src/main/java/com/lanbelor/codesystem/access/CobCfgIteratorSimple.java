/*
 * Supplies a filtered iterator over a code object's children. The constructor sets the COB_ONLY
 * resolver, no default and the filter, and readValue wraps the child list with that filter on each
 * call.
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.IteratorCOBImpl;

public class CobCfgIteratorSimple<A> extends COBCfgValueBase<IteratorCOB<A>>
{

	private COBIteratorFilter	filter;

	public CobCfgIteratorSimple()
	{
	}

	/**
	 * filter must be non-null, because its toString() is evaluated before it is stored.
	 */
	public CobCfgIteratorSimple(COBIteratorFilter filter, Class fromCOB, Class valueType, boolean mandatory, String description)
	{
		super(fromCOB, COBCfgValueResolver.COB_ONLY, valueType.getName(), null, mandatory, filter.toString(), description);
		this.filter = filter;
	}

	@Override
	protected IteratorCOB<A> readValue(CodeObject obj) throws CodeSystemException
	{
		return new IteratorCOBImpl<>(obj.getChilds(), filter);
	}

}
