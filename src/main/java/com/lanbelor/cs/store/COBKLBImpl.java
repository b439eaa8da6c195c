/*
 * Resolves element information by name from the "COBDictionary" code list of the "COB_KLB" code
 * system, which is fetched on the first call and kept in cobKlb for later calls.
 */
package com.lanbelor.cs.store;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBKLB;

public class COBKLBImpl implements COBKLB {

	private CodeList cobKlb													= null;
	
	@Override
	public CodeItem elemInfo4Name(String elemName) throws CodeSystemException {
		
		// The existence check runs on every call, even once the list is cached.
		if (! CSAccess.csExists("COB_KLB")) throw new CodeSystemException("COB_KLB cs not found - unable to get elemInfo4Name");
		
		if (cobKlb == null) {
		
			cobKlb															= new CSAccess<>("COB_KLB",null).cs().getCLNotNull("COBDictionary");
			
		}
		
		if (cobKlb == null) throw new CodeSystemException("COBDictionary is null in COB_KLB - unable to get elemInfo4Name");
		
		return cobKlb.getCINotNull(elemName);
		
	}

}
