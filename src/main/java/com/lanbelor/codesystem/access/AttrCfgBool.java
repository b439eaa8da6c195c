package com.lanbelor.codesystem.access;

public class AttrCfgBool extends AttrCfgBase<Boolean> {

	private static final long serialVersionUID = 3420146795474361338L;

	public AttrCfgBool(String attrName, Class<?> fromCOB, COBCfgValueResolver resolver, Object defValue, boolean mandatory,
			String description) {
		super(attrName, fromCOB, resolver, Boolean.class.getName(), defValue, mandatory, description);
	}

	/**
	 * An absent attribute reads null, so the default applies; otherwise the object's own boolean
	 * rules parse it.
	 */
	@Override
	protected Boolean readValue(CodeObject cob) {
		return cob.getAttrVal(ident()) == null ? null : cob.getAttrValBool(ident());
	}
}
