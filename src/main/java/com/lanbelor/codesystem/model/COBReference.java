package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.define.COBReferenceTypes;

import java.io.Serializable;

/**
 * A reference of one COB (link, reference, collect, linkChilds, referenceChilds) to other COBs of
 * the code system, resolved after all files are read.
 */
public class COBReference implements Serializable {

	private static final long serialVersionUID = -3320742415335245470L;

	private final COBReferenceTypes type;
	private String value;
	private boolean resolved = false;
	private final COB orgCob;

	public COBReference(COBReferenceTypes type, String value, COB orgCob) {
		this.type = type;
		this.value = value;
		this.orgCob = orgCob;
	}

	public COBReferenceTypes getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isResolved() {
		return resolved;
	}

	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	/**
	 * The COB that holds this reference.
	 */
	public COB getOrgCobRef() {
		return orgCob;
	}

	@Override
	public String toString() {
		return type + "=" + value;
	}
}
