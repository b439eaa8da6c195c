package com.lanbelor.codesystem.access;

public class AttrCfgInt extends AttrCfgBase<Integer> {

	private static final long serialVersionUID = -1829305480418473260L;

	public AttrCfgInt(String attrName, Class<?> fromCOB, COBCfgValueResolver resolver, Object defValue, boolean mandatory,
			String description) {
		super(attrName, fromCOB, resolver, Integer.class.getName(), defValue, mandatory, description);
	}

	/**
	 * An absent attribute reads null, so the default applies; otherwise the object's own integer
	 * rules parse it.
	 */
	@Override
	protected Integer readValue(CodeObject cob) {
		return cob.getAttrVal(ident()) == null ? null : cob.getAttrValInt(ident());
	}
}
