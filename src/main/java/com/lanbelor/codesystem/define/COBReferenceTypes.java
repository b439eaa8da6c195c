package com.lanbelor.codesystem.define;

/**
 * How a COB takes up other COBs of the CS, either by linking existing instances or by collecting
 * them.
 */
public enum COBReferenceTypes {

	/**
	 * Collect all linked COBs to this COB and reuse them from within the CS - create
	 * new instances if needed. Finds specific COB key ref in CS hierarchy and 
	 * links child COBs of those to this COB
	 */
	collect,
	
	/** links ONE specific existing COB to this key/attrs */
	link,
	
	reference,
	
	referenceChilds,
	
	/**
	 * 'path' locate key ref in CS hierarchy and links childs to key/attrs
	 */
	linkChilds,
	
	
}
