package com.lanbelor.codesystem.access;

/**
 * A configuration value held in an attribute of the object; the attribute name is the ident.
 */
public abstract class AttrCfgBase<T> extends COBCfgValueBase<T> {

	private static final long serialVersionUID = 6012367718040870164L;

	public AttrCfgBase() {
	}

	public AttrCfgBase(String attrName, Class<?> fromCOB, COBCfgValueResolver resolver, String valueType, Object defValue,
			boolean mandatory, String description) {
		super(fromCOB, resolver, valueType, defValue, mandatory, attrName, description);
	}
}
