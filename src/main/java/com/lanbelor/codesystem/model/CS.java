package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.cs.store.CSLoadInfo;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The code system: the root CodeList of all objects read from one code-system directory.
 */
public class CS extends CL implements SpiritCodeSystem {

	private static final long serialVersionUID = 2166441830563047710L;
	private static final Logger logger = LogManager.getLogger(CS.class.getName());

	private String name = null;
	private String csDir = null;
	private int cobsCreated = 0;
	private int inherits = 0;
	private int references = 0;
	private int variables = 0;
	private final ArrayList<String> filesWatched = new ArrayList<String>();
	private final ArrayList<CSListener> listeners = new ArrayList<CSListener>();
	private CSLoadInfo loadInfo = null;

	public CS() {
		super(COBType.CodeSystem);
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getCsDir() {
		return csDir;
	}

	public void setCsDir(String csDir) {
		this.csDir = csDir;
	}

	@Override
	public String getLanguage() {
		return getAttrVal(COBAttribute.lang.name());
	}

	/**
	 * Called by every object created for this code system.
	 */
	public void cobCreated(COB cob) {
		cobsCreated++;
	}

	public void setCountStat(int inherits, int references, int variables) {
		this.inherits = inherits;
		this.references = references;
		this.variables = variables;
	}

	public String toCountString() {
		return "CS <" + name + "> COBs created :" + cobsCreated + ", inherits :" + inherits + ", references :" + references
				+ ", variables :" + variables;
	}

	/**
	 * Loads an on-demand list that is not loaded yet, through the reader this code system was
	 * created with.
	 */
	public synchronized void loadCL(CodeList cl) throws CodeSystemException {
		if (((CL) cl).isLoaded()) {
			return;
		}
		getReader().loadCL(cl, this);
	}

	/**
	 * Reads this code system again; the new instance keeps this one's listeners.
	 */
	public SpiritCodeSystem reload() throws CodeSystemException {
		SpiritCodeSystem cs = getReader().reloadCS(this);
		((CS) cs).listeners.addAll(listeners);
		return cs;
	}

	/**
	 * First step of a reload: returns the directory the code system is read from, which loaded
	 * is handed afterwards.
	 */
	@Override
	public Object unload() {
		logger.debug("unload CS <" + name + "> from :" + csDir);
		return csDir;
	}

	@Override
	public void loaded(Object changedFile) {
		logger.info("CS <" + name + "> loaded, changed :" + changedFile);
	}

	@Override
	public void reloadError(CodeSystemException ex) {
		logger.error("reload of CS <" + name + "> failed :" + ex.getMessage(), ex);
	}

	@Override
	public boolean useOldInstanceOnReloadError() {
		return getAttrValBool("useOldInstanceOnReloadError", true);
	}

	@Override
	public ArrayList<String> filesWatched() {
		return filesWatched;
	}

	@Override
	public void addListener(CSListener p) {
		listeners.add(p);
	}

	public ArrayList<CSListener> listeners() {
		return listeners;
	}

	@Override
	public void setLoadInfo(CSLoadInfo newLoadInfo) {
		this.loadInfo = newLoadInfo;
	}

	@Override
	public CSLoadInfo getLoadInfo() {
		return loadInfo;
	}
}
