package com.lanbelor.codesystem.model;

/**
 * <b>Language: model class of CodeSystem
 * 
 */
public class Language extends CL {
	
private static final long serialVersionUID = 1L;
	
	
	public Language() {
		super();
		
		// Every Language instance is marked on-demand right after construction.
		setOnDemand(true);
	}

}
