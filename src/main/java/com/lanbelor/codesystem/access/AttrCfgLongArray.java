/*
 * Resolves a configuration attribute into a Long array from the code object's string-array value
 * for attrName. When that value is null or empty, the configured default replaces it; otherwise
 * each element is parsed. validateMandatory rejects a null or zero-length result for mandatory
 * attributes and includes the caller's configuration hierarchy in the message.
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CSMandatoryValueIsNullException;
import com.lanbelor.codesystem.exception.CodeSystemException;

public class AttrCfgLongArray extends AttrCfgBase<Long[]>
{
	private static final long	serialVersionUID	= 3007154504844747005L;

	private String attrName;

	public AttrCfgLongArray()
	{
	}

	public AttrCfgLongArray(String attrName, Class fromCOB, COBCfgValueBase.COBCfgValueResolver resolver, Object defValue, boolean mandatory,
			String description)
	{
		super(attrName, fromCOB, resolver, Long[].class.getName(), defValue,mandatory, description);
		this.attrName = attrName;
	}
	public AttrCfgLongArray(String attrName, Class fromCOB, COBCfgValueBase.COBCfgValueResolver resolver, Object defValue, boolean mandatory, String logIdent,
			String description)
	{
		super(attrName, fromCOB, resolver, Long[].class.getName(), defValue, mandatory, description);
		this.attrName = attrName;
	}

	/**
	 * Without a default, a null source gives null and an empty one gives an empty Long array, and
	 * both are rejected for mandatory attributes.
	 */
	@Override
	protected Long[] readValue(CodeObject cob) throws CodeSystemException
	{
		Long[] value = null;
		String[] valueString = cob.getAttrValStrgA(attrName);
		if(valueString == null || valueString.length == 0){
			if(defValue() != null){
				value = (Long[])defValue();
			}else{
				value = convertArray(valueString);
			}
		}else{
			value = convertArray(valueString);
		}
		return value;
	}

	@Override
	protected void validateMandatory(Object value, CodeObject cob ) throws CSMandatoryValueIsNullException
	{
			// The cast to Object[] assumes an array value, as readValue produces.
			if (mandatory() && (value == null || ((Object[])value).length == 0) )
			{
				throw new CSMandatoryValueIsNullException("for " + toString() + ", caller :" + cob.buildCfgHierarchyInfo());
			}

	}
	
	/**
	 * Converts in order, so {"10","20"} becomes {10L, 20L}. A non-numeric or out-of-long-range
	 * entry makes Long.parseLong throw NumberFormatException.
	 */
	protected Long[] convertArray(String[] strArray){
		Long[] array = null;
		if(strArray != null){
			array = new Long[strArray.length];
			for (int i = 0; i < strArray.length; i++)
			{
				array[i] = Long.parseLong(strArray[i]);
			}
		}
		return array;
	}
}
