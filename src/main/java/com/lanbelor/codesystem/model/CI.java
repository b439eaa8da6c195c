/*
 * Code object of type CodeItem, created either empty or from an attribute map bound to a code
 * system. Its getCPText overrides pass straight through to COB.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.AttrCfgStr;
import com.lanbelor.codesystem.access.COBCfgValueBase;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.HashMap;

public class CI extends COB implements CodeItem {
	private static final long serialVersionUID = 8323969870406162558L;
	/**
	 * Created once at class initialization and never read in this class, so any effect lies in the
	 * AttrCfgStr constructor.
	 */
	private static final AttrCfgStr ATTR_KEY = new AttrCfgStr("key", CI.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, true, "The attribute 'key' identifies indexed COBs like CodeList and CodeItem. Depending on the type of COB the key must be unique inside the entire CS or within the parent COB. If the key is used within a CodeProperty the key is a normal not indexed attribute. If no key attribute is provided some COBs are using other attributes to identify the COB - e.g the Link are using the link attribute if NO key attribute is found. If no attribute defined as key is found in the COB the element name of the COB is used as key.");

	public CI() {
		super(COBType.CodeItem);
	}

	/**
	 * Passes the attribute map and owning code system on to COB, together with the CodeItem type.
	 */
	public CI(HashMap<String, String> attributes, SpiritCodeSystem cs) {
		super(COBType.CodeItem, attributes, cs);
	}

	/**
	 * Pure delegation; unlike the same overrides in CL, nothing is loaded first.
	 */
	@Override
	public String getCPText(String key) throws CodeSystemException {
		return super.getCPText(key);
	}

	@Override
	public String getCPText(String key, String def) throws CodeSystemException {
		return super.getCPText(key, def);
	}

}
