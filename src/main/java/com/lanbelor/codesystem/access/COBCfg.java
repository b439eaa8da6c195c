/*
 * Supplies the children of an object that pass a filter as one configuration value, so value
 * returns a filtered child list.
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.IteratorCOBImpl;

/**
 * Configuration value holding the children of an object that match a filter.
 */
public class COBCfg<T> extends COBCfgValueBase<T> {

	private static final long serialVersionUID = 5719960212823374617L;

	private COBIteratorFilter filter;

	public COBCfg(COBIteratorFilter filter, Class<?> forClass, COBCfgValueResolver resolver, Class<?> valueCls,
			Object defValue, boolean mandatory, String description) {
		// The filter's text becomes the ident, which toString and the mandatory error message
		// show.
		super(forClass, resolver, valueCls.getName(), defValue, mandatory, filter.toString(), description);
		this.filter = filter;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T readValue(CodeObject cob) {
		// Wraps the children in a filtered iterator and returns its list; the cast is unchecked,
		// so T has to be that list type.
		return (T) new IteratorCOBImpl<CodeObject>(cob.getChilds(), filter).getList();
	}
}
