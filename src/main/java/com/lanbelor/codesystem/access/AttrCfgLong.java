/*
 * Resolves a Long attribute by taking the code object's own value for attrName, or else the value
 * from the first child, in child order, that carries it.
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;

public class AttrCfgLong extends AttrCfgBase<Long> {

	private static final long serialVersionUID = -3099051010664266419L;

	private String attrName;

	public AttrCfgLong()
	{
	}
	
	public AttrCfgLong(String attrName, Class<?> fromCOB, COBCfgValueBase.COBCfgValueResolver resolver, Object defValue, boolean mandatory,
                       String description) {
		super(attrName, fromCOB, resolver, Long.class.getName(), defValue,
				mandatory, description);
		this.attrName = attrName;
	}

	/**
	 * If obj lacks the attribute and its children are A (no value) then B ("42"), the result is
	 * 42L. With no match it returns null, and non-numeric text throws NumberFormatException.
	 */
	@Override
	protected Long readValue(CodeObject obj) throws CodeSystemException {
		String val = obj.getAttrVal(attrName,null);
		if(val!=null){
			return Long.valueOf(val);
		}else{
			if(obj.getChilds()!=null){
				for (CodeObject cob:obj.getChilds()) {
					String val2 = cob.getAttrVal(attrName,null);
					if(val2!=null){
						return Long.valueOf(val2);
					}
				}
			}
		}

		return null;
	}

}
