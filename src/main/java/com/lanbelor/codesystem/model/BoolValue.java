package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.exception.CodeSystemException;

/**
 * Reads its attribute 'value'; the key and value configs for this type are created in
 * COBBaseCfgAttributes.
 */
public class BoolValue extends CI {
	private static final long serialVersionUID = 1L;

	public BoolValue() {
		super();
	}

	/** method returns the boolean value of the attribute named 'value'.
	 * An exception will be thrown if the attribute is not present.
	 * 
	 * @return boolean
	 * @throws CodeSystemException
	 */
	public boolean boolValueNN() throws CodeSystemException {
		return this.getAttrValBoolNotNull("value");
	}
	
	/** method returns the boolean value of the attribute named 'value'.
	 * 
	 * @return boolean
	 */
	public boolean boolValue() {
		// Does not declare CodeSystemException; use boolValueNN when a missing value must be
		// detected.
		return this.getAttrValBool("value");
	}
	
}
