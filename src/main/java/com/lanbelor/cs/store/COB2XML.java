/*
 * Converts a COB tree into a JDOM document: toXML creates the "SusiCfg" root and hands it to
 * handleCOB, which appends one element per object beneath its parent, named after the object's
 * element name and carrying its non-null attributes.
 */
package com.lanbelor.cs.store;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.model.COB;

import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

public class COB2XML {

	public static Document toXML(COB cob) throws Exception {
		
		Element cs							= new Element("SusiCfg");
		
		Document doc						= new Document(cs);
		
		handleCOB(cob, cs);
		
		return doc;
		
	}
	
	/**
	 * Mirrors a COB tree as elements, recursively. Every child must be a COB, or the cast throws.
	 * Null-valued attributes are left out.
	 */
	public static void handleCOB(COB cob, Element parent) throws Exception {
		
		// A null element name is rejected before any element is added, and the message names the
		// object's class and hierarchy.
		if (cob.getElemName() == null) throw new Exception("null elemName not allowed - "+cob.getClass().getName()+" - "+cob.buildCfgHierarchyInfo());
		
		Element elem						= new Element(cob.getElemName());
		
		parent.addContent(elem);
		
		Iterator<String> it					= cob.getAttributes().keySet().iterator();
		
		while(it.hasNext()) {
			
			String key						= it.next();
			
			if (cob.getAttributes().get(key) != null) elem.setAttribute(key, cob.getAttributes().get(key));
			
		}
		
		if (cob.getChilds() != null) {
			
			for (CodeObject child : cob.getChilds()) {
				
				handleCOB((COB) child, elem);
				
			}
			
		}
		
	}
	
}
