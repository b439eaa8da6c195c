/*
 * Reads a string configuration value from the object's attribute whose name is the ident.
 */
package com.lanbelor.codesystem.access;

public class AttrCfgStr extends AttrCfgBase<String> {

	private static final long serialVersionUID = -6203484127462718032L;

	public AttrCfgStr(String attrName, Class<?> fromCOB, COBCfgValueResolver resolver, Object defValue, boolean mandatory,
			String description) {
		super(attrName, fromCOB, resolver, String.class.getName(), defValue, mandatory, description);
	}

	@Override
	protected String readValue(CodeObject cob) {
		// There is no parsing: an absent attribute yields null, so value applies the default.
		return cob.getAttrVal(ident());
	}
}
