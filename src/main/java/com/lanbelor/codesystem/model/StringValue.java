package com.lanbelor.codesystem.model;

/**
 * <b>StringValue: model class of CodeSystem
 * 
 */
public class StringValue extends CI {
	private static final long serialVersionUID = 1L;
	
	/**
	 * This override only exposes the inherited value and does not change it.
	 */
	@Override
	public String getValue() {
		return super.getValue();
	}
	
}
