/*
 * Model code item that offers "key" and "link" as alternative key attributes and, once the
 * inherited afterInitCS has run, evaluates the configured link attribute on itself.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.AttrCfgStr;
import com.lanbelor.codesystem.access.COBCfgValueBase;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>Link: model class of CodeSystem
 * 
 */
public class Link extends CI {
	
private static final long serialVersionUID = 1L;
	
	//attribute configuration
	private static List<String> keys = new ArrayList<String>();
	public static final AttrCfgStr ATRR_LINK = new AttrCfgStr(
			"link",
			Link.class, 
			COBCfgValueBase.COBCfgValueResolver.COB_ONLY, 
			null, 
			true, 
			"the link attribute to other COBs");
	static {
		keys.add("key");
		keys.add("link");
	}
	//----------------------------------------------

	
	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();
		
		// check link
		COBBaseCfgAttributes.ATTR_LINK.value(this);
	}
	
	@Override
	public List<String> alternativeKeyAttribute() {
		// The same static list is returned to every caller, so adding to it changes the
		// alternative keys of every Link.
		return keys;
	}
	
}
