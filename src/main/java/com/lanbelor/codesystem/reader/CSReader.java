/*
 * Contract for loading code systems by name: checking that one exists, loading it with or without
 * children, reloading an already loaded system, filling a single code list within its system, and
 * exposing the class-model loader policy.
 */
package com.lanbelor.codesystem.reader;

import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.cs.reader.COBClassModelLoaderPolicy;

public interface CSReader {

	public boolean csExists(String csName);

	public SpiritCodeSystem loadCS(String csName) throws CodeSystemException;

	public SpiritCodeSystem loadCS(String csName, boolean loadChilds) throws CodeSystemException;
	
	public SpiritCodeSystem reloadCS(SpiritCodeSystem codeSystemToReload) throws CodeSystemException;
	
	public void loadCL(CodeList codeList, SpiritCodeSystem codeSystem) throws CodeSystemException;
	
	public COBClassModelLoaderPolicy classModelLoaderPolicy();
	
}
