/*
 * Code list object whose child lookups first make sure the list itself is loaded. Before each
 * lookup, _checkLoaded asks the owning code system, cast to CS, to load the list when it is marked
 * on-demand and not yet loaded; the call then continues in COB. The loaded and touched flags are
 * plain pass-throughs to COB, and the lookups depend on the loaded flag.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.AttrCfgStr;
import com.lanbelor.codesystem.access.COBCfgValueBase;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeProperty;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.io.Serializable;
import java.util.ArrayList;

public class CL extends COB implements CodeList,Serializable {
	private static final long serialVersionUID = -1169211392995099307L;
	public static final AttrCfgStr ATTR_KEY = new AttrCfgStr("key", CL.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, true, "The attribute 'key' identifies indexed COBs like CodeList and CodeItem. Depending on the type of COB the key must be unique inside the entire CS or within the parent COB. If the key is used within a CodeProperty the key is a normal not indexed attribute. If no key attribute is provided some COBs are using other attributes to identify the COB - e.g the Link are using the link attribute if NO key attribute is found. If no attribute defined as key is found in the COB the element name of the COB is used as key.");

	public CL() {
		super(COBType.CodeList);
	}
	
	/**
	 * Package-private so that code in this package can build a list with a COB type other than
	 * CodeList.
	 */
	CL(COBType type) {
		super(type);
	}

	/**
	 * Read by _checkLoaded; a list reported as loaded is never reloaded.
	 */
	public boolean isLoaded() {
		return super.isLoaded();
	}
	public void setLoaded(boolean loaded) {
		super.setLoaded(loaded);
	}
	public boolean isTouched() {
		return super.isTouched();
	}
	public void setTouched(boolean touched) {
		super.setTouched(touched);
	}

	/**
	 * Wenn die CodeList noch nicht geladen ist, muss sie vor der Abarbeitung der Methode geladen werden
	 * 
	 * @throws CodeSystemException
	 */
	private void _checkLoaded() throws CodeSystemException {
		// An on-demand list, also one held by the caller after it was unloaded, loads through its
		// code system as COB.getCL does.
		if (!isLoaded() && isOnDemand()) {
			((CS) getCS()).loadCL(this);
		}
	}
	
	@Override
	public CodeItem getCI(final String ciKey) throws CodeSystemException {
		// Loading must come before the super lookup so that an unloaded on-demand list is filled
		// before it is searched. A list that is neither loaded nor on-demand is searched as it is.
		this._checkLoaded();
		return super.getCI(ciKey);
	}
	@Override
	public String getCPText(String key) throws CodeSystemException {
		this._checkLoaded();
		return super.getCPText(key);
	}
	@Override
	public String getCPText(String key, String def) throws CodeSystemException {
		this._checkLoaded();
		return super.getCPText(key, def);
	}
	@Override
	public ArrayList<CodeProperty> getCPs(String key) throws CodeSystemException {
		this._checkLoaded();
		return super.getCPs(key);
	}
	@Override
	public CodeList getCL(String key) throws CodeSystemException {
		this._checkLoaded();
		return super.getCL(key);
	}

	
}
