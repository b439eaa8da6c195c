/*
 * Keeps a process-wide registry of code system definitions, keyed by name. Each entry pairs a name
 * with the class name of its implementation, and with the CSDefinition constant of the same name
 * when one exists. Every constructor except the no-argument one puts the new instance into the
 * static map, so the public constants fill the registry when the class initializes. The valueOf
 * methods return the registered instance or create and register a new one, while get only looks
 * up. Renaming moves the entry to the new key, and all map access is synchronized on the map
 * itself.
 */
package com.lanbelor.codesystem.define;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.codesystem.model.CSDefinition;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Die Klasse CodeSystemDef definiert genau ein Codesystem inkl. der Angabe der verwendeten Implementierungsklasse in der Variable 'implClass'
 */
public class CodeSystemDef implements Serializable {
	private static final long serialVersionUID = 4549890598068154032L;
	/**
	 * The map must be declared before the constants, because static fields initialize in text
	 * order and each constant's constructor calls map.put.
	 */
	private static HashMap<String, CodeSystemDef> map = new HashMap<String, CodeSystemDef>();
	
	public static final CodeSystemDef ErrorCodes = new CodeSystemDef(CSDefinition.ErrorCodes);
	public static final CodeSystemDef A2R2Codes = new CodeSystemDef(CSDefinition.A2R2Codes);
	public static final CodeSystemDef Audits = new CodeSystemDef(CSDefinition.Audits);
	public static final CodeSystemDef XdsCodes = new CodeSystemDef(CSDefinition.XdsCodes);
	public static final CodeSystemDef Base = new CodeSystemDef(CSDefinition.Base);
	public static final CodeSystemDef CDA = new CodeSystemDef(CSDefinition.CDA);
	public static final CodeSystemDef Config = new CodeSystemDef(CSDefinition.Config);
	public static final CodeSystemDef STL = new CodeSystemDef(CSDefinition.STL);
	public static final CodeSystemDef UserOrgs = new CodeSystemDef(CSDefinition.UserOrgs);
	public static final CodeSystemDef GeoAdminUnits = new CodeSystemDef(CSDefinition.GeoAdminUnits);
	public static final CodeSystemDef PatientDemographics = new CodeSystemDef(CSDefinition.PatientDemographics);
	public static final CodeSystemDef UserManagement = new CodeSystemDef(CSDefinition.UserManagement);
	public static final CodeSystemDef XDW = new CodeSystemDef(CSDefinition.XDW);
	public static final CodeSystemDef PAP = new CodeSystemDef(CSDefinition.PAP);
	
	public static final CodeSystemDef AdminTasks = new CodeSystemDef(CSDefinition.AdminTasks);
	public static final CodeSystemDef SpiritACS = new CodeSystemDef(CSDefinition.ACS);
	public static final CodeSystemDef LIC = new CodeSystemDef(CSDefinition.STLSoap);
	public static final CodeSystemDef CS_Example = new CodeSystemDef(CSDefinition.CS_Example);
	public static final CodeSystemDef CDR = new CodeSystemDef(CSDefinition.CDR);
	
	public static final CodeSystemDef RFD = new CodeSystemDef(CSDefinition.RFD);

	public static final CodeSystemDef SGW = new CodeSystemDef(CSDefinition.SGW);
	public static final CodeSystemDef SpiritHealthServiceBus = new CodeSystemDef(CSDefinition.SpiritHealthServiceBus);
	public static final CodeSystemDef STS = new CodeSystemDef(CSDefinition.STS);
	public static final CodeSystemDef SpiritEhrPortal = new CodeSystemDef(CSDefinition.SpiritEhrPortal);
	public static final CodeSystemDef SpiritTransaktionslogNoebis = new CodeSystemDef(CSDefinition.SpiritTransaktionslogNoebis);
	public static final CodeSystemDef general = new CodeSystemDef(CSDefinition.general);
	public static final CodeSystemDef CdaForms = new CodeSystemDef(CSDefinition.CdaForms);
	public static final CodeSystemDef DCMCodes = new CodeSystemDef(CSDefinition.DCMCodes);
	
	private String implClass;
	private String name;
	private CSDefinition csDef;
	
	public CodeSystemDef() {
		super();
	}

	public CodeSystemDef(CSDefinition csDef) {
		// The delegated constructor already resolves the constant by name and registers this
		// instance. Assigning csDef here makes the field exactly the passed constant.
		this(csDef.name(), csDef.getImplClass());
		this.csDef = csDef;
	}

	public CodeSystemDef(String name, String implClass) {
		super();
		// A null class name falls back to the default CS implementation.
		if (implClass == null)
			this.implClass = CS.class.getName();
		else
			this.implClass = implClass;
		// A null name skips the lookup, because Enum.valueOf throws NullPointerException on null
		// rather than IllegalArgumentException.
		if (name != null) {
			try {
				this.csDef = CSDefinition.valueOf(name);
			} catch (IllegalArgumentException e) {
				// A name with no matching CSDefinition constant is allowed and leaves csDef null.
				this.csDef = null;
			}
		}
		this.name = name;
		// Registration replaces any instance already stored under the same name, and HashMap also
		// accepts a null name as a key.
		synchronized (map) {
			map.put(name, this);
		}
	}

	public String getImplClass() {
		return implClass;
	}

	public void setImplClass(String implClass) {
		this.implClass = implClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// The old key is removed first, so the registry holds this instance only under its new
		// name, displacing any other instance registered under that name.
		synchronized (map) {
			map.remove(this.name);
			map.put(name, this);
		}
		this.name = name;
	}
	
	public CSDefinition getCsDefinition() {
		return csDef;
	}

	public void setCsDefinition(CSDefinition csDef) {
		this.csDef = csDef;
		// Renames only when the constant's name differs, so the registry key follows the constant.
		// A null argument fails at csDef.name().
		if (!csDef.name().equals(name))
			this.setName(csDef.name());
	}
	
	/** Liefert die registrierte Definition zum Namen oder legt eine neue mit der Standard-Implementierungsklasse an.
	 * 
	 * @param s Name der Codesystemdefinition
	 * @return Instanz von CodeSystemDef
	 * @throws CodeSystemException
	 */
	public static CodeSystemDef valueOf(String s) throws CodeSystemException {
		// Lookup and creation run under one lock, so concurrent callers asking for the same
		// unknown name get a single instance. The constructor's own synchronized block on the same
		// map re-enters the monitor.
		synchronized (map) {
			CodeSystemDef cs = map.get(s);
			if (cs == null)
				return new CodeSystemDef(s, null);
			return cs;
		}
	}
	/**
	 * Unlike valueOf, this returns null for an unknown name and creates nothing.
	 */
	public static CodeSystemDef get(String s) throws CodeSystemException {
		synchronized (map) {
			return map.get(s);
		}
	}

	/**
	 * Example: new CodeSystemDef("X", null) gives "X/com.lanbelor.codesystem.model.CS".
	 */
	public String toString() {
		return name + "/" + implClass;
	}

	public static CodeSystemDef valueOf(String csName, String defaultClass) throws CodeSystemException {
		synchronized (map) {
			// defaultClass is used only when nothing is registered yet; an existing entry keeps
			// its own implementation class.
			CodeSystemDef def = map.get(csName);
			return (def != null) ? def : new CodeSystemDef(csName, defaultClass);
		}
	}

	public static CodeSystemDef valueOf(CSDefinition csDef) throws CodeSystemException {
		synchronized (map) {
			// Keyed by the constant's name, so it finds instances registered through either the
			// name or the constant.
			CodeSystemDef cs = map.get(csDef.name());
			if (cs == null)
				return new CodeSystemDef(csDef);
			return cs;
		}
	}
	
}
